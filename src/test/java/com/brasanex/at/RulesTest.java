/*
 * Unit-tests the rules in one JVM: Channel records and wrap-around, Bitmap bit ranges and map
 * sharing, NotifyEvent marshalling, a NotifyThread server with one dead and one live client,
 * Caster's argument rows, and snap path numbering. Channel is checked by snapping into a byte
 * array and reading it back through words, which EvalTest also uses, so record offsets start at
 * word 64 in both. Bitmap maps and Caster.args are static and last across tests, so each test uses
 * its own product number and measures Caster.args from its current length.
 */
package com.brasanex.at;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules under the jobs: Channel's records and buffer, Bitmap's bits, the wire, Caster's rows
 * and snap paths.
 */
public class RulesTest
{
    /** A snap's words after its first header block: the second block's 64 words, then the records. */
    static int[] words( byte[] snap) {
        // ByteBuffer reads big-endian, so each int is a snap word in file order.
        ByteBuffer bb = ByteBuffer.wrap( snap);
        assertEquals( Global.MAGIC, bb.getInt( 0));
        // The first 256-byte header block is dropped; w[0] to w[63] are the second block, with
        // w[4], w[5] and w[7] read by the tests, and records begin at w[64].
        int[] w = new int[ (snap.length - 256) / 4];
        bb.position( 256);
        bb.asIntBuffer().get( w);
        return w;
    }

    private static int[] snap( Channel ch, int opts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // snap returns false on an empty channel with opts 0, as shown below, so this helper needs
        // a channel with data or opts 1.
        assertTrue( ch.snap( b, opts));
        return words( b.toByteArray());
    }

    private static Caster arg( char type) {
        Caster a = new Caster();
        a.type = type;
        return a;
    }

    @Test
    public void channelRecordLayout() throws Exception {
        Channel ch = new Channel( 0);
        Caster[] a = { arg( 'I'), arg( 'H'), arg( 'L'), arg( 'L'), arg( 'Z'), arg( 'J'), arg( 'D')};
        a[0].I = 7;
        a[1].I = 9;
        a[3].L = ch;
        a[4].Z = true;
        a[5].J = 0x100000002L;
        a[6].D = 1.5;
        ch.trace( 3, 300, 5, 7, a, 42, "abcde");
        ch.traceString( 3, 301, 6, "abcde", 0, null);

        int[] w = snap( ch, 0);
        long d = Double.doubleToLongBits( 1.5);
        assertEquals( 2, w[7]);
        // The end offset is the 256 header bytes plus 29 words: 18 for the first record and 11 for
        // the second.
        assertEquals( 256 + 29*4, w[4]);
        // The low half of the length word is the argument bytes, 36: four each for I, H, both L
        // and Z, eight each for J and D; a null L writes 0, a non-null one writes 1, and J and D
        // write their high word first.
        assertArrayEquals( new int[] { 3, 300, 5<<16|36, 42, 0, 0x08616263, 0x64650000,
            7, 9, 0, 1, 1, 1, 2, (int)(d>>32), (int)d},
            new int[] { w[64], w[65], w[68], w[69], w[70], w[71], w[72],
                w[73], w[74], w[75], w[76], w[77], w[78], w[79], w[80], w[81]});
        assertArrayEquals( new int[] { 3, 0x08000000|301, 6<<16|8, 0, 0, 0x086a6176, 0x61000000,
            0x61626364, 0x65000000},
            new int[] { w[82], w[83], w[86], w[87], w[88], w[89], w[90], w[91], w[92]});
        // the snap cleared it
        assertEquals( 0, ch.nlife());
    }

