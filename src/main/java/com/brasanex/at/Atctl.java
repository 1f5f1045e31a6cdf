/*
 * Parses command-line options and one subcommand, then talks to a server over a socket through
 * NotifyAgent to list products and channels, switch trace and snapshot ids on or off, write
 * snapshots to files, and suspend, resume, reset or resize channels. main consumes leading options
 * into static fields, then dispatches on the next word to one cmd method, which checks its own
 * argument count and exits through usage when it does not match. Product and channel specs are
 * parsed into the shared static fields vmid, productID and name before connecting, and the cmd
 * method passes them on to the agent. A failed connection is treated like an empty reply. The exit
 * code is 0 on success, 1 when nothing matched and 2 for a rejected trace id, snap path or
 * IOException.
 */
package com.brasanex.at;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class provides a command line interface for controlling AutoTrace.
 * The <code>main</code> method of this class parses the command line
 * parameters and either exits or makes operation calls on the
 * <code>NotifyAgent</code> class.
 *
 * @version 3.1
 * @see com.brasanex.at.NotifyAgent
 */

public class Atctl {

    /**
     * Shared state for a single run: main sets addr, port and snapFlags from options, and the spec
     * parsers set vmid, productID and name, which the cmd methods then read. vmid and productID
     * stay 0 unless a spec sets them.
     */
    static InetAddress addr = null;
    static int port;
    static int vmid;
    static int productID;
    static String name = null;
    static int snapFlags;

    /**
     * Selects which NotifyAgent call cmdChanOp makes; OP_SUSPEND and OP_RESUME both map to
     * suspend, differing only in its boolean argument.
     */
    private static final int OP_SUSPEND = 1;
    private static final int OP_RESUME = 2;
    private static final int OP_RESET = 3;
    private static final int OP_RESIZE = 4;

    /**
     * Never returns, because it ends the process with the given code; callers rely on that and do
     * not check argument counts again afterwards.
     */
    private static void usage(String msg, int code) {
        if (msg != null)
            System.err.println("Atctl: " + msg);
        System.err.println("usage: Atctl [-f] [-k] [-h host] [-p port]" +
            " cmd [arguments]");
        System.err.println("\tproduct");
        System.err.println("\ttrace\t[vmid:]product");
        System.err.println("\ton\t[vmid:]product [path|id ...]");
        System.err.println("\toff\t[vmid:]product [path|id ...]");
        System.err.println("\tsnapid\t[vmid:]product [snappath|on|off] [path|id...]");
        System.err.println("\tinfo");
        System.err.println("\tsnap\t[vmid:]channel [path]");
        System.err.println("\tsuspend\t[vmid:]channel");
        System.err.println("\tresume\t[vmid:]channel");
        System.err.println("\treset\t[vmid:]channel");
        System.err.println("\tresize\t[vmid:]channel size");
        System.err.println("\tversion");
        System.err.println("\thelp");
        System.exit(code);
    }

    /**
     * Left-pads s until it reaches len; a longer string is returned unchanged, not cut. For
     * example, "ff" with len 8 and pad "0" becomes "000000ff".
     */
    private static String fmt(String s, int len, String pad) {
        int slen = s.length();
        while (slen < len) {
            s = pad + s;
            ++slen;
        }
        return s;
    }

    private static String fmt(String s, int len) {
        return fmt(s, len, " ");
    }

    private static String fmt(int i, int len, String pad) {
        return fmt(Integer.toString(i), len, pad);
    }

    private static String fmt(int i, int len) {
        return fmt(Integer.toString(i), len, " ");
    }

    /**
     * Strips a leading "vmid:" prefix and stores the number in the static vmid. If the text before
     * the colon is not an integer, both vmid and the spec are left as they were, so "a:b" is
     * passed on whole.
     */
    private static String stripVMID(String spec) {
        int x;
        if ((x = spec.indexOf(":")) != -1) {
            try {
                vmid = Integer.parseInt(spec.substring(0, x));
                spec = spec.substring(x + 1);
            } catch (NumberFormatException e) {
            }
        }
        return spec;                                  
    }

