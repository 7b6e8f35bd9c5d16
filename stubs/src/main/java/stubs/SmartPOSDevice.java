/*
 * Stand-in for the smartPOS device (its card reader and receipt printer), which can't be had here.
 * It is not the device: it answers the controller's commands on localhost port 9991 in the framed
 * form of at.elteren.ControlParser.Command (2-byte type, 4-byte body length, then each parameter
 * as a 4-byte length and its bytes), presents the one card it was told of at its start, and prints
 * the receipt to its standard output.
 *
 * Run: java -cp stubs/target/classes stubs.SmartPOSDevice [cardType uidHex]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartPOSDevice implements Closeable {
    public static final int PORT = 9991;
    private static final byte OK = 0x00;
    private static final byte NOT_OPEN = 0x01;

    private final ServerSocket server;
    private final Thread acceptThread;
    private final byte cardType;
    private final byte[] uid;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private volatile boolean rfOpen;
    private volatile boolean printerOpen;

    private SmartPOSDevice(byte cardType, byte[] uid) throws IOException {
        this.cardType = cardType;
        this.uid = uid;
        server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(this::acceptLoop);
        acceptThread.start();
    }

    /**
     * Starts the device on localhost port 9991.
     * @param cardType The type of the card presented to the reader.
     * @param uid The UID of that card, or null to present no card.
     */
    public static SmartPOSDevice start(byte cardType, byte[] uid) throws IOException {
        return new SmartPOSDevice(cardType, uid);
    }

    public static void main(String[] args) throws IOException {
        byte[] uid = args.length > 1 ? hexToBytes(args[1]) : null;
        start(args.length > 1 ? Byte.parseByte(args[0]) : 0, uid);
        System.out.println("smartPOS stand-in on localhost:" + PORT
                + (uid == null ? ", no card presented" : ", presenting card type " + args[0] + " UID " + args[1]));
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                connections.add(socket);
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException closed) {
            // the device was closed
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                short type = in.readShort();
                int bodyLength = in.readInt();
                List<byte[]> params = new ArrayList<>();
                for (int read = 0; read < bodyLength; ) {
                    byte[] param = new byte[in.readInt()];
                    in.readFully(param);
                    params.add(param);
                    read += 4 + param.length;
                }
                handle(type, params, out);
            }
        } catch (IOException ended) {
            // the controller closed the connection
        } finally {
            connections.remove(socket);
        }
    }

    private void handle(short type, List<byte[]> params, DataOutputStream out) throws IOException {
        switch (type) {
            case 1:
                rfOpen = true;
                if (uid != null) {
                    answer(out, type, new byte[]{OK}, new byte[]{cardType}, uid);
                }
                break;
            case 6:
                answer(out, type, new byte[]{rfOpen ? OK : NOT_OPEN});
                rfOpen = false;
                break;
            case 17:
                printerOpen = true;
                answer(out, type, new byte[]{OK});
                break;
            case 18:
                printerOpen = false;
                answer(out, type, new byte[]{OK});
                break;
            case 19:
                answer(out, type, new byte[]{printerOpen ? OK : NOT_OPEN});
                break;
            case 20:
                if (printerOpen) {
                    System.out.println(new String(params.get(1), StandardCharsets.UTF_8));
                }
                answer(out, type, new byte[]{printerOpen ? OK : NOT_OPEN});
                break;
            case 21:
                if (printerOpen) {
                    for (int i = 0; i < (params.get(0)[0] & 0xFF); i++) {
                        System.out.println();
                    }
                }
                answer(out, type, new byte[]{printerOpen ? OK : NOT_OPEN});
                break;
            default:
                break;
        }
    }

    private static void answer(DataOutputStream out, short request, byte[]... params) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(body);
        for (byte[] param : params) {
            bodyOut.writeInt(param.length);
            bodyOut.write(param);
        }
        out.writeShort(0x0100 + request);
        out.writeInt(body.size());
        body.writeTo(out);
        out.flush();
    }

    /**
     * Stops listening, waits until port 9991 is free, and closes every open connection.
     */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket socket : connections) {
            socket.close();
        }
    }
}
