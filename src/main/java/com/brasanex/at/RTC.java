/*
 * Provides static helpers that find the event server through system properties, share one
 * NotifyThread for each host and port among all registrations, and read typed settings. register
 * turns a null host and a zero port into defaults, finds or starts the thread for that pair under
 * the threads lock, then registers an agent for each non-null control object. main runs a
 * standalone server: it connects to anything already listening on the local port and calls halt(5)
 * on an agent for that socket, then starts a manual NotifyThread on that port.
 */
package com.brasanex.at;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

//
// run-time core autotrace methods
//
public class RTC {
    
    /**
     * Shared generator, also used by NotifyEvent for event ids.
     */
    protected static Random rand = new Random();
    /**
     * Masking the sign bit and taking the remainder gives 0 to 899999, so adding 100000 yields a
     * six-digit value from 100000 to 999999.
     */
    protected static int vmid = ((rand.nextInt() & 0x7fffffff) % 900000) + 100000;
    
    /**
     * Resolves the configured host name when either property is set, otherwise uses the local
     * host; an unresolvable name throws UnknownHostException.
     */
    public static InetAddress defaultHost() throws UnknownHostException {
        InetAddress host;
        String hostname;
        
        hostname = property("ATSERV_HOST", "server.host");
        if (hostname != null) {
            host = InetAddress.getByName(hostname);

        } else {
            host = InetAddress.getLocalHost();

        }
        return host;
    }

    public static int defaultPort() {
        int port;
        
        port = propertyInt("ATSERV_PORT", "server.port");
        // propertyInt gives -1 for an absent or unparsable value, so those, like 0 or any negative
        // number, fall back to 16724.
        if (port <= 0) {
            port = 16724;
        }

        return port;
    }
    
    /**
     * One NotifyThread for each host and port pair, reused by later registrations.
     */
    private static Vector threads = new Vector();
    
    public static boolean register(BitmapCtl bm,
            ChannelCtl ch,
            InetAddress host,
            int port) {
        
        if (host == null) {
            try {
                host = defaultHost();

            } catch (UnknownHostException x) {
                return false;
            }
        }
        
        // Only 0 selects the default port; a negative port is passed through unchanged.
        if (port == 0) {
            port = defaultPort();
        }

        NotifyThread thread = null;
        // Finding and creating under one lock keeps two callers from starting two threads for the
        // same pair.
        synchronized (threads) {
            Enumeration e = threads.elements();
            while (e.hasMoreElements()) {
                NotifyThread t = (NotifyThread)e.nextElement();
                if ((t.getPort() == port) &&
                        t.getInetAddress().equals(host)) {
                    
                    thread = t;
                    break;
                }
            }
            
            if (thread == null) {
                thread = new NotifyThread(host, port);
                threads.addElement(thread);
            }
        }
        
        // True when at least one of the two agents was newly added; duplicate agents or null
        // arguments leave it false.
        boolean registered = false;
        
        if ((bm != null) && thread.register(new NotifyAgent(bm))) {
            registered = true;
        }
        
        if ((ch != null) && thread.register(new NotifyAgent(ch))) {
            registered = true;
        }
        
        return registered;
    }

    public static boolean register(BitmapCtl bm) {
        return register(bm, null, null, 0);
    }

    public static boolean register(BitmapCtl bm, InetAddress host) {
        return register(bm, null, host, 0);
    }

    public static boolean register(BitmapCtl bm, int port) {
        return register(bm, null, null, port);
    }

    public static boolean register(BitmapCtl bm, InetAddress host, int port) {
        return register(bm, null, host, port);
    }
    
    public static boolean register(ChannelCtl ch) {
        return register(null, ch, null, 0);
    }

    public static boolean register(ChannelCtl ch, InetAddress host) {
        return register(null, ch, host, 0);
    }

    public static boolean register(ChannelCtl ch, int port) {
        return register(null, ch, null, port);
    }

    public static boolean register(ChannelCtl ch, InetAddress host, int port) {
        return register(null, ch, host, port);
    }
    
    public static boolean register(BitmapCtl bm, ChannelCtl ch) {
        return register(bm, ch, null, 0);
    }

    public static boolean register(BitmapCtl bm, ChannelCtl ch,
            InetAddress host) {
        return register(bm, ch, host, 0);
    }

    public static boolean register(BitmapCtl bm, ChannelCtl ch,
            int port) {
        return register(bm, ch, null, port);
    }
    
    /**
     * Tries a system property named by environ first, then autotrace. plus propname, such as
     * autotrace.server.host; a SecurityException skips that source, and null means neither was
     * set.
     */
    protected static String property(String environ,
            String propname) {
        
        String val;

        try {
            val = System.getProperty(environ);
            if (val != null) {
                return val;
            }
        } catch (SecurityException e) {
            // continue
        }

        try {
            val = System.getProperty("autotrace." + propname);
            if (val != null) {
                return val;
            }
        } catch (SecurityException e) {
            // continue
        }

        return null;
    }

    protected static int propertyInt(String environ, String propname) {
        int ival = -1;
        String val = property(environ, propname);

        if (val != null) {
            try {
                ival = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                // continue
            }
        }

        return ival;
    }
    
    protected static boolean propertyBool(String environ,
            String propname,
            boolean def) {
        
        boolean val;
        String sval = property(environ, propname);

        // Only the exact strings true, 1, false and 0 count, case-sensitively; anything else gives
        // def.
        if (sval == null) {
            val = def;
        }
        else if (sval.equals("true") || sval.equals("1")) {
            val = true;
        }
        else if (sval.equals("false") || sval.equals("0")) {
            val = false;
        }
        else {
            val = def;
        }

        return val;
    }
    
    /**
     * Never returns, because System.exit ends the JVM with rc.
     */
    private static void usage(String s, int rc) {
        if (s != null) {
            System.err.println("RTC: " + s);
        }
        System.err.println("usage: RTC [port]");
        System.exit(rc);
    }
    
    public static void main(String args[]) {
        try {
            int port;
            
            port = 0;
            // More than one argument, or a port that does not parse, exits with status 1 through
            // usage.
            if (args.length > 1) {
                usage(null, 1);
            }
            if (args.length > 0) {
                try {
                    port = Integer.parseInt(args[0]);
                } catch (NumberFormatException e) {
                    usage("invalid port number: " + args[0], 1);
                }
            }

            InetAddress host = InetAddress.getLocalHost();
            if (port == 0) {
                port = defaultPort();
            }
            
            // A failed connection, as when nothing is listening, is ignored so startup goes on.
            try {
                Socket sock = new Socket(host, port);
                NotifyAgent na = new NotifyAgent(sock);
                na.halt(5);
                sock.close();
                
            } catch (IOException e) {
                // continue
            }
            
            // Manual mode makes the thread non-daemon, so the JVM stays up until its single server
            // session ends.
            new NotifyThread(host, port, true);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
