/*
 * Records trace events into an int buffer that Channels opened with the same name share through a
 * static table, and writes the buffer out as a snapshot. trace and traceString append one record
 * under the buffer lock and restart at offset 0 once the write offset passes hiwat. After that,
 * snapOnID snaps when the record's id is set in the product's snap map. setSize allocates the
 * buffer, and snapHeader and snapBuffer write two header blocks and the used words. Locks are
 * taken as the buffers table then buf, or snapOnIDMutex then buf.
 */
package com.brasanex.at;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class Channel implements ChannelCtl
{
    private static final int recmax = Global.RECMAX;
    /**
     * Ten maximum-size records; hiwat sits recmax bytes before the end, so a record starting at or
     * below hiwat has recmax bytes of room.
     */
    private static final int minsize = recmax*10;
    private static String programName;
    private static String channelName;
    private static int defsize;
    private static boolean autoRegister;
    
    /**
     * Maps a channel name to its Buffer, and is guarded by its own lock.
     */
    private static Hashtable buffers;
    
    static {
        programName = RTC.property( "ATPROG_NAME", "program.name");
        if ( programName == null) {
            programName = "java";
        }
        channelName = RTC.property( "ATCHAN_NAME", "channel.name");
        if ( channelName == null) {
            channelName = "default";
        }
        defsize = RTC.propertyInt( "ATCHAN_SIZE", "channel.size");
        if ( defsize < minsize) {
            defsize = minsize;
        }
        autoRegister = RTC.propertyBool( "ATCHAN_REG", "channel.register", false);
        buffers = new Hashtable();
    }
    
    /**
     * off is the next word to write and top is where valid data ended at the last wrap. nlife
     * counts records since the last clear, nattach counts attached Channels, and tstart and treset
     * are in seconds.
     */
    private class Buffer
    {
        String name;
        int[] buffer;
        int off;
        int hiwat;
        int top;
        int nlife;
        int nattach;
        int tstart;
        int treset;
        boolean suspended;
        
        Buffer( String name) {
            this.name = name;
            tstart = time();
            treset = tstart;
        }
    }     
   
    private static final long now() {
        return System.currentTimeMillis();
    }
    
    private static final int time() {
        return (int)(System.currentTimeMillis()/1000);
    }

    private Buffer buf;
    
    /**
     * The buffer is private to this Channel: it is not in the table and not registered.
     */
    public Channel( int size) {
        buf = new Buffer( null);
        setSize( size);
        buf.nattach++;
    }
    
    /**
     * A null name means the default channel name.
     */
    public Channel( String name, int size) {
        synchronized ( buffers) {
            if ( name == null) {
                name = channelName;
            }
            buf = (Buffer)buffers.get( name);
            if ( buf == null) {
                buf = new Buffer( name);
                buffers.put( name, buf);
            }
        }
        synchronized ( buf) {
            buf.nattach++;
            // buffer length is in ints and size in bytes, so the buffer only grows here. Passing 0
            // keeps an existing buffer, while a new one gets defsize.
            if ( buf.buffer == null || buf.buffer.length*4 < size) {
                setSize( size);
            }
        }
        if ( autoRegister) {
            RTC.register( this);
        }
    }
    
    public Channel( String name) {
        this( name, 0);
    }

    public String getName() {
        return buf.name;
    }
    
    /**
     * Packs the string big-endian into words, preceded by one byte holding the padded byte count.
     * "java" gives 8 (1+4 rounded up to 4*2) and then the words [8,'j','a','v'] and ['a',0,0,0],
     * and the method returns 2. An empty string gives one word, 0x04000000.
     */
    private static int copyString( int[] buffer, int off, String s, int maxLength) {
        int o, rlen;
        byte[] data;
        int i, n, word;
        
        o = off;
        data = s.getBytes();
        rlen = data.length;
        if ( rlen > maxLength) {
            rlen = maxLength;
        }
        i = 1;
        // the first word starts with the padded record length
        word = (rlen+1+3)&~3;
        for ( n=0; n<rlen; n++) {
            if ( i >= 4) {
                buffer[ o++] = word;
                word = 0;
                i = 0;
            }
            word = (word<<8)|(data[n]&0xff);
            i++;
        }
        if ( i < 4) {
            word <<= 8*(4-i);
        }
        buffer[ o++] = word;
        return o-off;        
    }
    
    private Object snapOnIDMutex = new Object();
    
    private Bitmap snapBitmap;
    
    /**
     * Only the bits below AT_FMASK index snapMap, and an AT_RETURN id skips the check. Called
     * outside the buf lock, so the lock order is always snapOnIDMutex then buf.
     */
    private final void snapOnID( int productID, int id) {
        int bit;
        
        if ( (id & Global.AT_RETURN) == 0) {
            synchronized ( snapOnIDMutex) {
                // The cached Bitmap is reused until the product changes; new Bitmap returns the
                // table's shared arrays, so snapid changes are seen here.
                if ( snapBitmap == null || snapBitmap.getProductID() != productID) {
                    snapBitmap = new Bitmap( productID);
                }
                bit = id&~Global.AT_FMASK;
                if ( snapBitmap.snapMap != null 
                    && (snapBitmap.snapMap[bit>>3]&(1<<(bit&0x07))) != 0) 
                {
                    String path = snapBitmap.getSnapPath();
                    if ( path == null) {
                        path = "snap%c_%u.at";
                    }
                    try {
                        // With opts 0 the snap writes only if records exist, which holds right
                        // after a trace, and it clears the buffer afterward. IO errors are dropped
                        // so tracing still succeeds.
                        snap( path, 0);
                    } catch ( IOException ex) {
                    }
                }
            }
        }
    }

    public boolean trace( int productID, int id, int subtype,
                                   int nargs, Caster[] args, int threadHash, String programName)
    {
        int o, to, n;
        long ts;

        // Returns false without writing when suspended.
        synchronized ( buf) {
            if ( buf.suspended) {
                return false;
            }
            o = buf.off;
            
            int[] buffer = buf.buffer;
            ts = now();
            
            // Layout: product, id, timestamp high and low words, length word, thread hash, a zero
            // word, program name, then the arguments.
            buffer[o++] = productID;
            buffer[o++] = id;
            buffer[o++] = (int)(ts>>32);
            buffer[o++] = (int)ts;
            to = o;
            // This word is left empty and filled once the argument length is known.
            o++;
            buffer[o++] = threadHash;
            buffer[o++] = 0;

            if ( programName == null) {
                programName = Channel.programName;
            }
            o += copyString( buffer, o, programName, Global.PROCMAX);
            
            n = o;
            for ( int i=0; i<nargs; i++) {
                long x;
                
                if ( args[i].type == 'I' || args[i].type == 'H') {
                    buffer[o++] = args[i].I;
                }
                else if ( args[i].type == 'L') {
                    // Only whether the object is null is recorded.
                    buffer[o++] = ( args[i].L == null) ? 0 : 1;
                }
                else if ( args[i].type == 'Z') {
                    buffer[o++] = ( args[i].Z) ? 1 : 0;
                }
                else {
                    // Doubles are stored as their raw bits; any other type char is written as the
                    // long in J.
                    if ( args[i].type == 'D')
                        x = Double.doubleToLongBits( args[i].D);
                    else
                        x = args[i].J;
                    buffer[o++] = (int)(x>>32);
                    buffer[o++] = (int)x;
                }
            }
            // Holds the subtype in the high half and the argument bytes in the low half; two 'I'
            // args and one 'J' give 4 words, so (subtype<<16)|16.
            buffer[ to] = (subtype<<16)|((o-n)<<2);
            
            buf.nlife++;
            buf.off = o;
            // The record is written first and the check comes after; the recmax gap past hiwat is
            // what keeps it inside the array.
            if ( o > buf.hiwat) {
                wrap();
            }  
        }
        // Runs after buf is released to keep the snapOnIDMutex-then-buf lock order.
        snapOnID( productID, id);
        return true;
    }

    public boolean traceString( int productID, int id, int subtype,
                                   String data, int threadHash, String programName)
    {
        int o, to, n, pos, end;
        long ts;
        byte[] d;

        synchronized ( buf) {
            if ( buf.suspended) {
                return false;
            }
            o = buf.off;
            int[] buffer = buf.buffer;
            ts = now();
            
            buffer[o++] = productID;
            // AT_STR is ORed in to mark a string record; snapOnID below still gets the plain id.
            buffer[o++] = (id|Global.AT_STR);
            buffer[o++] = (int)(ts>>32);
            buffer[o++] = (int)ts;
            to = o;
            o++;
            buffer[o++] = threadHash;
            buffer[o++] = 0;

            if ( programName == null) {
                programName = Channel.programName;
            }
            o += copyString( buffer, o, programName, Global.PROCMAX);
            n = o;

            d = data.getBytes();
            pos =0;
            end = d.length;
            if ( end > Global.ARGMAX) {
                end = Global.ARGMAX;
            }
            // Full 4-byte groups are packed big-endian; d[pos]<<24 needs no mask because its sign
            // bits shift out.
            for ( ; pos <= end - 4; pos+=4) {
                buffer[o++] = ((d[pos]<<24)|((d[pos+1]&0xff)<<16)
                    |((d[pos+2]&0xff)<<8)|((d[pos+3]&0xff)));
            }
            // The last 1 to 3 bytes are left-aligned and zero-padded, so "abcde" gives one full
            // word plus 'e',0,0,0, and the length field holds 8.
            if ( pos < end) {
                int x = d[pos++];
                x = (x<<8)|((pos < end) ? (d[pos++]&0xff) : 0);
                x = (x<<8)|((pos < end) ? (d[pos++]&0xff) : 0);
                x = (x<<8)|((pos < end) ? (d[pos++]&0xff) : 0);
                buffer[o++] = x;
            }
            buffer[ to] = (subtype<<16)|((o-n)<<2);

            buf.nlife++;
            buf.off = o;
            if ( o > buf.hiwat) {
                wrap();
            }
        }
        snapOnID( productID, id);
        return true;
    }
    
    /**
     * top keeps the end of the valid data, so a snapshot still covers the older records between
     * off and top until they are overwritten.
     */
    private void wrap() {
        buf.top = buf.off;
        buf.off = 0;
    }
    
    /**
     * The array is not zeroed; nlife 0 makes snap skip unless AT_FORCE is given.
     */
    private void clear() {
        buf.off = 0;
        buf.top = 0;
        buf.nlife = 0;
        buf.treset = time();
    }
    
    /**
     * size is in bytes, and size/4 ints are used. For 10880 bytes that is 2720 ints with hiwat
     * 2448. The valid prefix is kept only if it fits; otherwise the buffer is cleared. Kept data
     * that ends past the new hiwat wraps, so the next record starts at 0.
     */
    private void setSize( int size) {
        int[] buffer;
        int i, n;

        if ( size <= 0) {
            size = defsize;
        }
        if ( size < minsize) {
            size = minsize;
        }

        buffer = new int[size/4];
        // n is the used length in words, the larger of off and top.
        if ( buf.off > buf.top) {
            n = buf.off;
        }
        else {
            n = buf.top;
        }
        if ( buf.buffer != null) {
            if ( size >= n*4) {
                for ( i=0; i<n; i++) {
                    buffer[i] = buf.buffer[i];
                }
            }
            else {
                clear();
            }
        }
        buf.buffer = buffer;
        buf.hiwat = (size-recmax)/4;  
        if ( buf.off > buf.hiwat) {
            wrap();
        }
    }
    
    /**
     * While suspended, trace and traceString return false, and the buffer is kept.
     */
    public void suspend( boolean flag) {
        synchronized ( buf) {
            buf.suspended = flag;
        }
    }
    
    public boolean suspended() {
        boolean suspended;
        
        synchronized ( buf) {
            suspended = buf.suspended;
        }
        return suspended;
    }
    
    public void reset() {
        synchronized ( buf) {
            clear();
        }
    }
    
    public boolean resize( int size) {
        synchronized ( buf) {
            setSize( size);
        }
        return true;
    }
    
    /**
     * Converts to big-endian bytes in 4096-byte chunks; 4096 is a multiple of 4, so a flush is
     * only needed before a word, never in the middle of one.
     */
    private void writeInts( OutputStream out, int[] array, int len) throws IOException {
        byte[] buf;
        int i, off;
        
        buf = new byte[ 4096];
        off = 0;
        for ( i=0; i<len; i++) {
            int a = array[i];
            if ( off >= buf.length) {
                out.write( buf, 0, off);
                off = 0;
            }
            buf[off++] = (byte)(a>>24);
            buf[off++] = (byte)(a>>16);
            buf[off++] = (byte)(a>>8);
            buf[off++] = (byte)a;
        }
        if ( off > 0) {
            out.write( buf, 0, off);
        }
    }
    
    /**
     * Writes two blocks: a file header of HDRLEN bytes, or 64 words if the host lookup fails, and
     * then a 64-word buffer header.
     */
    private void snapHeader( OutputStream out) throws IOException {
        int i, n;
        long i64;
        byte[] final_block;
        int[] block;
        
        block = new int[64];
        int length;
        if ( buf.off > buf.top) {
            length = buf.off;
        }
        else {
            length = buf.top;
        }
        n = 0;
        block[n++] = Global.MAGIC;
        block[n++] = Global.BO32;
        i64 = Global.BO64;
        block[n++] = (int)(i64>>32);
        block[n++] = (int)i64;
        block[n++] = 0x01020301;
        block[n++] = 0x00000001;
        block[n++] = (buf.name == null) ? 1 : 2;
        block[n++] = Global.HDRLEN;
        // Pads the word count to an even number; after eight words it is already even.
        if ( (n&1) != 0) {
            n++;
        }
        n += 8;
        block[n++] = time();
        block[n++] = 0;
        block[n++] = 0;
        block[n++] = 0;
        block[n++] = 0x06040000;
        block[n++] = 0x02000000;
        // n is 52 words here, and the host name fills the rest of HDRLEN, zero-padded and cut off
        // if it is longer.
        n += 30;
        try {
            String host = InetAddress.getLocalHost().getHostName();
            byte[] name = host.getBytes();
            final_block = new byte[ Global.HDRLEN - n*4];
            for ( i=0; i<name.length && i<final_block.length; i++) {
                final_block[i] = name[i];
            }
            writeInts( out, block, n);
            out.write( final_block);
            // Setting n to 64 makes the loop below zero the whole block before it is reused.
            n = 64;
        } catch ( UnknownHostException ex) {
            writeInts( out, block, 64);
        }
        while ( n > 0) {
            n--;
            block[n] = 0;
        }
        block[n++] = Global.MAGIC;
        block[n++] = Global.BUFVER;
        block[n++] = 0;
        block[n++] = Global.HDRLEN;
        // Byte positions past HDRLEN: the end of the used data and the current write position.
        block[n++] = Global.HDRLEN + length*4;
        block[n++] = Global.HDRLEN + buf.off*4;
        block[n++] = buf.nattach;
        block[n++] = buf.nlife;
        block[n++] = 2;
        block[n++] = buf.tstart;
        block[n++] = buf.treset;
        writeInts( out, block, 64);
    }

    /**
     * Writes words 0 up to the larger of off and top, including pre-wrap records not yet
     * overwritten.
     */
    private void snapBuffer( OutputStream out) throws IOException {
        int length;
        
        if ( buf.off > buf.top) {
            length = buf.off;
        }
        else {
            length = buf.top;
        }
        writeInts( out, buf.buffer, length);
    }

    public boolean snap( OutputStream out, int opts) throws IOException {
        boolean ok =  false;
        
        synchronized ( buf) {
            // Writes only if records were logged since the last clear or AT_FORCE is set. The
            // buffer is cleared afterward unless AT_KEEP is set, and a write failure throws before
            // any clear happens.
            if ( buf.nlife > 0 || (opts&Global.AT_FORCE) != 0) {
                snapHeader( out);
                snapBuffer( out);   
                if ( (opts&Global.AT_KEEP) == 0) {
                    clear();
                }
                ok = true;
            }        
        }
        return ok;
    }
 
    public boolean snap( String filespec, int opts) throws IOException {
        boolean ok =  false;
        
        synchronized ( buf) {
            if ( buf.nlife > 0 || (opts&Global.AT_FORCE) != 0) {
                // The path is resolved by Atctl. The stream is closed in finally, and the buffer
                // is cleared only after both writes succeed.
                filespec = Atctl.getSnapPath( filespec);
                FileOutputStream out = new FileOutputStream( filespec);
                try {
                    snapHeader( out);
                    snapBuffer( out);  
                }
                finally {
                    out.close();
                }
                if ( (opts&Global.AT_KEEP) == 0) {
                    clear();
                }
                ok = true;
            }
        }        
        return ok;
    }
    
    /**
     * Returns bytes, that is ints times 4.
     */
    public int size() {
        int rc;
        
        synchronized ( buf) {
            rc = buf.buffer.length*4;
        }
        return rc;
    }
    
    public int nlife() {
        int rc;
        
        synchronized ( buf) {
            rc = buf.nlife;
        }
        return rc;
    }
}
