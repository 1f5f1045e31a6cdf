/*
 * Drives the Atctl command-line tool, run in child JVMs, against a running RTC server that has the
 * example traced program registered, and checks Atctl's exact output and exit codes. Each test
 * gets a fresh Child rule, so no temp folder, port or process is shared between tests. The @Before
 * step starts RTC, then the demo, then polls product until the demo's row appears. c.out and c.rc
 * are overwritten by every atctl or run call, so each assert must come right after the call it
 * checks.
 */
package com.brasanex.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Atctl's commands against RTC with the example traced program registered.
 */
public class AtctlTest
{
    @Rule
    public Child c = new Child();

    @Before
    public void start() throws Exception {
        c.start( "com.brasanex.at.RTC", "" + c.port);
        // The pause gives RTC time to start listening on the port before the demo starts.
        Thread.sleep( 500);
        // The demo runs 120 seconds, longer than any test here, and Child's after step destroys
        // it.
        c.start( Child.DEMO, "120");
        // The last product output from this polling stays in c.out, and the first test reads it
        // without running product again.
        c.await( "00000001 eval", "product");
    }

    @Test
    public void productAndInfoListTheTracedProgram() throws Exception {
        // Only the six-digit VMID varies between runs, so it alone is matched loosely.
        assertTrue( c.out, c.out.matches( "VMID    VER  PRODUCT NAME\n\\d{6}  3\\.1 00000001 eval\n"));
        c.atctl( "info");
        // NLIFE is matched as any number with a nonzero first digit, so it must be at least 1 by
        // now.
        assertTrue( c.out, c.out.matches(
            "VMID    VER     SIZE    NLIFE  NAME\n\\d{6}  3\\.1   262144 +[1-9]\\d*  default\n"));
        c.atctl( "suspend", "default");
        c.atctl( "info");
        // After suspend, info puts an asterisk before the channel's name.
        assertTrue( c.out, c.out.contains( "* default"));
    }

    @Test
    public void onOffAndTraceTakeEveryIdForm() throws Exception {
        c.atctl( "off", "1", "200-300");
        assertEquals( 0, c.rc);
        // trace lists the enabled ids as merged ranges; 128-199 and 301-262143 mean ids 128 and up
        // were on and only 200-300 were cut out.
        assertEquals( "128-199\n301-262143\n", c.atctl( "trace", "1"));

        FileWriter w = new FileWriter( c.file( "ids"));
        // The file covers a comment line, a trailing comment after an id, a blank line and a
        // range.
        w.write( "# ids\n150 # one\n\n160-162\n");
        w.close();
        // Clearing every id first means the expected list holds only what the next on adds.
        c.atctl( "off", "*", "all");
        // One on mixes every id form: -129 is listed as 128-129, 262140- runs to the top id
        // 262143, the file path adds 150 and 160-162, and - reads 170 from standard input.
        c.run( "170\n", "com.brasanex.at.Atctl", "-p", "" + c.port,
               "on", "1", "-129", "262140-", "140", c.file( "ids").getPath(), "-");
        assertEquals( c.out, 0, c.rc);
        // The product is named eval here and 1 above, and both select the same product.
        assertEquals( "128-129\n140\n150\n160-162\n170\n262140-262143\n", c.atctl( "trace", "eval"));

        c.atctl( "on", "1", "bogus");
        // A bad id exits with 2, unlike the unknown product below, which exits with 1.
        assertEquals( 2, c.rc);
        assertTrue( c.out.contains( "Atctl: invalid trace id: bogus"));
        c.atctl( "on", "7");
        assertEquals( 1, c.rc);
        assertTrue( c.out.contains( "Specified product not running"));
        c.atctl( "trace", "7");
        assertEquals( 1, c.rc);
    }

    @Test
    public void snapidSnapsOnATriggerId() throws Exception {
        c.atctl( "snapid", "1", "trig_%u.at", "202");
        assertEquals( 0, c.rc);
        assertEquals( "Path: trig_%u.at\n202\n", c.atctl( "snapid", "1"));
        // The demo traces 202 each second, so a snap with %u filled as 0 is expected; over 512
        // bytes means it holds records, since 512 is the size of an empty snap, as the -f case
        // below shows.
        assertTrue( c.file( "trig_0.at").length() > 512);
        c.atctl( "snapid", "1", "off");
        assertEquals( "no active trace ids\n", c.atctl( "snapid", "1"));
    }

    @Test
    public void snapWritesTheChannel() throws Exception {
        c.atctl( "-k", "snap", "default", "k_%u.at");
        assertEquals( 0, c.rc);
        c.atctl( "snap", "*", "k_%u.at");
        // The second snap can only be larger if the records written to k_0.at are still in the
        // channel when k_1.at is written.
        assertTrue( c.file( "k_1.at").length() > c.file( "k_0.at").length());

        c.atctl( "suspend", "default");
        c.atctl( "reset", "default");
        c.atctl( "snap", "default");
        // After reset there is nothing to snap, so a plain snap fails with 1, while -f still
        // writes an empty 512-byte file.
        assertEquals( 1, c.rc);
        assertTrue( c.out.contains( "Atctl: specified channel has no saved data"));
        c.atctl( "-f", "snap", "default", "e.at");
        assertEquals( 512, c.file( "e.at").length());
        c.atctl( "snap", "nochan");
        assertEquals( 1, c.rc);
        assertTrue( c.out.contains( "Atctl: specified channel not found"));
    }

    @Test
    public void channelOperations() throws Exception {
        c.atctl( "suspend", "default");
        c.atctl( "reset", "default");
        c.atctl( "resize", "default", "50000");
        assertEquals( 0, c.rc);
        // Right after reset the size column reads 50000 and NLIFE 0, with the suspend asterisk
        // still set.
        assertTrue( c.atctl( "info"), c.out.matches( "(?s).*    50000        0\\* default\n"));
        c.atctl( "resume", "default");
        assertFalse( c.atctl( "info"), c.out.contains( "*"));

        c.atctl( "resize", "default");
        // A missing or non-numeric size exits with 1.
        assertEquals( 1, c.rc);
        c.atctl( "resize", "default", "big");
        assertEquals( 1, c.rc);
        assertTrue( c.out.contains( "Atctl: Invalid channel size specified"));
        c.atctl( "reset", "nochan");
        assertEquals( 1, c.rc);
        // reset's message starts with a capital S, unlike snap's, and contains is case-sensitive.
        assertTrue( c.out.contains( "Atctl: Specified channel not found"));
    }
}
