/*
 * Runs a UDP service that decodes each received datagram in one charset, upper-cases the text and
 * sends it back. A single packet object is reused for receiving and replying until the thread is
 * interrupted or I/O fails, and then the socket is closed.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.Charset;

public class UDPupperCaseServer {

    /**
     * A datagram longer than 8192 bytes is cut to this size on receive.
     */
    private static final int MAX_PACKET_SIZE = 8 * 1024;

    private final DatagramSocket ds;
    private final Charset charset;

    public UDPupperCaseServer(int port, String charsetName) throws SocketException {
        charset = Charset.forName(charsetName);
        ds = new DatagramSocket(port);
    }

    public void launch() throws IOException {
        byte[] receiveBuffer = new byte[MAX_PACKET_SIZE];

        DatagramPacket dp = new DatagramPacket(receiveBuffer, 0, MAX_PACKET_SIZE);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // every packet is handled as a single upper case request
                ds.receive(dp);

                // Only the bytes of the latest datagram are decoded, so stale bytes from earlier,
                // longer packets are ignored.
                String s = new String(receiveBuffer, 0, dp.getLength(), charset);
                byte[] sendBuffer = s.toUpperCase().getBytes(charset);

                // The address and port that receive stored in dp are kept, so the reply goes to
                // the sender.
                dp.setData(sendBuffer, 0, sendBuffer.length);
                ds.send(dp);

                // Without this, the next receive would write into the reply array.
                dp.setData(receiveBuffer, 0, MAX_PACKET_SIZE); // set length as well
            }
        } finally {
            ds.close();
        }
    }

    public static void usage() {
        System.out.println("java -jar UDPupperCaseServer.jar <listeningPort> [<encodingCharsetName>]");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            usage();
            System.exit(0);
        }

        int port = Integer.parseInt(args[0]);
        UDPupperCaseServer server = null;
        if (args.length > 1) {
            server = new UDPupperCaseServer(port, args[1]);
        } else {
            server = new UDPupperCaseServer(port, Charset.defaultCharset().name());
        }
        server.launch();
    }

}
