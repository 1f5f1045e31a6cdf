/*
 * Runs the example traced program once per test in a child JVM with different ATEVAL system
 * properties, then checks the snap file it writes word by word. With a run of one second the loop
 * runs once with n equal to 0, so each of trace points 200 to 203 fires at most once. Offsets come
 * from RulesTest.words, where the first record starts at word 64 and each record's length in words
 * is added to o to reach the next.
 */
package com.brasanex.at;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * Eval, as the example traced program calls it, in child JVMs since it reads its settings once.
 */
public class EvalTest
{
    @Rule
    public Child c = new Child();

    private int[] words( String name) throws Exception {
        return RulesTest.words( Files.readAllBytes( c.file( name).toPath()));
    }

    @Test
    public void tracesLandAsRecordsInTheSnap() throws Exception {
        // The trailing out.at makes the demo call Eval.snap after its single loop pass.
        c.run( "", "-DATEVAL_REG=false", "-DATEVAL_PROG=demo", Child.DEMO, "1", "out.at");
        assertEquals( c.out, 0, c.rc);
        int[] w = words( "out.at");
        // nlife
        assertEquals( 4, w[7]);
        // Record lengths step o forward: 12 words for 200, 13 for 201, 11 for 202.
        int o = 64;
        // 200: an int and a long
        assertArrayEquals( new int[] { 1, 200}, new int[] { w[o], w[o+1]});
        // 12 is the argument bytes: four for the int and eight for the long.
        assertEquals( 12, w[o+4]);
        // This word is nonzero by default; the next test expects 0 here under ATEVAL_THREAD=none.
        assertNotEquals( 0, w[o+5]);
        assertArrayEquals( new int[] { 0, 0x0864656d, 0x6f000000, 0}, new int[] { w[o+6], w[o+7], w[o+8], w[o+9]});
        o += 12;
        // 201: a double 0.0, a non-null object and true
        assertArrayEquals( new int[] { 1, 201, 16}, new int[] { w[o], w[o+1], w[o+4]});
        // The double 0.0 takes two zero words, then 1 for the object slot and 1 for true; under
        // ATEVAL_HASH=true the next test expects a hash in the object slot instead of 1.
        assertArrayEquals( new int[] { 0, 0, 1, 1}, new int[] { w[o+9], w[o+10], w[o+11], w[o+12]});
        o += 13;
        // 202: "tick 0" as a string record
        assertArrayEquals( new int[] { 0x08000000|202, 8, 0x7469636b, 0x20300000},
            new int[] { w[o+1], w[o+4], w[o+9], w[o+10]});
        o += 11;
        // 203: the Throwable's class name
        assertEquals( 0x08000000|203, w[o+1]);
        assertEquals( 32, w[o+4]);
    }

    @Test
    public void hashAndThreadSettingsAndTheSnapAtExit() throws Exception {
        // No snap path is passed to the demo, so exit.at can only come from the ATEVAL_SNAP
        // setting.
        c.run( "", "-DATEVAL_REG=false", "-DATEVAL_HASH=true", "-DATEVAL_THREAD=none",
               "-DATEVAL_SNAP=exit.at", Child.DEMO, "1");
        int[] w = words( "exit.at");
        // the record of 201, after that of 200, with the default program name "java"
        int o = 64 + 12;
        assertEquals( 201, w[o+1]);
        assertEquals( 0, w[o+5]);
        int hash = w[o+11];
        assertTrue( hash != 0 && hash != 1);
    }

    @Test
    public void jniRouteReachesTheAgent() throws Exception {
        // With ATEVAL_CHAN=jni the traces go to a native agent loaded from target, and the snap
        // path jni.txt receives one text line per trace.
        c.run( "", "-DATEVAL_CHAN=jni", Child.DEMO, "1", "jni.txt");
        assertEquals( c.out, 0, c.rc);
        String s = new String( Files.readAllBytes( c.file( "jni.txt").toPath()));
        assertTrue( s, s.matches( "prod=1 id=200 subtype=0 thread=-?\\d+ name=\\(null\\) I=0 J=\\d+\n"
            + "prod=1 id=201 .* D=0 L=1 Z=1\n"
            + "prod=1 id=202 .* text=tick 0\n"
            + "prod=1 id=203 .* text=java.lang.IllegalStateException\n"));
    }
}
