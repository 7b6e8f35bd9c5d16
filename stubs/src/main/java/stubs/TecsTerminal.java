/*
 * Stand-in for the TECS payment terminal, which can't be had here. It is not the terminal: it
 * answers each request of TecsClient on a TCP port, or over TLS when given a keystore, with a
 * message in the fixed layout that TecsResponse parses, computed from the request. It approves
 * every payment with the one card it was told of at its start, keeps a journal of the batch for
 * captures, cancels and the close batch, and prints each request it gets to its standard output.
 *
 * Run: java -cp stubs/target/classes stubs.TecsTerminal PORT [card=PAN_YYMM] [acquirer=ACQUIRER;BRAND]
 *      [tid=TID] [serial=SN] [keystore=FILE storepass=PASSWORD]
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Merges key=value options over defaults in start, binds a loopback server socket (TLS when a
 * keystore is given) and serves each connection on its own thread. Each request is read as a
 * four-digit ASCII length that counts itself, followed by the rest of the message. answer reads
 * fields at fixed offsets and, under the instance lock, updates the journal and the auth and STAN
 * counters. For type 0001 it first sends an interim READING CARD message and waits 300 ms before
 * the final answer. close only closes the server socket.
 */
public class TecsTerminal implements Closeable {
    private static final String VERSION = "1.0";

    private final ServerSocket server;
    private final Map<String, String> options;
    private final boolean tls;
    /** The batch: transaction id without leading zeros, to [kind, cents]; cancelled ones are removed. */
    private final Map<String, String[]> journal = new LinkedHashMap<>();
    private int authCodes;
    private int stans;

    private TecsTerminal(int port, Map<String, String> options) throws Exception {
        this.options = options;
        this.tls = options.containsKey("keystore");
        if (tls) {
            char[] password = options.getOrDefault("storepass", "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(options.get("keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } else {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        new Thread(this::acceptLoop).start();
    }

    /**
     * Starts the terminal on localhost.
     * @param port The port, or 0 for any free one.
     * @param options key=value: card, acquirer, tid, serial, keystore, storepass.
     */
    public static TecsTerminal start(int port, String... options) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("card", "4111111111111111_2812");
        map.put("acquirer", "STANDIN;VISA");
        map.put("serial", "STANDIN01");
        for (String option : options) {
            String[] pair = option.split("=", 2);
            map.put(pair[0], pair[1]);
        }
        return new TecsTerminal(port, map);
    }

    public static void main(String[] args) throws Exception {
        String[] options = new String[args.length - 1];
        System.arraycopy(args, 1, options, 0, options.length);
        TecsTerminal terminal = start(Integer.parseInt(args[0]), options);
        System.out.println("TECS terminal stand-in on localhost:" + terminal.getPort() + (terminal.tls ? " (TLS)" : ""));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException closed) {
            // the terminal was closed
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] prefix = new byte[4];
                in.readFully(prefix);
                byte[] rest = new byte[Integer.parseInt(new String(prefix, StandardCharsets.US_ASCII)) - 4];
                in.readFully(rest);
                String request = new String(prefix, StandardCharsets.US_ASCII) + new String(rest, StandardCharsets.ISO_8859_1);
                answer(socket, request, out);
            }
        } catch (IOException | RuntimeException ended) {
            // the client closed the connection or sent no request of the layout
        }
    }

    private void answer(Socket socket, String request, OutputStream out) throws IOException {
        String txId = request.substring(4, 24);
        String type = request.substring(24, 28);
        long cents = Long.parseLong(request.substring(88, 99));
        String original = strip(request.substring(44, 84).trim().replaceFirst("^TXID", ""));
        String origin = request.substring(457, 458);
        System.out.println("request " + type + " txid=" + txId + " cents=" + cents + " " + request.substring(99, 102)
                + " original=" + original + " origin=" + origin + " ecr=[" + request.substring(200, 450).trim() + "]");

        String answerType = "0002";
        String code = "0000";
        String text = "APPROVED";
        String card = "";
        String ecrData = "";
        String header = "";
        String footer = "";
        String bonus = "";
        synchronized (this) {
            switch (type) {
                case "0001": // purchase, and preauthorization with origin 3
                    String status = String.format("%-20s5747%s%9s0000READING CARD", txId, now(), "");
                    out.write((String.format("%04d", status.length() + 4) + status).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    pause();
                    journal.put(strip(txId), new String[]{"3".equals(origin) ? "preauth" : "purchase", String.valueOf(cents)});
                    card = options.get("card");
                    footer = "PIN";
                    break;
                case "0011": // refund
                    journal.put(strip(txId), new String[]{"refund", String.valueOf(cents)});
                    card = options.get("card");
                    footer = "SIGNATURE";
                    break;
                case "0013": // capture with origin 2, else cancellation
                    if (!journal.containsKey(original)) {
                        code = "0012";
                        text = "ORIGINAL TRANSACTION NOT FOUND";
                    } else {
                        if (!"2".equals(origin)) {
                            journal.remove(original);
                        }
                        card = options.get("card");
                    }
                    break;
                case "0034": // close batch: purchases, then refunds
                    long[] totals = new long[4];
                    for (String[] entry : journal.values()) {
                        int at = "purchase".equals(entry[0]) ? 0 : "refund".equals(entry[0]) ? 2 : -1;
                        if (at >= 0) {
                            totals[at]++;
                            totals[at + 1] += Long.parseLong(entry[1]);
                        }
                    }
                    ecrData = "EOD=TOTAL:" + totals[0] + ":" + totals[1] + ":" + totals[2] + ":" + totals[3];
                    journal.clear();
                    break;
                case "2668": // diagnosis, of the interface that the client reached
                    InetAddress local = socket.getLocalAddress();
                    NetworkInterface nic = NetworkInterface.getByInetAddress(local);
                    int prefixLength = 32;
                    for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                        if (address.getAddress().equals(local)) {
                            prefixLength = address.getNetworkPrefixLength();
                        }
                    }
                    long mask = 0xFFFFFFFFL << (32 - prefixLength);
                    byte[] mac = nic.getHardwareAddress();
                    ecrData = "TID=" + options.getOrDefault("tid", request.substring(102, 110)) + ";HOST=" + local.getHostName()
                            + ";MEDIA=" + (tls ? "TLS" : "TCP") + ";NAT=" + System.getProperty("java.version") + ";PKG=" + VERSION;
                    header = "IP=" + local.getHostAddress() + ";SM=" + (mask >> 24 & 255) + "." + (mask >> 16 & 255) + "."
                            + (mask >> 8 & 255) + "." + (mask & 255) + ";GW=0.0.0.0;MAC="
                            + (mac == null ? "00:00:00:00:00:00" : String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                                    mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
                    bonus = "SN=" + options.get("serial");
                    break;
                case "9043": // status
                case "2667": // connection status
                    answerType = type;
                    break;
                default: // system menu, restart
                    break;
            }
            String auth = card.isEmpty() ? "" : String.format("%06d", ++authCodes);
            String body = String.format("%-20s%-4s%s%-9s%-4s%-80s%-2s%-40s%-40s%-15s%-12s%-9s%-20s%06d%-6s%-3s%-250s%-135s"
                            + "%-100s%-100s%-100s%-20s", txId, answerType, now(), auth, code, text, "0001".equals(type) ? "L" : "",
                    card, card.isEmpty() ? "" : options.get("acquirer"), "", "", "", "", ++stans, "", "", ecrData, "", header,
                    footer, bonus, "");
            out.write((String.format("%04d", body.length() + 4) + body).getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static String strip(String id) {
        return id.replaceFirst("^0+(?!$)", "");
    }

    private static void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
