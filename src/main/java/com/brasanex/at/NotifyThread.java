/*
 * Runs a thread that receives events over TCP and hands each one to registered agents, replying to
 * every event with a RESPONSE that carries the same id. Outside manual mode it loops forever: it
 * first tries to connect as a client to the host and port, then tries to bind a server there, and
 * pauses 10 seconds when both fail. In server mode a peer that sends REGISTER has its socket
 * wrapped in a new agent, so later events fan out to it. register and the event loop share the
 * agents list and touch it only under its own lock.
 */
package com.brasanex.at;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

//
// Deliver events to BitmapCtl and ChannelCtl agents
//
public class NotifyThread extends Thread {

    /**
     * RESPONSE answers every event, REGISTER hands the socket to a new agent, and HALT ends the
     * session and carries a wait in seconds as parameter 0.
     */
    public static final int RESPONSE = 1;
    public static final int REGISTER = 2;
    public static final int HALT = 3;
    
    private InetAddress addr;
    private int port;
    private boolean manual;
    private Vector agents;

    public NotifyThread(InetAddress addr,
            int port,
            boolean manual) {

        agents = new Vector();

        this.addr = addr;
        this.port = port;
        this.manual = manual;

        // A daemon thread in automatic mode does not keep the JVM alive; a manual thread is not a
        // daemon.
        if (!manual) {
            setDaemon(true);
        }

        // The thread starts from the constructor, so every field must be set before this call.
        start();
    }

    public NotifyThread(InetAddress addr,
            int port) {

        this(addr, port, false);
    }

    public InetAddress getInetAddress() {
        return addr;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns false without adding anything when an agent equal to this one, by its equals, is
     * already held.
     */
    public boolean register(NotifyAgent agent) {
        synchronized (agents) {
            Enumeration e = agents.elements();
            while (e.hasMoreElements()) {
                NotifyAgent p = (NotifyAgent)e.nextElement();
                if (p.equals(agent)) {
                    return false;
                }
            }

            agents.addElement(agent);
            return true;
        }
    }

    /**
     * Reads events until HALT or REGISTER arrives or a read fails, and returns the last event
     * read; a read failure propagates as IOException.
     */
    private NotifyEvent handleEvents(Socket sock,
            int timeout) throws IOException {

        boolean halt = false;
        NotifyEvent ev = null;

        InputStream in = sock.getInputStream();
        OutputStream out = sock.getOutputStream();

        while (!halt && ((ev = new NotifyEvent(in, timeout)) != null)) {
            NotifyEvent response = new NotifyEvent(RESPONSE, ev.id);

            if (ev.type != REGISTER) {
                synchronized (agents) {
                    for (int i = 0; i < agents.size(); i++) {
                        NotifyAgent a = (NotifyAgent)agents.elementAt(i);

                        try {
                            a.handleEvent(ev, response);

                        } catch (IOException x) {
                            a.close();
                            // An agent whose handler throws is closed and dropped; decrementing i
                            // keeps the next agent from being skipped after the removal.
                            agents.removeElementAt(i--);
                        }
                    }
                }
            } else {
                // The socket now belongs to the new agent, so reading stops here and the caller
                // must not close it.
                NotifyAgent a = new NotifyAgent(sock);
                synchronized (agents) {
                    agents.addElement(a);
                    halt = true;
                }
            }

            // Sent for every event, including HALT and REGISTER, before the loop decides whether
            // to stop.
            response.marshal(out);

            if (ev.type == HALT) {
                halt = true;
            }
        }

        return ev;
    }

    /**
     * Returns false only when connecting or the REGISTER handshake fails; once a session runs it
     * returns true however it ends, so run reconnects.
     */
    private boolean runClient() {
        Socket sock = null;
        
        try {
            sock = new Socket(addr, port);

            NotifyEvent ev = new NotifyEvent(REGISTER);
            ev.marshal(sock.getOutputStream());

            InputStream in = sock.getInputStream();

            ev = new NotifyEvent(in);
            if (ev.type != RESPONSE) {
                throw new IOException(
                        "Invalid REGISTER response from server");
            }
        } catch (IOException e) {
            if (sock != null) {
                try {
                    sock.close();

                } catch (IOException x) {
                    // continue
                }
            }
            return false;
        }

        try {
            // With timeout 0 the client blocks indefinitely for the next event.
            NotifyEvent ev = handleEvents(sock, 0);
            sock.close();
            if ((ev != null) && (ev.type == HALT)) {
                // After HALT, parameter 0 is the wait in seconds before run tries again; a missing
                // or non-int parameter throws into the catch below.
                int waitTime = ev.getInt(0);
                try {
                    if (waitTime > 0) {
                        Thread.sleep(waitTime * 1000);
                    }
                } catch (InterruptedException x) {
                    // continue
                }
            }
        } catch (IOException e) {
            try {
                sock.close();

            } catch (IOException x) {
                // continue
            }
        }

        return true;
    }

    /**
     * Returns false only when the port cannot be bound; an accept failure also ends the loop but
     * returns true.
     */
    private boolean runServer() {
        ServerSocket server;
        
        try {
            server = new ServerSocket(port, 50, addr);

        } catch (IOException e) {
            return false;
        }

        try {
            NotifyEvent ev;
            do {
                ev = null;
                Socket sock = server.accept();

                try {
                    // A 5 second timeout on each read drops a silent peer; on failure ev stays
                    // null and the socket is closed below.
                    ev = handleEvents(sock, 5);

                } catch (IOException e) {
                    // continue
                }

                if ((ev == null) || (ev.type != REGISTER)) {
                    try {
                        sock.close();

                    } catch (IOException e) {
                        // continue
                    }
                }
            } while ((ev == null) || (ev.type != HALT));

            int waitTime = ev.getInt(0);

            server.close();

            try {
                if (waitTime > 0) {
                    Thread.sleep(waitTime * 1000);
                }
            } catch (InterruptedException x) {
                // continue
            }
        } catch (IOException e) {
            try {
                server.close();

            } catch (IOException x) {
                // continue
            }
        }

        return true;
    }

    /**
     * Manual mode runs one server session and returns. Otherwise a failed client attempt tries the
     * server, and if binding also fails the client is tried once more before a 10 second sleep.
     */
    public void run() {
        if (manual) {
            runServer();
            return;
        }

        while (true) {
            if (!runClient() && !runServer()) {
                if (!runClient()) {
                    try {
                        Thread.sleep(10000);

                    } catch (InterruptedException x) {
                        // continue
                    }
                }
            }
        }
    }
}
