package at.elteren.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ControlListener;
import at.elteren.smartpos.data.PrinterReturnCode;
import at.elteren.smartpos.data.RFReturnCode;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Holds two connections to the same host on port 9991. postman carries the card-reader (RF)
 * commands and the RF listener, and postmanPrint carries the printer commands. Printer calls never
 * touch postman, so they do not read from the stream the RF listener uses.
 */
public class SmartPOSController implements Serializable {
    //region Properties
    private final Postman postman;
    private final Postman postmanPrint;
    //endregion

    //region Constructors
    /**
     * Initializes the Controller.
     * Uses "localhost" as Hostname.
     */
    public SmartPOSController(){
        this.postman = new Postman(new TCP());
        postman.setHostname("localhost");
        postman.setPort("9991");

        postmanPrint = new Postman(new TCP());
        postmanPrint.setHostname("localhost");
        postmanPrint.setPort("9991");
    }

    /**
     * Initializes the Controller.
     * @param hostname The Hostname of the TCP connection to the server
     */
    public SmartPOSController(String hostname) {
        this.postman = new Postman(new TCP());
        postman.setHostname(hostname);
        postman.setPort("9991");

        postmanPrint = new Postman(new TCP());
        postmanPrint.setHostname(hostname);
        postmanPrint.setPort("9991");
    }
    //endregion

    /**
     * Set the Controller in the "Listen" mode and tries to Activate a Card Controller.
     * @param timeout Timeout after which the Controller should time out.
     * @param cardTypes The type of card to listen for (see Constants).
     * @param listener A Class implementing a Callback Interface (null not allowed).
     */
    public void RFOpen(final int timeout, final byte cardTypes,final OpenListener listener){
        // If postman is already connected, the call does nothing and the listener is never called
        // back. A second open while listening therefore gets no answer.
        if(!postman.isConnected()){
           postman.connect(new ConnectionListener() {
               @Override
               public void onConnected() {
                   // connect the Client
                   final Command openCommand = new Command((short) 1);
                   // The timeout goes out as a 4-byte big-endian int, which is ByteBuffer's
                   // default order, so 5000 becomes 00 00 13 88. The card types follow as a
                   // separate one-byte parameter.
                   ByteBuffer temp = ByteBuffer.allocate(4); //int = 4 bytes
                   temp.putInt(timeout);
                   openCommand.addParam(temp.array());
                   openCommand.addParam(new byte[]{cardTypes});
                   postman.sendData(openCommand.toByteArray());

                    // start listening for Messages
                    postman.startListening(timeout, new ControlListener() {
                        @Override
                        public void onReceivedCommand(Command command) {
                            // A response type is 0x0100 plus the request code, so 0x0101 answers
                            // the open command (code 1). All other message types are ignored here.
                            if(command.messageType==0x0101) {
                                // Parameter 0 holds the return code, and 0x00 means a card was
                                // found. The card type and UID are read only when parameters 1 and
                                // 2 are both present.
                                if(command.getParam(0)!=null && command.getParam(0)[0]==0x00&&command.getParam(1)!=null&&command.getParam(2) != null) {
                                    byte cardType = command.getParam(1)[0];
                                    byte[] UID = command.getParam(2);

                                    // The CardControl shares postman, so transmissions to the card
                                    // use the same connection that is listening.
                                    CardControl cardControl = new CardControl(postman);
                                    listener.onDetected(cardControl, cardType, UID);
                                } else if(command.getParam(0)!=null){
                                    listener.onError(RFReturnCode.getEnum(command.getParam(0)[0]));
                                }
                            }
                        }

                        @Override
                        public void onTimeout() {
                            // failed
                            listener.onError(RFReturnCode.TIMEOUT);
                        }

                        @Override
                        public void onError(RFReturnCode returnCode) {
                            // failed
                            listener.onError(returnCode);
                        }
                    });
               }

               @Override
               public void onUnknownHost(UnknownHostException e) {
                   // Both an unknown host and a socket failure reach the caller as
                   // CONNECTION_FAILED, and the exception itself is not passed on.
                   listener.onError(RFReturnCode.CONNECTION_FAILED);
               }

               @Override
               public void onSocketFail(IOException e) {
                   listener.onError(RFReturnCode.CONNECTION_FAILED);
               }
           });
        }
    }

    /**
     * Check if the Controller is currently listening for cards.
     * @return True if connected. False if not.
     */
    public boolean RFIsConnected(){
        // This reports only whether the RF connection is open, not whether a card has been
        // detected.
        return postman.isConnected();
    }

    /**
     * Exits the "Listen" mode on the Host Controller.
     * @return SUCCESS If Controller exits without an error.
     * INTERNAL_ERROR If the Controller was unable to exit
     */
    public RFReturnCode RFClose(){
        // create and open control TCP connection that will be closed immediately after the command.
        Postman closePostman = new Postman(new TCP());
        // The close command goes to the controller's host on port 9991 over its own connection.
        closePostman.setHostname(postman.getHostname());
        closePostman.setPort("9991");
        closePostman.connect();

        Command request = new Command((short) 6);
        closePostman.sendData(request.toByteArray());
        try {
            Command response = closePostman.readCommand();
            // 0x0106 answers close command 6. Only a 0x00 return code disconnects postman. Any
            // other outcome leaves the RF connection open and returns INTERNAL_ERROR.
            if(response!=null && response.messageType==0x0106){
                if(response.getParam(0)!=null){
                    if(response.getParam(0)[0]==0x00){
                        postman.disconnect();
                        return RFReturnCode.SUCCESS;
                    }
                }
            }
        } catch (IOException io){
            return RFReturnCode.INTERNAL_ERROR;
        } finally {
            closePostman.disconnect();
        }
        return RFReturnCode.INTERNAL_ERROR;
    }

