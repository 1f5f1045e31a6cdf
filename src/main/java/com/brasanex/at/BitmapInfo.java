/*
 * Plain record of a product bitmap's ID, name, path and object, plus VM id and version numbers.
 */
package com.brasanex.at;

public class BitmapInfo
{
    public int vmid;
    public int version;
    public int release;
    
    public int productID;
    public String name;
    public String path;

    public Bitmap bitmap;
}
