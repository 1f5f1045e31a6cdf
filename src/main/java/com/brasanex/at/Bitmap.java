/*
 * Keeps two bitmaps per product ID, with one bit per id: a trace map of enabled ids and a snap map
 * of ids that trigger a snapshot. Instances built by the public constructors share one BitmapData
 * per product through a static table, so every such instance for a product reads and writes the
 * same two arrays. The first of them may seed the trace map from a per-product FFDC class. traceid
 * and snapid clamp a bit range and pass it to setBits, traceSet and snapSet merge byte masks, and
 * each array is its own lock.
 */
package com.brasanex.at;

import java.util.Hashtable;

public class Bitmap implements BitmapCtl
{
    /**
     * Shared per-product state; the table holds one per product ID, so map and snapMap are the
     * same arrays for every table-backed Bitmap of that product.
     */
    private class BitmapData
    {
        String name;
        byte[] map;
        byte[] snapMap;
        String snapPath;       
    }
    private int productID;
    private BitmapData bd;
    /**
     * Maps an Integer product ID to its BitmapData; lookups and inserts synchronize on the table
     * itself.
     */
    private static Hashtable bitmaps = new Hashtable();
    
    private static String productName = RTC.property( "ATPROD_NAME", "product.name"); 
    private static boolean autoRegister = RTC.propertyBool( "ATPROD_REG", "product.register", false);
    
    public Bitmap( int productID, String name) {
        this.productID = productID;
        // The hex form feeds both the per-product property key and the FFDC class name; for
        // example product 26 gives "1a".
        String s = Integer.toHexString( productID);
        if ( name == null) {

            // Name lookup falls back from the argument to the per-product property and then to the
            // global product name, which may still be null.
            if ( (name = RTC.property( "ATPROD_NAME_" + s, "product.name." + s)) == null) {
                name = productName;
            }            
        }
        // Lookup and creation share one lock, so two threads constructing the same product get the
        // same BitmapData.
        synchronized ( bitmaps) {
            Integer id = new Integer( productID);
            bd = (BitmapData)bitmaps.get( id);
            if ( bd == null) {
                bd = new BitmapData();
                bd.name = name;
                bd.map = new byte[Global.IDMAPLEN];
                bd.snapMap = new byte[Global.IDMAPLEN];
                bd.snapPath = null;
                bitmaps.put( id, bd);
                try {
                    // An optional class seeds the new trace map; when it does not exist,
                    // ClassNotFoundException is swallowed and both maps stay zeroed.
                    FFDC ffdc = (FFDC)(Class.forName( "com.brasanex.at.FFDC_" + s).newInstance());
                    byte[] data = ffdc.getFFDC();
                    // A first byte of 1 selects the layout: bytes 1 to 4 are a big-endian start
                    // byte index, and the rest are copied from there.
                    if ( data[0] == 1) {
                        // Adding 256 turns a signed byte into 0..255, so -1 becomes 255; i2 to i4
                        // get the same treatment.
                        int i1 = data[1];
                        if ( i1 < 0) {
                            i1 += 256;
                        }
                        int i2 = data[2];
                        if ( i2 < 0) {
                            i2 += 256;
                        }                        
                        int i3 = data[3];
                        if ( i3 < 0) {
                            i3 += 256;
                        }                        
                        int i4 = data[4];
                        if ( i4 < 0) {
                            i4 += 256;
                        }
                        
                        // Bytes 0, 0, 1, 2 give start 258. A top byte of 128 or more makes start
                        // negative, and the copy below is then skipped.
                        int start = (i1<<24) | (i2<<16) | (i3<<8) | i4;
                        if ( start >= 0) {
                            int i = 5;
                            // Copying stops at the end of the data or of the map, whichever comes
                            // first, so oversized data is cut off.
                            while ( i < data.length && start < bd.map.length) {
                                bd.map[ start] = data[i];
                                i++;
                                start++;
                            }
                        }

                    }
                }
                catch ( ClassNotFoundException ex) {
                    
                }
                catch ( InstantiationException e) {
                    
                }
                catch ( IllegalAccessException e) {
                    
                }
            }
            // The instance fields alias the shared arrays, so changes made through any Bitmap of
            // the product are seen by all.
            map = bd.map;
            snapMap = bd.snapMap;
            // A name is filled in only when the entry has none; an existing name is never
            // replaced.
            if ( bd.name == null) {
                bd.name = name;
            }
        }
        if ( autoRegister) {
            RTC.register( this);
        }
    }
    
    public Bitmap( int productID) {
        this( productID, (String)null);
    }
    
    /**
     * Wraps a caller-supplied trace array without the shared table or FFDC seeding; snapMap stays
     * null and the snap path lives in a private BitmapData.
     */
    protected Bitmap( int productID, String name, byte[] map) {
        this.productID = productID;
        bd = new BitmapData();
        bd.name = name;
        this.map = map;
    }
    
    protected Bitmap( int productID, byte[] map) {
        this( productID, null, map);
    }

    public final int getProductID() {
        return productID;
    }
    
    public final String getName() {
        return bd.name;
    }
    
    /**
     * Public and shared, and also the lock object for every trace map operation.
     */
    public byte[] map;
    public byte[] snapMap;
    
