package at.elteren.smartpos.connector;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.data.RFReturnCode;

/**
 * The callback of Postman.startListening, called on the listening thread.
 */
public interface ControlListener {
    /**
     * A command has been read.
     * @param command The command.
     */
    void onReceivedCommand(Command command);

    /**
     * No command arrived within the timeout. Listening has ended.
     */
    void onTimeout();

    /**
     * Reading failed. Listening has ended.
     * @param returnCode The error.
     */
    void onError(RFReturnCode returnCode);
}
