package at.elteren.smartpos;

/**
 * Handed to the caller when a card is detected. It keeps the postman that the RF reader is
 * listening on, so that transmissions to the card use the same connection.
 */
public class CardControl {
    //region Properties
    private final Postman postman;
    //endregion

    public CardControl(Postman postman) {
        // Only the reference is kept, so disconnecting this postman elsewhere also ends the card's
        // connection.
        this.postman = postman;
    }
}