    /**
     * Sets productID or name from a product spec. "*" gives productID 0, and text that does not
     * parse as hex is stored as a name.
     */
    private static void parseProductSpec(String spec) {
        spec = stripVMID(spec);
        if (spec.equals("*")) {
            productID = 0;
            return;
        }
        try {
            // Only a prefix followed by at least one digit is stripped, so "0x" alone fails the
            // hex parse and is taken as a name.
            if (spec.length() > 2 && spec.charAt(0) == '0' &&
                    spec.charAt(1) == 'x')
                spec = spec.substring(2);
            // Any spec made only of hex digits counts as an id: "ab" becomes productID 171, not
            // the name "ab".
            productID = Integer.parseInt(spec, 16);
        } catch (NumberFormatException e) {
            name = spec;
        }
    }

    /**
     * "*" selects all channels by leaving name null; any other text is used as the channel name.
     */
    private static void parseChannelSpec(String spec) {
        spec = stripVMID(spec);
        if (spec.equals("*"))
            name = null;
        else
            name = spec;
    }

    /**
     * Falls back to RTC's default host and port when -h or -p was not given. Returns null when the
     * socket cannot be opened, and exits with code 1 only when the host cannot be resolved.
     */
    private static NotifyAgent connectToServer() throws IOException {
        Socket sock = null;

        try {
            // Storing the defaults in the static fields means any later call in this run reuses
            // them.
            if (addr == null)
                addr = RTC.defaultHost();
            if (port == 0)
                port = RTC.defaultPort();
            try {
                sock = new Socket(addr, port);
            } catch (IOException ee) {
                // an unreachable server is treated as having nothing running
                return null;
            }
        } catch (UnknownHostException e) {
            System.err.println("Atctl: unknown host: " + e.getMessage());
            System.exit(1);
        }

        return new NotifyAgent(sock);
    }

    /**
     * Takes no arguments. It asks for bitmap info on every vm and product (vmid 0, productID 0, no
     * name) and prints one row per product.
     */
    private static int cmdProduct(String args[], int pos) throws IOException {
        BitmapInfo res[] = null;
        if (pos != args.length)
            usage(null, 1);
        NotifyAgent conn = connectToServer();
        if (conn != null)
            res = conn.getBitmapInfo(0, 0, null, false);
        System.out.println("VMID    VER  PRODUCT NAME");
        if (res != null)
            for (int i = 0; i < res.length; ++i) {         
                String vers = res[i].version + "." + res[i].release;
                // Columns are the vmid right-aligned in 6, version.release in 4, the product id as
                // 8 zero-padded hex digits, then the name.
                System.out.println(fmt(res[i].vmid, 6) + " " +
                    fmt(vers, 4) + " " +
                    fmt(Integer.toHexString(res[i].productID), 8, "0") + " " +
                    (res[i].name == null ? "(null)" : res[i].name));
            }
        return 0;
    }

    /**
     * Prints the set bits of the map as runs of trace ids, with bit k of byte j standing for id
     * j*8+k, lowest bit first. For example, bytes {0x0E, 0x00} print "1-3", and a single set bit
     * prints as one number.
     */
    private static void dumpBitmap(Bitmap bmap, String path, int vmid) {
        int ap = -1; // active position
        int np = 0;
        int cnt = 0;
        byte[] map = bmap.map;
        // A vmid of 0 suppresses the prefix; cmdList and cmdSnapID pass 0 when only one result
        // came back.
        String pre = (vmid == 0) ? "" : vmid + ": "; 

        if (path != null && !path.equals(""))
            System.out.println(pre + "Path: " + path);
        for (int j = 0; j < map.length; ++j) {
            byte b = map[j];
            // Skips a whole byte when it cannot change anything: all ones while a run is already
            // open, or all zeros while none is open. np is then advanced by 8 to stay aligned with
            // the byte index.
            if ((b != -1 || ap == -1) && (b != 0 || ap != -1)) {
                // byte mask: walks the 8 bits, then overflows to 0
                for (byte k = 1; k != 0; k <<= 1, ++np) {
                    if ((b & k) == 0) {
                        if (ap != -1) {
                            if (ap == np - 1)
                                System.out.println(pre + ap);
                            else
                                System.out.println(pre + ap + "-" + (np - 1));
                            ap = -1;
                            ++cnt;
                        }
                    } else {
                        if (ap == -1)
                            ap = np;
                    }
                }
            } else {
                // Keeps np equal to the id of the next unread bit, as the inner loop does when it
                // steps through all 8 bits.
                np += 8;
            }
        }
        // A run still open after the last byte ends at the last bit of the map, np - 1.
        if (ap != -1) {
            if (ap == np - 1)
                System.out.println(pre + ap);
            else
                System.out.println(pre + ap + "-" + (np - 1));
            ++cnt;
        }
        // cnt counts printed runs, so an all-zero map gives this message instead of no output.
        if (cnt == 0)
            System.out.println(pre + "no active trace ids");
    }