    @Test
    public void channelWrapsAtHiwatAndResizes() throws Exception {
        Channel ch = new Channel( 0);
        // 8-word records wrap once a record ends past word 2448
        for ( int i=0; i<308; i++) {
            ch.trace( 1, 1000+i, 0, 0, null, 0, "");
        }
        // w[4] marks the old end at word 2456 and w[5] the new end at word 8; opts 2 keeps the
        // records, as nlife 308 below shows.
        int[] w = snap( ch, 2);
        assertEquals( 256 + 2456*4, w[4]);
        assertEquals( 256 + 8*4, w[5]);
        assertEquals( 1307, w[64+1]);
        assertEquals( 1001, w[64+8+1]);

        // Growing the channel keeps its records and count.
        assertTrue( ch.resize( 40000));
        assertEquals( 40000, ch.size());
        assertEquals( 308, ch.nlife());
        assertEquals( 1307, snap( ch, 2)[64+1]);
        for ( int i=0; i<1000; i++) {
            ch.trace( 1, 1, 0, 0, null, 0, "");
        }
        // the 8008 words still fit, and the next record starts at 0
        ch.resize( 32040);
        assertTrue( ch.trace( 1, 1, 0, 0, null, 0, ""));
        // 1309 is the 308 earlier records plus 1000 plus this one.
        assertEquals( 1309, ch.nlife());
        ch.resize( 10880);
        // A size too small for the held records drops them all.
        assertEquals( 0, ch.nlife());
    }

    @Test
    public void channelSuspendResetAndSnapOpts() throws Exception {
        Channel ch = new Channel( 0);
        assertFalse( ch.snap( new ByteArrayOutputStream(), 0));
        // With opts 1 an empty channel still snaps, as the 64-word second header block alone.
        assertEquals( 64, snap( ch, 1).length);

        ch.traceString( 1, 200, 0, "x", 0, null);
        ch.suspend( true);
        assertTrue( ch.suspended());
        // A suspended channel refuses the trace and its count stays 1.
        assertFalse( ch.traceString( 1, 200, 0, "x", 0, null));
        assertEquals( 1, ch.nlife());
        ch.suspend( false);
        // opts 2 keeps the record; only reset clears it.
        snap( ch, 2);
        assertEquals( 1, ch.nlife());
        ch.reset();
        assertEquals( 0, ch.nlife());
    }

    @Test
    public void bitmapBitsAndSharing() throws Exception {
        Bitmap b = new Bitmap( 0x4e, "x");
        b.traceid( 1, 130, 150);
        // Ids 130 to 150 set bits 2 to 7 of byte 16 (0xfc), all of byte 17 and bits 0 to 6 of byte
        // 18 (0x7f), by the same id>>3 and id&7 rule TraceDemo's on uses.
        assertArrayEquals( new byte[] { 0, (byte)0xfc, -1, 0x7f, 0}, java.util.Arrays.copyOfRange( b.map, 15, 20));
        // Mode 3 counts the set ids in a range: 150-130+1 is 21; after mode 2 clears 131 to 149,
        // only 130 and 150 remain.
        assertEquals( 21, b.traceid( 3, 0, 200));
        b.traceid( 2, 131, 149);
        assertEquals( 2, b.traceid( 3, 128, 200));
        assertEquals( -1, b.traceid( 4, 128, 200));
        // With no range, mode 1 turns on ids 128 and up: byte 15 stays 0, and 0x3ffff-127 ids are
        // on.
        b.traceid( 1);
        assertEquals( 0, b.map[15]);
        assertEquals( 0x3ffff - 127, b.traceid( 3, 0, 0x40000));

        Bitmap same = new Bitmap( 0x4e);
        // A second Bitmap of the same product shares the map array, name, snap ids and snap path.
        assertSame( b.map, same.map);
        assertEquals( "x", same.getName());
        b.snapid( 1, 300, 300);
        b.setSnapPath( "p.at");
        assertEquals( 1, same.snapid( 3, 300, 300));
        assertEquals( "p.at", same.getSnapPath());

        Bitmap f = new Bitmap( 0x4f);
        // Product 0x4f starts with the bits FFDC_4f gives rather than an empty map.
        assertArrayEquals( new byte[] { 0, -1, 1, 0}, java.util.Arrays.copyOfRange( f.map, 19, 23));
    }

    @Test
    public void snapPathNumbering() throws Exception {
        File dir = Files.createTempDirectory( "at").toFile();
        assertTrue( new File( dir, "s1_0.at").createNewFile());
        // With s1_0.at already there, %u takes the next free number, 1.
        assertEquals( new File( dir, "s1_1.at").getPath(), Atctl.getSnapPath( dir + "/s%c_%u.at"));
    }

