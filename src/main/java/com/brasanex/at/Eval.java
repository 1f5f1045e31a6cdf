/*
 * Routes trace calls for product 1 into a Java Channel, or into Native when eval.channel is "jni".
 * The static setup builds the bitmap and channel, registers them, and can add a shutdown snap. The
 * thread and object hash options are read once and applied to every call. Each trace and snap
 * method picks chan when it exists and Native otherwise.
 */
package com.brasanex.at;

import java.io.IOException;

public class Eval
{
    public static final int productID = 1;
    public static Bitmap bitmap;
    public static Channel chan;
    public static String name;
    
    private static boolean useThreadHash;
    private static boolean useObjectHash;
    
    private static String autoSnap = null;
    private static Eval finalizerEval;
    
    static {
        name = RTC.property( "ATEVAL_PROG", "eval.program");
        String s = RTC.property( "ATEVAL_CHAN", "eval.channel");
        
        // In jni mode chan stays null, so every trace and snap goes to Native and no autoSnap is
        // set up.
        if ( s != null && s.equals( "jni")) {
            bitmap = new NativeBitmap( productID, 0);
        }
        else {
            bitmap = new Bitmap( productID, "eval");
            // All ids from IDMIN to IDMAX start enabled.
            bitmap.traceid( Global.AT_ON, Global.IDMIN, Global.IDMAX);
            chan = new Channel( s, Global.BUFDEF);
            if ( RTC.propertyBool( "ATEVAL_REG", "eval.register", true)) {
                RTC.register( bitmap, chan);
            }
            autoSnap = RTC.property( "ATEVAL_SNAP", "eval.snap");
            if ( autoSnap != null) {
                // finalizerEval's finalize performs the snap at exit, called by a shutdown hook; the
                // static field keeps the object reachable until then.
                Runtime.getRuntime().addShutdownHook( new Thread() {
                    public void run() { finalizerEval.finalize(); }
                });
                finalizerEval = new Eval();
            }
        }
        
        s = RTC.property( "ATEVAL_THREAD", "eval.thread");
        // The thread hash is on unless the property is exactly "none".
        useThreadHash = ( s == null || s.equals( "none") == false);
        
        useObjectHash = RTC.propertyBool( "ATEVAL_HASH", "eval.hash", false);
    }

    /**
     * Snaps to the autoSnap path with opts 0, so nothing is written when no records exist; IO
     * errors are dropped.
     */
    protected void finalize() {
        if ( autoSnap != null && chan != null) {
            try {
                chan.snap( autoSnap, 0);
            }
            catch ( IOException ex) {                
            }
        }
    }

    public static void trace( int id, int subtype, int nargs, Caster[] args) {
        int i, threadHash;
        
        if ( useThreadHash) {
            threadHash = Thread.currentThread().hashCode();
        }
        else {
            threadHash = 0;
        }
        // Turns non-null object args into their hash with type 'H', which Channel records as an
        // int; this changes the caller's Caster objects.
        if ( useObjectHash) {
            for ( i=0; i<nargs; i++) {
                if ( args[i].type == 'L' && args[i].L != null) {
                    args[i].type = 'H';
                    args[i].I = args[i].L.hashCode();
                }
            }
        }
        if ( chan != null) {
            chan.trace( productID, id, subtype, nargs, args, threadHash, name);
        }
        else {
            Native.trace( productID, id, subtype, nargs, args, threadHash, name);
        }
     
    }
    
    /**
     * Only the throwable's class name is recorded, as a string record.
     */
    public static void trace( int id, int subtype, Throwable t) {
        int threadHash;
        
        if ( useThreadHash) {
            threadHash = Thread.currentThread().hashCode();
        }
        else {
            threadHash = 0;
        }
        if ( chan != null) {
            chan.traceString( productID, id, subtype, t.getClass().getName(), threadHash, name);
        }
        else {
            Native.traceString( productID, id, subtype, t.getClass().getName(), threadHash, name);            
        }
    }
    
    public static void trace( int id, int subtype, String s) {
        int threadHash;

        if ( useThreadHash) {
            threadHash = Thread.currentThread().hashCode();
        }
        else {
            threadHash = 0;
        }        
        if ( chan != null) {
            chan.traceString( productID, id, subtype, s, threadHash, name);
        }
        else {
            Native.traceString( productID, id, subtype, s, threadHash, name);            
        }
    }
    
    /**
     * Returns false when nothing was written because no records existed and AT_FORCE was not
     * given.
     */
    public static boolean snap( String path, int opts) throws IOException {
        boolean ok;

        if ( chan != null) {
            ok = chan.snap( path, opts);
        }
        else {
            ok = Native.snap( productID, path, opts);
        }
        return ok;
    }
}
