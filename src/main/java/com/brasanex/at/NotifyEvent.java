/*
 * Serializes an event as a big-endian header of four ints (magic, type, id, parameter count)
 * followed by tagged parameters, and rebuilds it from an InputStream. Senders build an event with
 * a type and id, append parameters with put, then call marshal. Receivers use the stream
 * constructor, then read parameters by index with the typed getters, which check the stored tag.
 * Each parameter goes out as one tag byte followed by either a four-byte int or a four-byte length
 * and the raw bytes. The stream constructor takes an optional per-read timeout in seconds, where
 * zero means reads block.
 */
package com.brasanex.at;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

//
// Marshal and transport events with typed parameters
//
public class NotifyEvent {
    
    /**
     * Set to MAGIC by the local constructors; the stream constructor holds what it read and throws
     * if it differs.
     */
    public int magic;
    public int type;
    public int id;
    
    /**
     * Parameter tags, written as a single byte on the wire; getType returns 0 for a missing index,
     * which matches none of them.
     */
    public static final int INTVAL = 1;
    public static final int BYTEARR = 2;
    public static final int STRING = 3;
    
    /**
     * Holds one tagged parameter: INTVAL uses intval, while BYTEARR and STRING use bytearr, where
     * null stays distinct from an empty array.
     */
    private class Parm {
        int type;
        int intval;
        byte bytearr[];
        public Parm(int intval) {
            this.type = INTVAL;
            this.intval = intval;
        }
        public Parm(byte bytearr[]) {
            this.type = BYTEARR;
            this.bytearr = bytearr;
        }
        public Parm(String s) {
            this.type = STRING;
            // Strings are stored as bytes in the platform default charset, and getString decodes
            // with the same default, so sender and receiver must agree on it.
            this.bytearr = (s == null) ? null : s.getBytes();
        }
    }
    private Vector parms;
    
    public static final int MAGIC = 276113111;
    
    /**
     * Reads fields in the same order marshal writes them; magic is checked only after every
     * parameter has been consumed, and an unknown tag, a short read or a timeout throws
     * IOException.
     */
    public NotifyEvent(InputStream input, int timeout) throws IOException {
        magic = unmarshalInt(input, timeout);
        type  = unmarshalInt(input, timeout);
        id    = unmarshalInt(input, timeout);
        
        int count = unmarshalInt(input, timeout);
        parms = new Vector();

        for(int i = 0; i < count; i++) {
            int parmType = unmarshalByte(input, timeout);
            switch (parmType) {
            case INTVAL:
                int intval = unmarshalInt(input, timeout);
                parms.addElement(new Parm(intval));
                break;
                
            case BYTEARR:
            case STRING:
                int parmLen;
                byte parmVal[];
                parmVal = null;
                parmLen = unmarshalInt(input, timeout);
                // A negative length is how marshal encodes a null array, so it yields a null
                // parameter; a length of 0 yields an empty array.
                if (parmLen >= 0) {
                    parmVal = unmarshalByteArr(input, parmLen, timeout);
                }
                if (parmType == STRING) {
                    String s = (parmVal == null) ? null : new String(parmVal);
                    parms.addElement(new Parm(s));
                }
                else {
                    parms.addElement(new Parm(parmVal));
                }
                break;
                
            default:
                throw new IOException("Unknown parm type: " + parmType);
            }
        }
        
        if (magic != MAGIC) {
            throw new IOException("Bad event magic number: " + magic);
        }
    }
    
    public NotifyEvent(InputStream input) throws IOException {
        this(input, 0);
    }
    
    public NotifyEvent(int type, int id) {
        this.magic = MAGIC;
        this.type = type;
        this.id = id;
        parms = new Vector();
    }
    
    public NotifyEvent(int type) {
        // Masking the sign bit gives a nonnegative random id, which a RESPONSE echoes so the reply
        // can be matched to its request.
        this(type, RTC.rand.nextInt() & 0x7fffffff);
    }
    
    public synchronized void put(int i) {
        parms.addElement(new Parm(i));
    }
    
    public synchronized void put(byte[] v) {
        parms.addElement(new Parm(v));
    }
    
    public synchronized void put(String s) {
        parms.addElement(new Parm(s));
    }
    
    /**
     * Writes the high byte first; for example -1 becomes 0xff 0xff 0xff 0xff and 258 becomes 0x00
     * 0x00 0x01 0x02.
     */
    private void marshalInt(OutputStream output,
            int i) throws IOException {
        
        output.write((i >> 24) & 0xff);
        output.write((i >> 16) & 0xff);
        output.write((i >> 8) & 0xff);
        output.write(i & 0xff);
    }
    
