package at.elteren.smartpos;

import java.io.IOException;

public interface iConnection {
    /**
     * Connect to the server on the set port and hostname
     * @throws IOException If the connection is unable to open (Unknown Host / No Connection to server.
     */
    void connect() throws IOException;


    /**
     * Close the connection to the server
     * @throws IOException If the connection is unable to close socket.
     */
    void disconnect() throws IOException;

    /**
     * Writes the given bytes to the server.
     * @param data The bytes to send to the server.
     * @return True on success, false on error.
     */
    boolean write(byte[] data);

    /**
     * Reads Data from the server and writes it into the given buffer.
     * @param buffer A buffer, to which the data from the server will be written.
     * @return The number of read-bytes (returns -1, if EOS is reached)
     * @throws IOException If the connection receives an error while reading.
     */
    int read(byte[] buffer) throws IOException;

    /**
     * In TCP the timeout is in milliseconds and 0 makes reads wait indefinitely, as with
     * Socket.setSoTimeout. setPort takes an int, while TCP stores it as text.
     */
    void setSoTimeout(int timeout);
    void setHostname(String hostname);
    String getHostname();
    void setPort(int port);
    int getPort();
}