    /**
     * Zeroes only the trace map; snapMap is left as it is.
     */
    public void clear() {
        synchronized ( map) {
            int i;
            for ( i=0; i<map.length; i++) {
                map[i] = 0;
            }
        }
    }
        
    /**
     * Bit i lives in byte i>>3 at bit i&7. Mode AT_ON sets the bits start..end inclusive,
     * AT_OFF clears them, and AT_ISON counts the set bits. Any other mode returns -1; AT_ON and
     * AT_OFF return 0.
     */
    private static int setBits( byte[] map, int mode, int start, int end) {
        int count = 0;
        if ( mode == Global.AT_ON) {
            int i = start;
            while ( i <= end) {
                // Handles the leading partial byte bit by bit until i is byte-aligned.
                if ( (i & 0x07) == 0) {
                    break;
                }
                map[ i >> 3] |= 1 << (i & 0x07);
                i++;
            }
            // i <= end-8 ensures bits i..i+7 all lie within the range. For start 3 and end 20:
            // bits 3..7 are set singly, byte 1 (bits 8..15) is set whole, and bits 16..20 are set
            // singly.
            while ( i <= end - 8) {
                map[ i >> 3] = (byte)0xff;
                i += 8;
            }
            while ( i <= end) {
                map[ i >> 3] |= 1 << (i & 0x07);
                i++;
            }
        }
        else if ( mode == Global.AT_OFF) {
            int i = start;
            while ( i <= end) {
                if ( (i & 0x07) == 0) {
                    break;
                }
                map[ i >> 3] &= ~(1 << (i & 0x07));
                i++;
            }
            while ( i <= end - 8) {
                map[ i >> 3] = 0;
                i += 8;
            }
            while ( i <= end) {
                map[ i >> 3] &= ~(1 << (i & 0x07));
                i++;
            }
        }
        else if ( mode == Global.AT_ISON) {
            int i = start;
            while ( i <= end) {
                // Counting goes bit by bit with no byte shortcut, so it costs one step per id in
                // the range.
                if ( (map[ i>>3] & (1<<(i & 0x07))) != 0) {
                    count++;
                }
                i++;
            }
        }
        else {
            count = -1;
        }
        return count;
    }
    
    /**
     * Clamps the range to IDMIN..IDMAX; when start ends up past end, no loop runs and 0 is
     * returned.
     */
    public int traceid( int mode, int start, int end) {
        if ( start < Global.IDMIN) {
            start = Global.IDMIN;
        }
        if ( end > Global.IDMAX) {
            end = Global.IDMAX;
        }
        synchronized ( map) {
            return setBits( map, mode, start, end);
        }
    }
    
    /**
     * Same as traceid but on the snap map, which Channel reads to decide when to snapshot.
     */
    public int snapid( int mode, int start, int end) {
        if ( start < Global.IDMIN) {
            start = Global.IDMIN;
        }
        if ( end > Global.IDMAX) {
            end = Global.IDMAX;
        }
        synchronized ( snapMap) {
            return setBits( snapMap, mode, start, end);
        }
    }
    
    public int traceid( int mode) {
        return traceid( mode, Global.IDMIN, Global.IDMAX);
    }
    
    /**
     * start is a byte index, not a bit index. set ORs each mask byte in, otherwise those bits are
     * cleared. Bytes past the map end are dropped, and the result is always true.
     */
    public boolean traceSet( int start, byte[] match, boolean set) {
        synchronized ( map) {
            if ( set) {
                for ( int i=0; i<match.length && start < map.length; i++) {
                    map[ start++] |= match[i];
                }
            }
            else {
                for ( int i=0; i<match.length && start < map.length; i++) {
                    map[ start++] &= ~(match[i]);
                }
            }
        }
        return true;
    }
    
    /**
     * Byte-mask merge like traceSet, applied to the snap map.
     */
    public boolean snapSet( int start, byte[] match, boolean set) {
        synchronized ( snapMap) {
            if ( set) {
                for ( int i=0; i<match.length && start < snapMap.length; i++) {
                    snapMap[ start++] |= match[i];
                }
            }
            else {
                for ( int i=0; i<match.length && start < snapMap.length; i++) {
                    snapMap[ start++] &= ~(match[i]);
                }
            }
        }
        return true;
    }
    
    /**
     * The copy is filled under the map lock, so the caller gets a consistent snapshot that later
     * changes cannot touch.
     */
    public byte[] getTraceMap() {
        byte[] copy = new byte[ map.length];
        synchronized ( map) {
            int i;
            for ( i=0; i<copy.length; i++) {
                copy[i] = map[i];
            }
            return copy;
        }
    }
    
    public byte[] getSnapMap() {
        byte[] copy = new byte[ snapMap.length];
        synchronized ( snapMap) {
            int i;
            for ( i=0; i<copy.length; i++) {
                copy[i] = snapMap[i];
            }
            return copy;
        }        
    }
    
    /**
     * The path is stored in the BitmapData, so for table-backed instances it applies to every
     * Bitmap of the product.
     */
    public boolean setSnapPath( String path) {
        bd.snapPath = path;
        return true;
    }
    
    public final String getSnapPath() {
        return bd.snapPath;
    }
}
