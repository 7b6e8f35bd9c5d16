package at.elteren.smartpos.data;

/**
 * Return codes of the printer calls that do not come from the device. The device's own codes are
 * 0 for success and any other number for a failure.
 */
public enum PrinterReturnCode {
    /**
     * Callers compare against value. A device byte of 0xFF also comes back as -1.
     */
    FAILED(-1);

    public final int value;

    PrinterReturnCode(int value) {
        this.value = value;
    }
}
