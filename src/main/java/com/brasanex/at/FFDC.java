/*
 * Supplies the bytes Bitmap uses to seed a new product's trace map.
 */
package com.brasanex.at;

public interface FFDC
{
    byte[] getFFDC();
}
