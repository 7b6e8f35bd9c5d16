package at.elteren.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ControlListener;
import at.elteren.smartpos.data.RFReturnCode;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Carries Commands over an iConnection: sends them, reads them, and listens for them on a
 * background thread.
 */
public class Postman {
    //region Properties
    private final iConnection connection;
    /**
     * This is volatile because connect, disconnect and the listening thread write and read it from
     * different threads.
     */
    private volatile boolean connected = false;
    //endregion

    public Postman(iConnection connection) {
        this.connection = connection;
    }

    public void setHostname(String hostname) {
        connection.setHostname(hostname);
    }

    public String getHostname() {
        return connection.getHostname();
    }

    public void setPort(String port) {
        // A port that is not a decimal number throws NumberFormatException here.
        connection.setPort(Integer.parseInt(port));
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Connects synchronously. A failure leaves the postman unconnected and is not thrown.
     */
    public void connect() {
        try {
            connection.connect();
            // This is set only after connect returned. A failed attempt leaves it false, so a
            // later call tries again.
            connected = true;
        } catch (IOException e) {
            connected = false;
        }
    }

    /**
     * Connects on a background thread and reports the outcome to the listener.
     * @param listener Called back with onConnected, onUnknownHost or onSocketFail.
     */
    public void connect(final ConnectionListener listener) {
        new Thread(() -> {
            try {
                connection.connect();
                // This is set before onConnected, so readCommand and startListening called from
                // the callback see the postman as connected.
                connected = true;
            } catch (UnknownHostException e) {
                listener.onUnknownHost(e);
                return;
            } catch (IOException e) {
                listener.onSocketFail(e);
                return;
            }
            // onConnected runs outside the try, so anything it throws is never reported as a
            // socket failure.
            listener.onConnected();
        }).start();
    }

    /**
     * Sends the bytes. A failure is not thrown.
     */
    public void sendData(byte[] data) {
        connection.write(data);
    }

    /**
     * Reads exactly one command.
     * @return The command read.
     * @throws IOException If not connected, if the stream fails or ends, or if the frame is malformed.
     */
    public Command readCommand() throws IOException {
        if (!connected) {
            throw new IOException("Not connected");
        }
        byte[] header = readBytes(Command.HEADER_LENGTH);
        // This is an absolute read of the body length after the 2-byte type, e.g. header 00 01 00
        // 00 00 0D asks for 13 more bytes.
        byte[] body = readBytes(ByteBuffer.wrap(header).getInt(2));
        // fromByteArray expects header and body together, so the frame is rebuilt from both parts.
        byte[] frame = ByteBuffer.allocate(header.length + body.length).put(header).put(body).array();
        try {
            return Command.fromByteArray(frame);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private byte[] readBytes(int count) throws IOException {
        byte[] data = new byte[count];
        int done = 0;
        while (done < count) {
            // Only the missing bytes are requested, so a read never takes bytes of the next frame.
            // A short read just loops again.
            byte[] chunk = new byte[count - done];
            int read = connection.read(chunk);
            // A negative count is taken as the end of the stream.
            if (read < 0) {
                throw new EOFException("The connection was closed");
            }
            System.arraycopy(chunk, 0, data, done, read);
            done += read;
        }
        return data;
    }

    /**
     * Reads commands on a background thread until the timeout passes, the connection fails, or
     * disconnect() is called; after disconnect() the thread ends without calling the listener.
     * @param timeout The socket timeout in milliseconds for each read.
     * @param listener Called with each command read, onTimeout or onError.
     */
    public void startListening(final int timeout, final ControlListener listener) {
        new Thread(() -> {
            try {
                // The timeout applies to each read, so any gap longer than it between commands
                // ends listening.
                connection.setSoTimeout(timeout);
                while (connected) {
                    listener.onReceivedCommand(readCommand());
                }
            } catch (SocketTimeoutException e) {
                // After disconnect() the pending read fails, and this check keeps the listener
                // silent in that case.
                if (connected) {
                    listener.onTimeout();
                }
            } catch (IOException e) {
                if (connected) {
                    listener.onError(RFReturnCode.CONNECTION_FAILED);
                }
            }
        }).start();
    }

    /**
     * Closes the connection. A failure is not thrown.
     */
    public void disconnect() {
        // This is cleared before closing, so the listening thread sees false when its read fails.
        connected = false;
        try {
            connection.disconnect();
        } catch (IOException ignored) {
            // the connection is given up either way
        }
    }
}
