/*
 * Control surface over a trace channel: snapshot, suspend, reset, resize and the record count.
 */
package com.brasanex.at;

import java.io.IOException;
import java.io.OutputStream;

public interface ChannelCtl
{
    String getName();

    boolean snap( OutputStream out, int opts) throws IOException;

    void suspend( boolean flag);

    boolean suspended();

    void reset();

    int size();

    boolean resize( int size);

    int nlife();
}
