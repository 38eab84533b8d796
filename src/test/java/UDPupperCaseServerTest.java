/*
 * Tests a UDP server by running its main method on a daemon thread at a free port. A client socket
 * then sends datagrams and checks that each reply is the upper-cased text, decoded in the charset
 * the server was started with. start picks the port and builds the arguments. ask resends on
 * timeout, because the server thread may not have bound the port yet.
 */
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import org.junit.Test;

public class UDPupperCaseServerTest {

    @Test
    public void answersEachDatagramInUpperCaseInTheDefaultCharset() throws Exception {
        Charset charset = Charset.defaultCharset();
        try (DatagramSocket client = new DatagramSocket()) {
            int port = start();
            assertEquals("AB", ask(client, port, "ab", charset));
            assertEquals("HELLO WORLD", ask(client, port, "hello world", charset));
        }
    }

    @Test
    public void usesTheCharsetNamedAtStart() throws Exception {
        try (DatagramSocket client = new DatagramSocket()) {
            int port = start("UTF-16");
            // Accented letters check that the server decodes and encodes with the named charset,
            // not the default one.
            assertEquals("\u00C9T\u00C9", ask(client, port, "\u00E9t\u00E9", Charset.forName("UTF-16")));
        }
    }

    /** Starts the server through main, as java -jar does, on a free port. */
    private static int start(String... charsetName) throws Exception {
        int port;
        // Binding to port 0 lets the OS pick an unused port; closing the probe frees that port for
        // the server.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // With no charset name only the port is passed, so the first test expects the server to
        // fall back to the JVM default charset.
        String[] args = charsetName.length == 0
                ? new String[] {String.valueOf(port)}
                : new String[] {String.valueOf(port), charsetName[0]};
        Thread server = new Thread(() -> {
            try {
                UDPupperCaseServer.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, the thread running main does not stop the JVM from exiting after the tests.
        server.setDaemon(true);
        server.start();
        return port;
    }

    /** Sends the text, again while the server may still be starting, and returns the reply. */
    private static String ask(DatagramSocket client, int port, String text, Charset charset) throws Exception {
        // Each receive waits at most 500 ms, so ten tries give up after about five seconds without
        // a reply.
        client.setSoTimeout(500);
        byte[] request = text.getBytes(charset);
        byte[] replyBuffer = new byte[1024];
        DatagramPacket reply = new DatagramPacket(replyBuffer, replyBuffer.length);
        for (int tries = 1; ; tries++) {
            client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), port));
            try {
                client.receive(reply);
                // Only the received length is decoded, so unused bytes in the 1024-byte buffer are
                // ignored.
                return new String(replyBuffer, 0, reply.getLength(), charset);
            } catch (SocketTimeoutException e) {
                if (tries == 10) {
                    throw e;
                }
            }
        }
    }
}
