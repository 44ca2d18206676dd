/*
 * Tests that serve audio over RMI inside one JVM. serve keeps the server for the @After cleanup
 * and records client adds and removes as strings. One test has an AudioServerSink stream a file to
 * an AudioClientSource. Another has an AudioClientSink stream into an AudioServerSource. A third
 * checks that a server bound to another address refuses the client in both directions. Every test
 * uses the one port from port(), so each server must be closed and unexported before the next one
 * starts.
 */
package com.cloudgarden.audio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Serving audio over RMI on this machine, server and client in two threads of one JVM. */
public class AudioServerTest {

    static int port;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    final byte[] pcm = Pcm.tone(16000, 2, 440, 0.5);
    final Vector<String> clientEvents = new Vector<String>();
    AudioServer server;

    /**
     * Finds a free port once, by binding to port 0 and closing again, then returns that same port
     * on every later call. synchronized makes concurrent first calls agree on one port.
     */
    static synchronized int port() throws IOException {
        if (port == 0) {
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
        }
        return port;
    }

    /**
     * Byte transfers are ignored, and only adds and removes are logged, in arrival order.
     */
    void serve(AudioServer s) {
        server = s;
        s.addClientListener(new ClientListener() {
            public void clientAdded(ClientEvent e) {
                clientEvents.add("added " + e.getClientAddress());
            }
            public void clientRemoved(ClientEvent e) {
                clientEvents.add("removed " + e.getClientAddress());
            }
            public void bytesTransferred(ClientEvent e) {
            }
        });
    }

    @After
    public void closeServer() throws Exception {
        // clientListeners is static on AudioServer. If it were not cleared, this test's listener
        // would go on logging events in later tests.
        AudioServer.clientListeners.clear();
        server.closeServer();
        // true unexports even with calls in progress, freeing the port for the next test's server.
        UnicastRemoteObject.unexportObject(server, true);
    }

    AudioFileSource source() throws Exception {
        return new AudioFileSource(Pcm.wav(dir.newFile(), pcm, Pcm.MONO16K));
    }

    @Test(timeout = 30000)
    public void serverSendsToClient() throws Exception {
        AudioServerSink out = new AudioServerSink("audioOut", InetAddress.getByName("127.0.0.1"), port());
        serve(out);
        AudioFileSource src = source();
        out.setAudioFormat(src.getAudioFormat());
        out.setContentType("raw");
        out.setSource(src);
        // The source starts before any client connects.
        src.startSending();

        // Finds the server by the name it was given, through localhost.
        AudioClientSource client = new AudioClientSource("audioOut", "localhost", port());
        File got = dir.newFile("got.wav");
        AudioFileSink sink = new AudioFileSink(got, client, AudioFileFormat.Type.WAVE);
        client.startSending();
        sink.drain();
        client.closeConnection();
        assertArrayEquals(pcm, Pcm.read(got));
        // Exactly one add and one remove, in that order, both from 127.0.0.1.
        assertEquals("[added 127.0.0.1, removed 127.0.0.1]", clientEvents.toString());
    }

    @Test(timeout = 30000)
    public void clientSendsToServer() throws Exception {
        AudioServerSource in = new AudioServerSource("audioIn", null, port());
        serve(in);
        // The format can still be set, since no sink is attached yet.
        assertTrue("no sink yet", in.canSetAudioFormat());
        File got = dir.newFile("got.wav");
        AudioFileSink sink = new AudioFileSink(got, Pcm.MONO16K, AudioFileFormat.Type.WAVE);
        in.setSink(sink);
        in.startSending();

        AudioClientSink client = new AudioClientSink("audioIn", "localhost", port());
        client.setAudioFormat(Pcm.MONO16K);
        client.setContentType("raw");
        AudioFileSource src = source();
        src.setSink(client);
        src.startSending();
        sink.drain();
        client.closeConnection();
        assertArrayEquals(pcm, Pcm.read(got));
        // The server now holds the format the client set, which it did not have before.
        assertEquals(Pcm.MONO16K.toString(), in.getAudioFormat().toString());
        assertEquals("[added 127.0.0.1, removed 127.0.0.1]", clientEvents.toString());
        in.setSink(null);
        assertNull(in.getSink());
    }

    /** A server that allows another address refuses this one: the client hears of it. */
    @Test(timeout = 30000)
    public void refusedClientIsReported() throws Exception {
        // A loopback address other than the client's 127.0.0.1.
        InetAddress other = InetAddress.getByName("127.0.0.2");
        AudioServerSource in = new AudioServerSource("audioIn", other, port());
        serve(in);
        in.setSink(new AudioFileSink(dir.newFile(), Pcm.MONO16K, AudioFileFormat.Type.WAVE));
        in.startSending();
        AudioClientSink client = new AudioClientSink("audioIn", "localhost", port());
        AudioFileSource src = source();
        src.setSink(client);
        src.startSending();
        try {
            // The refusal comes out at drain, as an IOException.
            client.drain();
            fail("refused client sent silently");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid client IP address"));
        }
        // Frees the port for a second server on it. @After closes that second server.
        closeServer();

        AudioServerSink out = new AudioServerSink("audioOut", other, port());
        serve(out);
        AudioClientSource reader = new AudioClientSource("audioOut", "localhost", port());
        final boolean[] closed = new boolean[1];
        reader.addServerListener(new ServerListener() {
            public void serverClosed() {
                closed[0] = true;
            }
        });
        // The refused reader gets end of stream (-1) right away, and its server listener has been
        // told.
        assertEquals(-1, reader.read(new byte[100], 0, 100));
        assertTrue("server listener told", closed[0]);
        out.drain();
        assertTrue("no source yet", out.canSetAudioFormat());
        // No events at all, because the refused clients were never added or removed.
        assertTrue(clientEvents.isEmpty());
    }
}
