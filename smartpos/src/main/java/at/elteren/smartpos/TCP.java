/*
 * Wraps one blocking TCP socket behind iConnection. setHostname and setPort only record the
 * target, which defaults to "localhost" and port "9990". connect opens the socket and keeps its
 * output and input streams, which write and read then use. read and setSoTimeout use the socket
 * and input without a null check, so both need a prior connect. The fields are volatile, so a
 * stream set in one thread is seen by another.
 */
package at.elteren.smartpos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TCP implements iConnection {
    //region Properties
    private volatile Socket socket;
    /**
     * Null until connect runs, which lets write return false instead of throwing.
     */
    private volatile OutputStream output;
    private volatile InputStream input;
    private String hostname = "localhost";
    private String port = "9990";
    //endregion

    @Override
    public void connect() throws IOException {
        InetAddress serverAddr = InetAddress.getByName(hostname);
        // The port is stored as text, but setPort only ever stores String.valueOf of an int, so
        // parseInt gets digits unless the default is used.
        socket = new Socket(serverAddr, Integer.parseInt(port));
        socket.setKeepAlive(true);
        socket.setReuseAddress(true);
        output = socket.getOutputStream();
        input = socket.getInputStream();
    }

    @Override
    public void disconnect() throws IOException {
        if(socket!=null){
            socket.close();
        }
        if(output!=null){
            output.close();
        }
        if(input!=null){
            input.close();
        }
    }

    @Override
    public boolean write(byte[] message) {
        if(output!=null) {
            try {
                output.write(message);
                output.flush();
                return true;
            } catch (IOException io) {
                // Write failures come back as false, not as an exception, because the interface
                // method declares none.
                return false;
            }
        }
        return false;
    }

    @Override
    public int read(byte[] response) throws IOException {
        // Blocks until bytes arrive, returns -1 at end of stream, and throws
        // SocketTimeoutException once a timeout set by setSoTimeout runs out.
        return input.read(response);
    }

    @Override
    public void setSoTimeout(int timeout){
        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            // Wrapped as unchecked because the interface method declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public void setPort(int port){
        this.port = String.valueOf(port);
    }

    @Override
    public int getPort() {
        return Integer.parseInt(port);
    }
}