    /**
     * Takes exactly one product spec and prints the active trace ids for each match. Returns 1
     * when the server is unreachable or nothing matched.
     */
    private static int cmdList(String args[], int pos) throws IOException {
        BitmapInfo res[] = null;

        if (pos + 1 != args.length)
            usage(null, 1);
        parseProductSpec(args[pos]);
        NotifyAgent conn = connectToServer();
        if (conn != null)
            res = conn.getBitmapInfo(vmid, productID, name, true);
        if (res == null || res.length == 0) {
            System.err.println("Atctl: Specified product not running");
            return 1;
        } else if (res.length == 1) {
            dumpBitmap(res[0].bitmap, res[0].path, 0);
        } else {
            for (int i = 0; i < res.length; ++i)
                dumpBitmap(res[i].bitmap, res[i].path, res[i].vmid);
        }
        return 0;
    }

    /**
     * Sets ids in bmap from one spec, as a snap id when snap is true and otherwise as a trace id.
     * Accepted forms are "a-b", "-b" (IDMIN to b), "a-" (a to IDMAX), a single number, "all", "-"
     * for stdin, or a file name whose lines are parsed the same way. Returns false after printing
     * an error.
     */
    private static boolean parseTraceIDSpec(Bitmap bmap, String spec, boolean snap) {
        int i, dash;

        // Because of this branch, "-5" is read as the range IDMIN..5, not as a negative id. A dash
        // spec whose halves are not integers falls through and can still be opened as a file.
        if (spec.length() > 1 && (dash = spec.indexOf("-")) != -1) {
            try {
                if (dash == 0)
                    i = Global.IDMIN;
                else
                    i = Integer.parseInt(spec.substring(0, dash));
                int j;
                if (dash == spec.length() - 1)
                    j = Global.IDMAX;
                else
                    j = Integer.parseInt(spec.substring(dash + 1));
                if (snap)
                    bmap.snapid(Global.AT_ON, i, j);
                else
                    bmap.traceid(Global.AT_ON, i, j);
                return true;
            } catch (NumberFormatException e) {
            }
        }

        // Reached for specs without a dash and for dash specs that failed to parse; "-" alone
        // fails here and ends up as stdin.
        try {
            i = Integer.parseInt(spec);
            if (snap)
                bmap.snapid(Global.AT_ON, i, i);
            else
                bmap.traceid(Global.AT_ON, i, i);
            return true;
        } catch (NumberFormatException e) {
            // "all" is only checked after the integer parse fails, so it cannot clash with a
            // numeric id.
            if (spec.equals("all")) {
                if (snap)
                    bmap.snapid(Global.AT_ON, Global.IDMIN, Global.IDMAX);
                else
                    bmap.traceid(Global.AT_ON, Global.IDMIN, Global.IDMAX);
                return true;
            }

            // Each line is parsed by a recursive call, so a line may hold a range, "all" or
            // another file name. Blank and comment-only lines are skipped.
            try {
                BufferedReader in;
                if (spec.equals("-"))
                    in = new BufferedReader(new InputStreamReader(System.in));
                else
                    in = new BufferedReader(new FileReader(spec));
                for (;;) {
                    String s = in.readLine();
                    if (s == null) {
                        in.close();
                        return true;
                    }
                    // Drops everything from "#" to the end of the line, so "5-9 # core" yields
                    // "5-9".
                    if ((i = s.indexOf("#")) != -1)
                        s = s.substring(0, i);
                    s = s.trim();
                    // Prints which file the bad line came from after the recursive call has
                    // reported the line itself, then stops reading.
                    if (s.length() > 0 && !parseTraceIDSpec(bmap, s, snap)) {
                        System.err.println("  - read from file: " + spec);
                        in.close();
                        return false;
                    }
                }
            } catch (FileNotFoundException ee) {
                System.err.println("Atctl: invalid trace id: " + spec);
                return false;
            } catch (IOException ee) {
                System.err.println("Atctl: " + spec + ": " + ee.getMessage());
                return false;
            }
        }
    }

