/*
 * Holds one parsed response as plain public strings that MessageBuilder.readMessage fills in
 * layout order, with only the trailing extra data kept behind a setter and getter.
 */
package at.elteren.smartpos.data;

/**
 * The fields of a response message, as MessageBuilder.readMessage reads them. A field that the
 * message does not cover stays null.
 */
public class Response {
    /**
     * The four-character length prefix, kept as text; in MessageBuilderTest a 1007-character
     * message gives "1007".
     */
    public String length;
    public String transID;
    public String msgType;
    public String transactionDateTime;
    public String authorNum;
    public String responseCode;
    public String responseText;
    public String transactionType;
    public String cardNum;
    public String creditCardIssuer;
    public String VUNum;
    public String operatorID;
    public String serienNR;
    public String origTXID;
    public String stan;
    public String origStan;
    public String svc;
    public String ecrData;
    public String exchangeRate;
    public String foreignTXAmount;
    public String balanceAmount;
    public String merchantName;
    public String merchantAddress;
    public String receiptHeader;
    public String receiptFooter;
    public String bonusPoints;
    public String exFee;
    /**
     * In MessageBuilderTest a trailing "0014EXTRA-DATA" yields "EXTRA-DATA", so the stored value
     * leaves out its four-digit length.
     */
    private String extraData;

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getExtraData() {
        return extraData;
    }
}