    @Test
    public void eventRoundTripAndErrors() throws Exception {
        NotifyEvent ev = new NotifyEvent( 7, 99);
        ev.put( 5);
        ev.put( new byte[] { 1, 2});
        ev.put( "s");
        ev.put( (String)null);
        ev.put( (byte[])null);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ev.marshal( b);
        NotifyEvent in = new NotifyEvent( new ByteArrayInputStream( b.toByteArray()));
        assertEquals( 7, in.type);
        assertEquals( 99, in.id);
        // Five values were put, including the two nulls, so the count is 5.
        assertEquals( 5, in.getCount());
        assertEquals( 5, in.getInt( 0));
        assertArrayEquals( new byte[] { 1, 2}, in.getByteArr( 1));
        assertEquals( "s", in.getString( 2));
        assertNull( in.getString( 3));
        assertNull( in.getByteArr( 4));
        try {
            // Reading a string parameter as an int throws, and so does reading past the last
            // index.
            in.getInt( 2);
            fail();
        } catch ( IOException e) {
            assertEquals( "Parameter type mismatch", e.getMessage());
        }
        try {
            in.getInt( 5);
            fail();
        } catch ( IOException e) {
            assertEquals( "Parameter not found", e.getMessage());
        }

        // The receiver checks the magic number first and rejects the event.
        ev.magic = 1;
        b.reset();
        ev.marshal( b);
        try {
            new NotifyEvent( new ByteArrayInputStream( b.toByteArray()));
            fail();
        } catch ( IOException e) {
            assertEquals( "Bad event magic number: 1", e.getMessage());
        }
    }

    private static Socket register( int port) throws Exception {
        // Retries every 100 ms until the server accepts the connection and answers the REGISTER
        // event.
        for ( ;; Thread.sleep( 100)) {
            try {
                Socket s = new Socket( InetAddress.getLocalHost(), port);
                new NotifyEvent( NotifyThread.REGISTER).marshal( s.getOutputStream());
                new NotifyEvent( s.getInputStream());
                return s;
            } catch ( IOException e) {
            }
        }
    }

    @Test
    public void serverPassesEventsOnPastADeadAgent() throws Exception {
        ServerSocket ss = new ServerSocket( 0);
        // Binding to port 0 and closing finds a free port for NotifyThread to serve on.
        int port = ss.getLocalPort();
        ss.close();
        new NotifyThread( InetAddress.getLocalHost(), port, true);
        // The first client registers and closes at once, so the server holds one dead connection.
        register( port).close();
        final Socket live = register( port);
        // the live traced program answers one event through its bitmap's agent
        new Thread() {
            public void run() {
                try {
                    NotifyEvent ev = new NotifyEvent( live.getInputStream());
                    NotifyEvent ack = new NotifyEvent( NotifyThread.RESPONSE, ev.id);
                    new NotifyAgent( new Bitmap( 0x50, "live")).handleEvent( ev, ack);
                    ack.marshal( live.getOutputStream());
                } catch ( IOException e) {
                }
            }
        }.start();
        // The query reaches the server, which must pass over the dead client and return the live
        // one's answer alone.
        BitmapInfo[] r = new NotifyAgent( new Socket( InetAddress.getLocalHost(), port)).getBitmapInfo( 0, 0, null, false);
        assertEquals( 1, r.length);
        assertEquals( "live", r[0].name);
    }

    @Test
    public void casterRowsGrowAndNeverShrink() {
        // Other tests may have grown the static rows, so sizes are measured from n.
        int n = Caster.args.length;
        Caster[] first = Caster.args[0];
        // Asking for fewer rows returns false and leaves the array as it was.
        assertFalse( Caster.setMaxResources( n - 1));
        assertEquals( n, Caster.args.length);
        assertTrue( Caster.setMaxResources( n + 2));
        // Growing keeps the existing rows, and each new row holds 16 Casters.
        assertSame( first, Caster.args[0]);
        assertEquals( 16, Caster.args[ n+1].length);
    }
}
