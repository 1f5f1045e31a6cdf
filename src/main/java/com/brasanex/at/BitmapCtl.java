/*
 * Control surface over a product's bitmaps: byte-mask updates, copies of both maps, and the
 * snapshot path.
 */
package com.brasanex.at;

public interface BitmapCtl
{
    int getProductID();

    String getName();

    boolean traceSet( int start, byte[] match, boolean set);

    boolean snapSet( int start, byte[] match, boolean set);

    byte[] getTraceMap();

    byte[] getSnapMap();

    boolean setSnapPath( String path);

    String getSnapPath();
}