    /**
     * Handles both "on" and "off": flag is passed to traceSet to choose which. Returns 2 for a bad
     * id spec and 1 when traceSet reports no matching product.
     */
    private static int cmdTrace(String args[], int pos, boolean flag)
            throws IOException {
        if (pos >= args.length)
            usage(null, 1);

        parseProductSpec(args[pos++]);
        Bitmap bmap = new Bitmap(productID, name);
        if (pos < args.length) {
            for (; pos < args.length; ++pos) {
                if (!parseTraceIDSpec(bmap, args[pos], false))
                    return 2;
            }
        } else {
            // With no id arguments, the command covers the whole range IDMIN to IDMAX.
            bmap.traceid(Global.AT_ON, Global.IDMIN, Global.IDMAX);
        }
        NotifyAgent conn = connectToServer();
        // The count from traceSet is taken as the number of products affected; zero, or no
        // connection, means nothing matched.
        int cnt = (conn == null) ? 0 : conn.traceSet(vmid, bmap, flag);
        if (cnt == 0) {
            System.err.println("Atctl: Specified product not running");
            return 1;
        }
        return 0;
    }

    /**
     * With only a product spec, prints the snap ids in the same form as cmdList. Otherwise the
     * next word is always consumed as "on", "off" or a snap path, and any remaining words are ids.
     */
    private static int cmdSnapID(String args[], int pos) throws IOException {
        if (pos >= args.length)
            usage(null, 1);

        parseProductSpec(args[pos++]);
        // No further arguments means query mode, using getSnapInfo instead of getBitmapInfo.
        if (pos >= args.length) {
            BitmapInfo res[] = null;
            NotifyAgent conn = connectToServer();
            if (conn != null)
                res = conn.getSnapInfo(vmid, productID, name, true);
            if (res == null || res.length == 0) {
                System.err.println("Atctl: Specified product not running");
                return 1;
            }
            if (res.length == 1) {
                dumpBitmap(res[0].bitmap, res[0].path, 0);
            } else {
                for (int i = 0; i < res.length; ++i)
                    dumpBitmap(res[i].bitmap, res[i].path, res[i].vmid);
            }
            return 0;
        }

        Bitmap bmap = new Bitmap(productID, name);
        // Any word other than "off" enables; a word other than "on" is also taken as the snap
        // path, and a path rejected by setSnapPath ends the command with 2.
        boolean enable = !args[pos].equals("off");
        if (enable && !args[pos].equals("on") && !bmap.setSnapPath(args[pos]))
            return 2;
        pos++;

        if (pos < args.length) {
            for (; pos < args.length; ++pos) {
                if (!parseTraceIDSpec(bmap, args[pos], true))
                    return 2;
            }
        } else if (!enable) {
            // "off" without ids covers the whole range and also clears the snap path in the bitmap
            // sent.
            bmap.snapid(Global.AT_ON, Global.IDMIN, Global.IDMAX);
            bmap.setSnapPath("");
        }

        NotifyAgent conn = connectToServer();
        int cnt = (conn == null) ? 0 : conn.snapSet(vmid, bmap, enable);
        if (cnt == 0) {
            System.err.println("Atctl: Specified product not running");
            return 1;
        }
        return 0;
    }

    /**
     * Takes no arguments and prints one row per channel from channelInfo, or just the header when
     * no server can be reached.
     */
    private static int cmdChanInfo(String args[], int pos) throws IOException {
        ChannelInfo info[] = null;

        if (pos != args.length)
            usage(null, 1);

        NotifyAgent conn = connectToServer();
        if (conn != null)
            info = conn.channelInfo();
        System.out.println("VMID    VER     SIZE    NLIFE  NAME");
        if (info != null)
            for (int i = 0; i < info.length; ++i) {
                String vers = info[i].version + "." + info[i].release;
                // Columns are vmid, version.release, size and nlife, with a "*" after nlife
                // marking a suspended channel, then the name.
                System.out.println(fmt(info[i].vmid, 6) + " " +
                    fmt(vers, 4) + " " + fmt(info[i].size, 8) + " " +
                    fmt(info[i].nlife, 8) +
                    (info[i].suspended ? "*" : " ") + " " +
                    (info[i].name == null ? "(null)" : info[i].name));
            }

        return 0;
    }

