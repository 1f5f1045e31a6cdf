/*
 * Checks RTC's takeover and argument handling, a traced program answering Atctl with no RTC
 * running, and Atctl's option and command errors, all as child JVMs through the Child rule.
 * Registration takes time, so tests that start the demo poll through Child.await until the
 * expected line appears. c.out then holds the last poll's output, which the following assert reads
 * again.
 */
package com.brasanex.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * RTC, a traced program that serves Atctl itself, and Atctl's options.
 */
public class ServerTest
{
    @Rule
    public Child c = new Child();

    @Test
    public void secondRtcHaltsTheFirstAndTakesOver() throws Exception {
        Process first = c.start( "com.brasanex.at.RTC", "" + c.port);
        Thread.sleep( 500);
        c.start( Child.DEMO, "120");
        c.await( "00000001 eval", "product");
        assertTrue( c.out, c.out.contains( "00000001 eval"));
        // RTC listens on this host's address alone
        try {
            new Socket( "127.0.0.2", c.port).close();
            fail();
        } catch ( ConnectException e) {
        }

        // A second RTC on the same port must make the first exit within 20 seconds while it keeps
        // running, and the demo must show up again through it.
        Process second = c.start( "com.brasanex.at.RTC", "" + c.port);
        assertTrue( first.waitFor( 20, TimeUnit.SECONDS));
        assertTrue( second.isAlive());
        c.await( "00000001 eval", "product");
        assertTrue( c.out, c.out.contains( "00000001 eval"));
    }

    @Test
    public void rtcRejectsABadPort() throws Exception {
        c.run( "", "com.brasanex.at.RTC", "abc");
        assertEquals( 1, c.rc);
        assertEquals( "RTC: invalid port number: abc\nusage: RTC [port]\n", c.out);
        c.run( "", "com.brasanex.at.RTC", "1", "2");
        assertEquals( 1, c.rc);
    }

    @Test
    public void tracedProgramServesAtctlWithNoServer() throws Exception {
        c.start( Child.DEMO, "120");
        // Two demos on channels default and other, with no RTC started; Atctl reaches them by this
        // host's name.
        c.start( "-DATEVAL_CHAN=other", Child.DEMO, "120");
        String host = InetAddress.getLocalHost().getHostName();
        c.await( " other\n", "-h", host, "info");
        c.await( " default\n", "-h", host, "info");
        assertTrue( c.out, c.out.contains( " default\n") && c.out.contains( " other\n"));

        c.atctl( "snap", "*", "s.at");
        assertEquals( 0, c.rc);
        // With * selecting two channels, Atctl warns and writes one file per channel, s.at.0 and
        // s.at.1.
        assertTrue( c.out.contains( "Atctl: multiple channels selected, writing to s.at.%u"));
        assertTrue( c.file( "s.at.0").length() > 512);
        assertTrue( c.file( "s.at.1").length() > 512);
    }

    @Test
    public void atctlOptionsAndCommands() throws Exception {
        c.atctl( "version");
        assertEquals( "AutoTrace 3.1 - Copyright 2000,2001 Example Software Ltd\n", c.out);
        c.atctl( "help");
        assertEquals( 0, c.rc);
        assertTrue( c.out.startsWith( "usage: Atctl [-f] [-k] [-h host] [-p port] cmd"));

        // nothing listens on the port: product lists none
        assertEquals( "VMID    VER  PRODUCT NAME\n", c.atctl( "product"));
        // With nothing listening, product prints just its header and still exits with 0.
        assertEquals( 0, c.rc);

        // Each bad argument list is paired by index with its message; the empty list has no
        // command, and its message ends in a space.
        String[][] bad = { { "-h"}, { "-p"}, { "-p", "x", "info"}, { "bogus"}, {}};
        String[] said = { "Missing parameter for -h", "Missing parameter for -p",
            "Invalid port number specified with -p: x", "Unrecognized command: bogus",
            "You must specify a command "};
        for ( int i=0; i<bad.length; i++) {
            String[] a = new String[ bad[i].length + 1];
            a[0] = "com.brasanex.at.Atctl";
            System.arraycopy( bad[i], 0, a, 1, bad[i].length);
            c.run( "", a);
            assertEquals( 1, c.rc);
            // Every error exits with 1 and prints the message, then the usage text.
            assertTrue( c.out, c.out.startsWith( "Atctl: " + said[i] + "\nusage:"));
        }
    }
}
