/*
 * Holds one tagged trace argument, where type tells Channel which value field to record, plus a
 * static pool of argument arrays. The pool is an array of rows of 16 preallocated Casters.
 * Reallocation keeps the existing rows and only appends new ones.
 */
package com.brasanex.at;

public class Caster
{
    public char type;
    public int I;
    public long J;
    public double D;
    public Object L;
    public boolean Z;
    
    public static Caster[][] args;
    public static int resourceCount;
    private static final int maxArguments = 16;
    
    static {
        reallocateCaster( 100);
    }
    
    private static synchronized void reallocateCaster( int newCount) {
        Caster[][] a = new Caster[ newCount][];
        int i = 0;
        if ( args != null) {
            while ( i < args.length) {
                a[i] = args[i];
                i++;
            }
        }
        while ( i < newCount) {
            a[i] = new Caster[ maxArguments];
            for ( int n=0; n<maxArguments; n++) {
                a[i][n] = new Caster();
            }
            i++;
        }
        args = a;
    }
    
    /**
     * Only growth is allowed: a smaller count returns false and leaves args unchanged.
     */
    public static synchronized boolean setMaxResources( int newCount) {
        if ( newCount < args.length) {
            return false;
        }
        reallocateCaster( newCount);
        return true;
    }
}
