package com.brasanex.at;

/** Initial bits for product 0x4f: bytes 20 and 21 of its map. */
public class FFDC_4f implements FFDC
{
    public byte[] getFFDC() {
        return new byte[] { 1, 0, 0, 0, 20, -1, 1};
    }
}
