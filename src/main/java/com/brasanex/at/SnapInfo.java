/*
 * Holds a VM id, a name and a byte array as public fields.
 */
package com.brasanex.at;

public class SnapInfo {
    public int vmid;
    public String name;
    public byte data[];
}