    /**
     * Polls available every 100 ms; timeout 5 gives 50 polls, about five seconds, before throwing,
     * and interrupts are swallowed so the wait goes on.
     */
    private void awaitInput(InputStream input,
            int timeout) throws IOException {
        
        int tenths = timeout * 10;
        
        while (input.available() == 0) {
            if (tenths-- <= 0) {
                throw new IOException("NotifyEvent read timeout");
            }
            
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                // continue
            }
        }
    }
    
    private int unmarshalByte(InputStream input,
            int timeout) throws IOException {

        if (timeout > 0) {
            awaitInput(input, timeout);
        }
        
        int b = input.read();
        if (b == -1) {
            throw new IOException("Short read");
        }
        return b;
    }
    
    /**
     * Loops because read may return fewer bytes than asked: off grows and len shrinks by each
     * count until len reaches 0; the timeout restarts before every read, not once per transfer.
     */
    private void unmarshalBytes(InputStream input,
            byte b[],
            int len,
            int timeout) throws IOException {
        
        int off, n;
        for (off = 0; len > 0; off += n, len -= n) {
            if (timeout > 0) {
                awaitInput(input, timeout);
            }
            
            if ((n = input.read(b, off, len)) == -1) {
                throw new IOException("Short read");
            }
        }
    }
    
    private byte[] unmarshalByteArr(InputStream input,
            int len,
            int timeout) throws IOException {

        // Reads in chunks of at most 8192 bytes so a large declared length does not allocate one
        // buffer up front; len 20000 is read as 8192, 8192 and 3616.
        int chunkLen = Math.min(len, 8192);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkLen);
        byte chunk[] = new byte[chunkLen];
        while (len > 0) {
            int n = Math.min(len, chunk.length);
            unmarshalBytes(input, chunk, n, timeout);
            buf.write(chunk, 0, n);
            len -= n;
        }
        return buf.toByteArray();
    }
    
    private int unmarshalInt(InputStream input,
            int timeout) throws IOException {
        
        // Java evaluates these operands left to right, so the first byte read becomes the top
        // byte; bytes 0x00 0x00 0x01 0x02 give 258.
        return (unmarshalByte(input, timeout) << 24) |
               (unmarshalByte(input, timeout) << 16) |
               (unmarshalByte(input, timeout) << 8) |
               unmarshalByte(input, timeout);
    }
    
    /**
     * Buffers the writes so the whole event reaches the caller's stream on the final flush; that
     * stream is flushed but not closed.
     */
    public synchronized void marshal(OutputStream output) throws IOException {
        output = new BufferedOutputStream(output);
        
        marshalInt(output, magic);
        marshalInt(output, type);
        marshalInt(output, id);
        marshalInt(output, parms.size());
        
        Enumeration e = parms.elements();
        while (e.hasMoreElements()) {
            Parm p = (Parm)e.nextElement();
            output.write(p.type);
            switch (p.type) {
            case INTVAL:
                marshalInt(output, p.intval);
                break;

            case BYTEARR:
            case STRING:
                // Null goes out as length -1 with no bytes, which the stream constructor turns
                // back into null.
                if (p.bytearr == null) {
                    marshalInt(output, -1);
                }
                else {
                    marshalInt(output, p.bytearr.length);
                    if (p.bytearr.length > 0) {
                        output.write(p.bytearr);
                    }
                }
                break;
                
            default:
                throw new IOException("Unknown parm type: " + p.type);
            }
        }
        
        output.flush();
    }
    
    public int getCount() {
        return parms.size();
    }
    
    /**
     * Returns 0 for an index out of range instead of throwing.
     */
    public int getType(int index) {
        int type;
        try {
            type = ((Parm)parms.elementAt(index)).type;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            type = 0;
        }
        return type;
    }
    
    /**
     * Throws IOException both for an index out of range and for a stored tag other than INTVAL.
     */
    public int getInt(int index) throws IOException {
        try {
            Parm p = (Parm)parms.elementAt(index);
            if (p.type != INTVAL) {
                throw new IOException("Parameter type mismatch");
            }
            return p.intval;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Parameter not found");
        }
    }
    
    public byte[] getByteArr(int index) throws IOException {
        try {
            Parm p = (Parm)parms.elementAt(index);
            if (p.type != BYTEARR) {
                throw new IOException("Parameter type mismatch");
            }
            // Returns the stored array itself, so changes made through it show up in a later
            // marshal.
            return p.bytearr;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Parameter not found");
        }
    }
    
    public String getString(int index) throws IOException {
        try {
            Parm p = (Parm)parms.elementAt(index);
            if (p.type != STRING) {
                throw new IOException("Parameter type mismatch");
            }
            return (p.bytearr == null) ? null : new String(p.bytearr);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Parameter not found");
        }
    }
    
    /**
     * Appends the other event's Parm objects themselves, so both events then share them; contains
     * uses Parm's equals, which Parm does not override, so it matches only the same object.
     */
    public void copyParms(NotifyEvent other) {
        Enumeration e = other.parms.elements();
        while (e.hasMoreElements()) {
            Parm p = (Parm)e.nextElement();
            if (!parms.contains(p)) {
                parms.addElement(p);
            }
        }
    }
}
