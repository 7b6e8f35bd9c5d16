package at.elteren.smartpos.connector;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * The callback of Postman.connect(ConnectionListener), called on the connecting thread.
 */
public interface ConnectionListener {
    /**
     * The connection is open.
     */
    void onConnected();

    /**
     * The hostname could not be resolved.
     * @param e The exception of the lookup.
     */
    void onUnknownHost(UnknownHostException e);

    /**
     * The socket could not be opened.
     * @param e The exception of the socket.
     */
    void onSocketFail(IOException e);
}
