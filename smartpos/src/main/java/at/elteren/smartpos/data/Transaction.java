package at.elteren.smartpos.data;

/**
 * The data of a payment instruction, which MessageBuilder.buildMessage turns into a message.
 * ID, msgType and dateTime are required; sourceID and originInd are defaulted by buildMessage.
 */
public class Transaction {
    /**
     * This class only holds values and checks none of them. Every rule on the fields is applied
     * when the message is built.
     */
    public String ID;
    public String msgType;
    public String dateTime;
    public String sourceID;
    public String cardNum;
    public String cvc2;
    public String amount;
    public String currency;
    public String terminalNum;
    public String receiptNum;
    public String paymentReason;
    public String transPlace;
    public String authorNum;
    public String originInd;
    public String password;
    public String ecrdata;
    public String langCode;
    public String desCurrency;
    public String receiptLayout;
    public String txOrigin;
    public String personalID;
}
