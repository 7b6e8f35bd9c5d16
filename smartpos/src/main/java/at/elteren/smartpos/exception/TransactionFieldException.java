package at.elteren.smartpos.exception;

/**
 * A field of a Transaction is missing or too long for its place in the message.
 */
public class TransactionFieldException extends Exception {
    /**
     * @param field The name of the required field that is missing.
     */
    public TransactionFieldException(String field) {
        // This form is for a missing required field, and the message names only the field.
        super("Missing required field " + field);
    }

    /**
     * @param field The name of the field that is too long.
     * @param length The field's length.
     * @param max The most characters the field may have.
     */
    public TransactionFieldException(String field, int length, int max) {
        // Given 12 and 8, the message reads "has 12 characters, at most 8 are allowed".
        super("Field " + field + " has " + length + " characters, at most " + max + " are allowed");
    }
}
