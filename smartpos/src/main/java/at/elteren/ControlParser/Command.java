package at.elteren.ControlParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One message on the wire between the controller and the smartPOS device.
 * The framed form, all numbers big-endian:
 * <pre>
 * 2 bytes  message type
 * 4 bytes  body length: the number of bytes that follow
 * body     each parameter in order as a 4-byte length, then that many bytes
 * </pre>
 * A reader takes the 6-byte header, then as many bytes as the body length gives, and hands the
 * whole frame to fromByteArray.
 */
public class Command {
    //region Properties
    public static final int HEADER_LENGTH = 6;
    public final short messageType;
    private final List<byte[]> params = new ArrayList<>();
    //endregion

    public Command(short messageType) {
        this.messageType = messageType;
    }

    /**
     * Appends a parameter.
     * @param param The bytes of the parameter.
     */
    public void addParam(byte[] param) {
        params.add(param);
    }

    /**
     * @param index The position of the parameter, starting at 0.
     * @return The parameter's bytes, or null if the command has no parameter at that position.
     */
    public byte[] getParam(int index) {
        return index >= 0 && index < params.size() ? params.get(index) : null;
    }

    /**
     * @return The command in its framed form.
     */
    public byte[] toByteArray() {
        int bodyLength = 0;
        for (byte[] param : params) {
            // Each parameter costs its 4-byte length prefix plus its bytes, so parameters of 4 and
            // 1 bytes give a body length of 13 and a 19-byte frame.
            bodyLength += 4 + param.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + bodyLength);
        buffer.putShort(messageType);
        buffer.putInt(bodyLength);
        for (byte[] param : params) {
            buffer.putInt(param.length);
            buffer.put(param);
        }
        return buffer.array();
    }

    /**
     * Rebuilds a command from its framed form.
     * @param frame The header and the whole body of one command.
     * @return The command.
     * @throws IllegalArgumentException If the frame is cut short or its lengths do not add up.
     */
    public static Command fromByteArray(byte[] frame) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(frame);
            Command command = new Command(buffer.getShort());
            // The end is counted from the start of the frame, because the position is already past
            // the 6-byte header.
            int end = HEADER_LENGTH + buffer.getInt();
            // Bytes after the end are ignored. A parameter that starts before the end is read in
            // full, even if it runs past it.
            while (buffer.position() < end) {
                // A length past the frame makes getInt or get throw BufferUnderflowException, and
                // a negative length throws NegativeArraySizeException. Both are rethrown below as
                // IllegalArgumentException.
                byte[] param = new byte[buffer.getInt()];
                buffer.get(param);
                command.addParam(param);
            }
            return command;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Malformed command frame", e);
        }
    }
}
