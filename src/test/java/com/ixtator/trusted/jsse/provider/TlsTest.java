/*
 * Tests GOST TLS between the DIGT socket factories on loopback. certificates creates a GOST 2001
 * CA with openssl, issues server and client certificates from it, and configures the server
 * through system properties under the prefix P. Each test sets further properties and clears them
 * in finally, because they are JVM-wide and would leak into later tests. server starts a thread
 * that echoes one line per connection, and talk sends a line and reads the reply, which drives the
 * handshake from the client side. The tests check cipher-suite choice, session data, layered
 * sockets, openssl as a client, client authentication and a missing revocation list.
 */
package com.ixtator.trusted.jsse.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtator.trusted.OpenSSL;
import com.ixtator.trusted.jce.provider.DIGTProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/** GOST TLS between the socket factories on loopback. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TlsTest
{
    /**
     * Shared by the class; certificates and keys are created once in certificates.
     */
    @TempDir
    static File dir;

    /**
     * Prefix of every system property that configures the socket factories.
     */
    static final String P = "com.ixtator.trusted.jsse.";

    @BeforeAll
    static void certificates() throws Exception
    {
        Security.addProvider(new DIGTProvider());
        // a GOST 2001 CA, signing with GOST R 34.11-94, issues both identities
        OpenSSL.run(dir, "req", "-x509", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", "ca.key",
            "-out", "ca.crt", "-subj", "/CN=ca", "-days", "30");
        for (String who : new String[]{ "server", "client" })
        {
            // Each identity is issued under ca.crt and ca.key rather than self-signed, so a server
            // that trusts the CA accepts the client certificate.
            OpenSSL.run(dir, "req", "-x509", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", who + ".key",
                "-out", who + ".crt", "-subj", "/CN=" + who, "-days", "30", "-CA", "ca.crt", "-CAkey", "ca.key");
        }
        // Only the server identity is set for the whole class; the client identity is set inside
        // serverNeedsClientCertificate.
        System.setProperty(P + "server.certFile", new File(dir, "server.crt").getPath());
        System.setProperty(P + "server.keyFile", new File(dir, "server.key").getPath());
    }

    @AfterAll
    static void clearProperties()
    {
        // Also clears properties that individual tests set, in case a test stopped before its
        // finally ran.
        for (String p : new String[]{ "server.certFile", "server.keyFile", "server.caCertFile", "certFile", "keyFile" })
        {
            System.clearProperty(P + p);
        }
    }

    /** An echo server: answers one line per connection; handshakes that fail are skipped. */
    static ServerSocket server(boolean needClientAuth) throws IOException
    {
        // Port 0 picks a free port; 5 is the backlog, and the socket listens on loopback only.
        ServerSocket ss = new DigtServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ((javax.net.ssl.SSLServerSocket)ss).setNeedClientAuth(needClientAuth);
        // Loops until the socket is closed; accept then throws, the exception is caught, and the
        // loop ends.
        Thread t = new Thread(() -> {
            while (!ss.isClosed())
            {
                // Each connection is closed after one reply.
                try (Socket s = ss.accept())
                {
                    // The first read drives the server-side handshake; a failed handshake throws
                    // IOException and is skipped.
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    OutputStream out = s.getOutputStream();
                    out.write(("echo: " + line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                catch (IOException e)
                {
                    // a refused handshake or the closed server socket
                }
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    static String talk(Socket s, String line) throws IOException
    {
        // The first write drives the client-side handshake.
        s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // A new reader for each call is enough because each connection carries only one reply.
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    @Test
    void clientsTalkToServer() throws Exception
    {
        // the client and the server each keep the cipher suites set for them
        System.setProperty(P + "cipherSuite", "GOST2001-GOST89-GOST89");
        System.setProperty(P + "server.cipherSuite", "GOST2012-GOST89-GOST89:GOST2001-GOST89-GOST89");
        try (ServerSocket ss = server(false))
        {
            int port = ss.getLocalPort();
            // SSLv3 must not be enabled on the server.
            assertFalse(Arrays.asList(((SSLServerSocket)ss).getEnabledProtocols()).contains("SSLv3"));
            // The same checks run for the factory itself and for a factory taken from a GostTLS
            // context.
            SocketFactory[] factories = { new DigtSocketFactory(), SSLContext.getInstance("GostTLS", "DIGT").getSocketFactory() };
            for (SocketFactory factory : factories)
            {
                SSLSocket s = (SSLSocket)factory.createSocket("127.0.0.1", port);
                assertArrayEquals(new String[]{ "GOST2001-GOST89-GOST89" }, s.getEnabledCipherSuites());
                assertFalse(Arrays.asList(s.getEnabledProtocols()).contains("SSLv3"));
                AtomicReference<SSLSession> told = new AtomicReference<>();
                // The listener records the session when the handshake completes; assertSame then
                // shows getSession returns that object.
                s.addHandshakeCompletedListener(e -> told.set(e.getSession()));
                assertEquals("echo: hello", talk(s, "hello"));
                SSLSession session = s.getSession();
                assertSame(session, told.get());
                // The peer principal is the subject of server.crt.
                assertEquals("CN=server", session.getPeerPrincipal().getName());
                assertEquals("127.0.0.1", session.getPeerHost());
                assertEquals(port, session.getPeerPort());
                assertTrue(session.getId().length > 0);
                // The session id must be listed by its own session context.
                assertTrue(Collections.list(session.getSessionContext().getIds()).stream()
                    .anyMatch(id -> java.util.Arrays.equals(id, session.getId())));
                // After invalidate, isValid must report false.
                session.invalidate();
                assertFalse(session.isValid());
                s.close();
            }

            // a TLS socket layered over a plain connection
            try (Socket layered = new DigtSocketFactory().createSocket(new Socket("127.0.0.1", port), "127.0.0.1", port, true))
            {
                assertEquals("echo: layered", talk(layered, "layered"));
            }

            // sockets made with a context keep their sessions in that context's client cache
            DigtSSLContext context = DigtSSLContext.getDefaultContext();
            // Both constructors take the context explicitly, and their sessions must come from its
            // client session context.
            try (SSLSocket direct = new DigtSSLSocket("127.0.0.1", port, context);
                SSLSocket layered = new DigtSSLSocket(new Socket("127.0.0.1", port), "127.0.0.1", port, true, context))
            {
                for (SSLSocket s : new SSLSocket[]{ direct, layered })
                {
                    assertEquals("echo: own context", talk(s, "own context"));
                    assertSame(context.engineGetClientSessionContext(), s.getSession().getSessionContext());
                }
            }

            // openssl's client talks to the same server
            File in = new File(dir, "line");
            java.nio.file.Files.writeString(in.toPath(), "from openssl\n");
            // openssl reads the line from the file and prints the reply; stderr is merged so a
            // failure shows in the assertion message.
            Process p = new ProcessBuilder("openssl", "s_client", "-engine", "gost", "-quiet", "-connect", "127.0.0.1:" + port)
                .redirectInput(in).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(out.contains("echo: from openssl"), out);

            // the server closes a connection whose handshake fails; a read that times out fails the test
            try (Socket plain = new Socket("127.0.0.1", port))
            {
                // If the server never closed the connection, the read would time out with an
                // exception that is not a SocketException and would fail the test.
                plain.setSoTimeout(10000);
                plain.getOutputStream().write("not TLS\n".getBytes(StandardCharsets.UTF_8));
                InputStream fromServer = plain.getInputStream();
                try
                {
                    // Reads until end of stream; a reset from the server ends it too.
                    while (fromServer.read() >= 0) {}
                }
                catch (SocketException reset)
                {
                    // closed by the server
                }
            }
        }
        finally
        {
            // Cleared here so later tests run with default cipher suites.
            System.clearProperty(P + "cipherSuite");
            System.clearProperty(P + "server.cipherSuite");
        }
    }

    @Test
    void serverNeedsClientCertificate() throws Exception
    {
        // The server checks client certificates against this CA.
        System.setProperty(P + "server.caCertFile", new File(dir, "ca.crt").getPath());
        try (ServerSocket ss = server(true))
        {
            Socket anonymous = new DigtSocketFactory().createSocket("127.0.0.1", ss.getLocalPort());
            // Without a client certificate the handshake fails, and talk throws IOException.
            assertThrows(IOException.class, () -> talk(anonymous, "no certificate"));
            // The session of a failed handshake reports no peer port.
            assertEquals(-1, ((SSLSocket)anonymous).getSession().getPeerPort());
            anonymous.close();

            // From here on, new client sockets present the CA-issued client certificate.
            System.setProperty(P + "certFile", new File(dir, "client.crt").getPath());
            System.setProperty(P + "keyFile", new File(dir, "client.key").getPath());
            try (Socket s = new DigtSocketFactory().createSocket("127.0.0.1", ss.getLocalPort()))
            {
                assertEquals("echo: with certificate", talk(s, "with certificate"));
            }
        }
        finally
        {
            System.clearProperty(P + "certFile");
            System.clearProperty(P + "keyFile");
            System.clearProperty(P + "server.caCertFile");
        }
    }

    @Test
    void serverFailsOnAMissingRevocationList() throws Exception
    {
        // Points to a file that does not exist, so the server's handshake fails.
        System.setProperty(P + "server.caRevocationFile", new File(dir, "missing.crl").getPath());
        try (ServerSocket ss = server(false); Socket s = new DigtSocketFactory().createSocket("127.0.0.1", ss.getLocalPort()))
        {
            // The client sees the server's failure as an IOException.
            assertThrows(IOException.class, () -> talk(s, "no revocation list"));
        }
        finally
        {
            System.clearProperty(P + "server.caRevocationFile");
        }
    }
}
