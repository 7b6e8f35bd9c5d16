package at.elteren.smartpos.data;

/**
 * The outcome of a card reader (RF) call, with the return byte that the device sends for it.
 */
public enum RFReturnCode {
    SUCCESS((byte) 0x00),
    TIMEOUT((byte) 0x01),
    CONNECTION_FAILED((byte) 0x02),
    INTERNAL_ERROR((byte) 0x03);

    private final byte code;

    RFReturnCode(byte code) {
        this.code = code;
    }

    /**
     * @param code A return byte from the device.
     * @return The matching constant, or INTERNAL_ERROR for an unknown byte.
     */
    public static RFReturnCode getEnum(byte code) {
        // The codes are distinct, so at most one constant matches.
        for (RFReturnCode returnCode : values()) {
            if (returnCode.code == code) {
                return returnCode;
            }
        }
        // Any byte not listed, negative ones included, maps here instead of throwing.
        return INTERNAL_ERROR;
    }
}
