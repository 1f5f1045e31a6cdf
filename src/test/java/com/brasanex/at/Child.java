package com.brasanex.at;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Starts RTC, Atctl and the example traced program in child JVMs, as a user does, in a folder of
 * the test's own, on a free port; stops them after the test.
 */
class Child extends ExternalResource
{
    static final String DEMO = new File( "example/TraceDemo.java").getAbsolutePath();

    File dir;
    int port;
    private List<Process> started = new ArrayList<Process>();
    int rc;
    String out;

    protected void before() throws IOException {
        dir = Files.createTempDirectory( "at").toFile();
        ServerSocket s = new ServerSocket( 0);
        port = s.getLocalPort();
        s.close();
    }

    private ProcessBuilder builder( String... args) {
        List<String> cmd = new ArrayList<String>();
        cmd.add( System.getProperty( "java.home") + "/bin/java");
        cmd.add( "-Djava.library.path=" + new File( "target").getAbsolutePath());
        cmd.add( "-DATSERV_PORT=" + port);
        cmd.add( "-cp");
        cmd.add( System.getProperty( "java.class.path"));
        cmd.addAll( Arrays.asList( args));
        return new ProcessBuilder( cmd).directory( dir).redirectErrorStream( true);
    }

    /** Starts a program that runs on beside the test, until stop. */
    Process start( String... args) throws IOException {
        Process p = builder( args).redirectOutput( ProcessBuilder.Redirect.DISCARD).start();
        started.add( p);
        return p;
    }

    /** Runs a program to its end with input on its standard input; sets rc and out. */
    String run( String input, String... args) throws Exception {
        Process p = builder( args).start();
        OutputStream in = p.getOutputStream();
        in.write( input.getBytes());
        in.close();
        out = new String( p.getInputStream().readAllBytes());
        rc = p.waitFor();
        return out;
    }

    /** Runs Atctl on this child's port. */
    String atctl( String... args) throws Exception {
        List<String> a = new ArrayList<String>( Arrays.asList( "com.brasanex.at.Atctl", "-p", "" + port));
        a.addAll( Arrays.asList( args));
        return run( "", a.toArray( new String[0]));
    }

    /** Runs Atctl until its output holds want, as once the traced programs have registered. */
    void await( String want, String... args) throws Exception {
        Thread.sleep( 1500);
        for ( int i=0; i<6 && !atctl( args).contains( want); i++) {
            Thread.sleep( 500);
        }
    }

    File file( String name) {
        return new File( dir, name);
    }

    protected void after() {
        for ( Process p : started) {
            p.destroy();
        }
    }
}