    /**
     * Open a printer device.
     * @return A number signaling success (0) or failure (all other numbers)
     */
    public int PrinterOpen(){
        // Each printer call connects first if needed, so the printer methods do not depend on
        // PrinterOpen having run.
        if(!postmanPrint.isConnected()){
            postmanPrint.connect();
        }
        try {
            Command openCommand = new Command((short) 17);
            postmanPrint.sendData(openCommand.toByteArray());
            Command response = postmanPrint.readCommand();
            // 17 is 0x11, so the matching response type is 0x0111.
            if(response!=null&&response.messageType==0x0111){
                if(response.getParam(0)!=null){
                    // The byte is widened to int with sign extension, so return codes from 0x80 to
                    // 0xFF come back negative; 0x80 becomes -128.
                    return response.getParam(0)[0];
                }
            }
            return PrinterReturnCode.FAILED.value;
        } catch (Exception e){
            return PrinterReturnCode.FAILED.value;
        }
    }

    /**
     * Close the printer device.
     * @return A number signaling success (0) or failure (all other numbers)
     */
    public int PrinterClose(){
        if(!postmanPrint.isConnected()){
            postmanPrint.connect();
        }
        Command closeCommand = new Command((short) 18);
        postmanPrint.sendData(closeCommand.toByteArray());
        try {
            Command response = postmanPrint.readCommand();
            //Close connection
            postmanPrint.disconnect();
            if(response!=null&&response.messageType==0x0112){
                if(response.getParam(0)!=null){
                    return response.getParam(0)[0];
                }
            }
            return PrinterReturnCode.FAILED.value;
        } catch (Exception e){
            return PrinterReturnCode.FAILED.value;
        }
    }

    /**
     * Feed the Printer by a given number of lines.
     * @param lineCount number of lines to feed the printer by
     * @return A number signaling success (0) or failure (all other numbers)
     */
    public int PrinterFeedLine(int lineCount){
        if(!postmanPrint.isConnected()){
            postmanPrint.connect();
        }
        Command command = new Command((short) 21);
        // Only the low 8 bits of lineCount are sent, so 300 arrives as 44, and values from 128 to
        // 255 are negative as a signed byte.
        command.addParam(new byte[]{(byte) lineCount});
        try {
            postmanPrint.sendData(command.toByteArray());
            Command response = postmanPrint.readCommand();
            if(response!=null && response.messageType==0x0115){
                if (response.getParam(0) != null) {
                    return response.getParam(0)[0];
                }
            }
            return PrinterReturnCode.FAILED.value;
        } catch (Exception e){
            return PrinterReturnCode.FAILED.value;
        }
    }

    /**
     * Interprets and Prints the given Data.
     * @param dataToPrint A string containing the Data, that is intended for printing.
     * @param dataType Type of the given data
     * @return A number signaling success (0) or failure (all other numbers)
     */
    public int PrinterPrint(String dataToPrint, int dataType){
        if(!postmanPrint.isConnected()){
            postmanPrint.connect();
        }
        Command command = new Command((short) 20);
        // dataType is cut to one byte. The text is encoded with the platform default charset, and
        // a null dataToPrint throws NullPointerException before anything is sent.
        command.addParam(new byte[]{(byte) dataType});
        command.addParam(dataToPrint.getBytes());
        try {
            postmanPrint.sendData(command.toByteArray());
            Command response = postmanPrint.readCommand();
            if(response!=null&&response.messageType==0x0114){
                if(response.getParam(0)!=null){
                    return response.getParam(0)[0];
                }
            }
            return PrinterReturnCode.FAILED.value;
        } catch (Exception e){
            return PrinterReturnCode.FAILED.value;
        }
    }

    /**
     * Get the Status of a printer
     * @return A number signaling success (0) or failure (all other numbers)
     */
    public int PrinterGetStatus(){
        if(!postmanPrint.isConnected()){
            postmanPrint.connect();
        }
        Command command = new Command((short) 19);
        try {
            postmanPrint.sendData(command.toByteArray());
            Command response = postmanPrint.readCommand();
            if(response!=null&&response.messageType==0x0113){
                if(response.getParam(0)!=null){
                    return response.getParam(0)[0];
                }
            }
            return PrinterReturnCode.FAILED.value;
        } catch (Exception e){
            return PrinterReturnCode.FAILED.value;
        }
    }

    /**
     * This is the callback for RFOpen. It must not be null, because its methods are called without
     * a check.
     */
    public interface OpenListener {
        /**
         * A card has been detected.
         * @param cardControl The <class>CardControl</class> that should be used for transmitting.
         * @param cardType The type of card.
         * @param UID The UID of the card, that has been detected.
         */
        void onDetected(CardControl cardControl, int cardType, byte[] UID);

        /**
         * An internal error occurred.
         * @param errorCode The error that occurred.
         */
        void onError(RFReturnCode errorCode);
    }
}