    /**
     * Expands "%c" to "1" and each "%u" to the smallest counter, from 0, for which the resulting
     * file does not exist. For example, "snap_%u.at" with snap_0.at and snap_1.at present gives
     * snap_2.at.
     */
    public static String getSnapPath(String path) throws IOException {
        int i;

        // Each loop rescans from the start, so every occurrence is replaced.
        while ((i = path.indexOf("%c")) != -1)
            path = path.substring(0, i) + "1" + path.substring(i + 2);

        // The leftmost "%u" is resolved first; any later "%u" is still literal in the names
        // checked for existence.
        while ((i = path.indexOf("%u")) != -1) {
            String p1 = path.substring(0, i);
            String p2 = path.substring(i + 2);
            for (int cnt = 0;; ++cnt) {
                path = p1 + cnt + p2;
                if (!new File(path).exists())
                    break;
            }
        }

        return path;
    }

    /**
     * The path is expanded on every call, so with "%u" successive writes pick new names once
     * earlier files exist.
     */
    private static void writeSnap(String path, byte data[]) throws IOException {
        path = getSnapPath(path);
        // "-" as the expanded path sends the raw bytes to standard output instead of a file.
        if (path.equals("-")) {
            System.out.write(data);
        } else {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Takes a channel spec and an optional path, asks the server for snapshot data using the -f
     * and -k flags, and writes each non-empty result. Returns 1 when nothing was written.
     */
    private static int cmdSnap(String args[], int pos) throws IOException {
        int i, cnt, total;

        // The default contains "%u", so repeated runs write to new numbered files instead of
        // overwriting.
        String path = "snap_%u.at";
        if (pos >= args.length)
            usage(null, 1);

        parseChannelSpec(args[pos++]);
        if (pos < args.length)
            path = args[pos++];
        if (pos < args.length)
            usage(null, 1);

        NotifyAgent conn = connectToServer();
        cnt = total = 0;
        if (conn != null) {
            SnapInfo info[] = conn.snap(vmid, name, snapFlags);
            if (info != null) {
                for (i = 0; i < info.length; ++i) {
                    ++total;
                    if (info[i].data != null && info[i].data.length > 0)
                        ++cnt;
                }
                // Appends ".%u" so several channels with data do not overwrite one file; for
                // example, "out" becomes "out.0", "out.1", and so on.
                if (cnt > 1 && path.indexOf("%u") == -1) {
                    path += ".%u";
                    System.err.println("Atctl: multiple channels selected, writing to " + path);
                }
                for (i = 0; i < info.length; ++i) {
                    if (info[i].data != null && info[i].data.length > 0)
                        writeSnap(path, info[i].data);
                }
            }
        }

        // total counts every channel returned and cnt only those with data, which tells "no such
        // channel" apart from "channel with nothing saved".
        if (cnt == 0) {
            if (total == 0)
                System.err.println("Atctl: specified channel not found");
            else
                System.err.println("Atctl: specified channel has no saved data");
            return 1;
        }

        return 0;
    }

    /**
     * Takes a channel spec, plus an integer size for OP_RESIZE, and nothing else. Returns 1 when
     * the call reports zero channels affected or the server cannot be reached.
     */
    private static int cmdChanOp(String args[], int pos, int op)
            throws IOException {
        int size = 0;

        if (pos >= args.length)
            usage(null, 1);

        parseChannelSpec(args[pos++]);
        // Only resize takes a second argument; a non-integer size ends the process through usage
        // with code 1.
        if (op == OP_RESIZE) {
            if (pos >= args.length)
                usage(null, 1);
            try {
                size = Integer.parseInt(args[pos++]);
            } catch (NumberFormatException e) {
                usage("Invalid channel size specified", 1);
            }
        }
        if (pos < args.length)
            usage(null, 1);

        NotifyAgent conn = connectToServer();
        int cnt = 0;
        if (conn != null) {
            // cnt stays 0 for an op value not listed here, which is reported as a missing channel.
            if (op == OP_SUSPEND)
                cnt = conn.suspend(vmid, name, true);
            else if (op == OP_RESUME)
                cnt = conn.suspend(vmid, name, false);
            else if (op == OP_RESET)
                cnt = conn.reset(vmid, name);
            else if (op == OP_RESIZE)
                cnt = conn.resize(vmid, name, size);
        }

        if (cnt == 0) {
            System.err.println("Atctl: Specified channel not found");
            return 1;
        }

        return 0;
    }

    /**
     * Prints the version line without contacting the server; extra arguments are ignored.
     */
    private static int cmdVersion(String args[], int pos) {
        System.out.println("AutoTrace " + Global.AT_VERSION + "." +
            Global.AT_RELEASE + " - Copyright 2000,2001 Example Software Ltd");
        return 0;
    }

    /**
     * Options must come before the command word, and parsing stops at the first word that is not
     * one of -h, -p, -f or -k.
     */
    public static void main(String args[]) {
        int i = 0;
        String opt;
        int res = 0;
    
        // -h is resolved here, so an unknown host exits with code 1 before any command runs; -f
        // and -k are ORed into snapFlags, which only cmdSnap uses.
        while (i < args.length) {
            opt = args[i];
            if (opt.equals("-h")) {
                if (++i >= args.length)
                    usage("Missing parameter for -h", 1);
                try {
                    addr = InetAddress.getByName(args[i]);
                } catch (UnknownHostException e) {
                    System.err.println("Atctl: unknown host: " + args[i]);
                    System.exit(1);
                }
                ++i; continue;
            } else if (opt.equals("-p")) {
                if (++i >= args.length)
                    usage("Missing parameter for -p", 1);
                try {
                    port = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    usage("Invalid port number specified with -p: " + args[i],
                        1);
                }
                ++i; continue;
            } else if (opt.equals("-f")) {
                ++i;
                snapFlags |= Global.AT_FORCE;
                continue;
            } else if (opt.equals("-k")) {
                ++i;
                snapFlags |= Global.AT_KEEP;
                continue;
            }
            break;
        }

        // Each branch moves i past the command word, so the cmd method gets the index of its first
        // argument.
        try {
            if (i >= args.length)
                usage("You must specify a command ", 1);
            opt = args[i];
            if (opt.equals("product")) {
                ++i;
                res = cmdProduct(args, i);
            } else if (opt.equals("trace")) {
                ++i;
                res = cmdList(args, i);
            } else if (opt.equals("on")) {
                ++i;
                res = cmdTrace(args, i, true);
            } else if (opt.equals("off")) {
                ++i;
                res = cmdTrace(args, i, false);
            } else if (opt.equals("snapid")) {
                ++i;
                res = cmdSnapID(args, i);
            } else if (opt.equals("info")) {
                ++i;
                res = cmdChanInfo(args, i);
            } else if (opt.equals("snap")) {
                ++i;
                res = cmdSnap(args, i);
            } else if (opt.equals("suspend")) {
                ++i;
                res = cmdChanOp(args, i, OP_SUSPEND);
            } else if (opt.equals("resume")) {
                ++i;
                res = cmdChanOp(args, i, OP_RESUME);
            } else if (opt.equals("reset")) {
                ++i;
                res = cmdChanOp(args, i, OP_RESET);
            } else if (opt.equals("resize")) {
                ++i;
                res = cmdChanOp(args, i, OP_RESIZE);
            } else if (opt.equals("version")) {
                ++i;
                res = cmdVersion(args, i);
            } else if (opt.equals("help")) {
                usage(null, 0);
            } else {
                usage("Unrecognized command: "+opt, 1);
            }
        } catch (IOException ee) {
            // An IOException from any command, including reading an id file, ends the process with
            // exit code 2.
            System.err.println("Atctl: operation failed: " + ee.getMessage());
            System.exit(2);
        }

        // Reached only when no usage or error path has already exited, so res, the command's own
        // status, becomes the exit code.
        System.exit(res);
    }
}
