/*
 * Turns a Transaction into a fixed-width text request and parses a fixed-width text response.
 * buildMessage checks each field against its width and sets defaults for sourceID and originInd.
 * It pads the values to width, joins them in a fixed order and puts a 4-digit length first.
 * readMessage walks the response with a running offset and takes a field only when the declared
 * length covers it. It then reads an optional extra block that has its own length.
 */
package at.elteren.smartpos.connector;

import at.elteren.smartpos.data.Response;
import at.elteren.smartpos.data.Transaction;
import at.elteren.smartpos.exception.TransactionFieldException;

/**
 * Converts a Transaction Data into a Message, that can be sent to /received from the payment services-
 */
public class MessageBuilder {
    /**
     * Convert a Transaction into a Message.
     * @param transaction A Transaction, that contains all information required for sending a payment instruction.
     * @return A string containing the fixed-width fields, prefixed by the 4-digit total length.
     */
    public static String buildMessage(Transaction transaction) throws TransactionFieldException {
        // ID, msgType and dateTime are required: null or empty throws with only the field name,
        // and a value that is too long throws with its actual and maximum length.
        if(transaction.ID==null||transaction.ID.isEmpty()){
            throw new TransactionFieldException("ID");
        } else if(transaction.ID.length() > 20) {
            throw new TransactionFieldException("ID", transaction.ID.length(), 20);
        }
        // Left-padded with zeros, so ID "123" becomes seventeen zeros followed by "123".
        String transID = fillZeros(transaction.ID, 20);

        if(transaction.msgType==null||transaction.msgType.isEmpty()){
            throw new TransactionFieldException("msgType");
        } else if(transaction.msgType.length() > 4) {
            throw new TransactionFieldException("msgType", transaction.msgType.length(), 4);
        }
        String msgType =fillZeros(transaction.msgType, 4);

        if(transaction.dateTime==null||transaction.dateTime.isEmpty()){
            throw new TransactionFieldException("dateTime");
        } else if(transaction.dateTime.length() > 14) {
            throw new TransactionFieldException("dateTime", transaction.dateTime.length(), 14);
        }
        String dateTime = fillZeros(transaction.dateTime,14);

        if(transaction.sourceID==null||transaction.sourceID.isEmpty()){
            // The default is written back into the caller's Transaction, so the object is changed
            // by building the message.
            transaction.sourceID = "01";
        }
        if(transaction.sourceID.length() > 2) {
            throw new TransactionFieldException("sourceID", transaction.sourceID.length(), 2);
        }
        String sourceID = fillZeros(transaction.sourceID,2);

        // Optional fields may be null, and only their length is checked; a null cardNum becomes 40
        // spaces.
        if(transaction.cardNum!=null&&transaction.cardNum.length() > 40) {
            throw new TransactionFieldException("cardNum", transaction.cardNum.length(), 40);
        }
        String cardNum = fillSpaces(transaction.cardNum, 40);

        if(transaction.cvc2!=null&&transaction.cvc2.length() > 4) {
            throw new TransactionFieldException("cvc2", transaction.cvc2.length(), 4);
        }
        String cvc2 = fillSpaces(transaction.cvc2, 4);

        if(transaction.amount!=null&&transaction.amount.length() > 11) {
            throw new TransactionFieldException("amount", transaction.amount.length(), 11);
        }
        // Numeric-style fields pad on the left with zeros, so amount "1250" becomes "00000001250".
        String amount = fillZeros(transaction.amount, 11);

        if(transaction.currency!=null&&transaction.currency.length() > 3) {
            throw new TransactionFieldException("currency", transaction.currency.length(), 3);
        }
        String currency = fillSpaces(transaction.currency, 3);

        if(transaction.terminalNum!=null&&transaction.terminalNum.length() > 8) {
            throw new TransactionFieldException("terminalNum", transaction.terminalNum.length(), 8);
        }
        String terminalNum = fillZeros(transaction.terminalNum,8);

        if(transaction.receiptNum!=null&&transaction.receiptNum.length() > 20) {
            throw new TransactionFieldException("receiptNum", transaction.receiptNum.length(), 20);
        }
        String receiptNum = fillZeros(transaction.receiptNum, 20);

        if(transaction.paymentReason!=null&&transaction.paymentReason.length() > 39) {
            throw new TransactionFieldException("paymentReason", transaction.paymentReason.length(), 39);
        }
        String paymentReason = fillSpaces(transaction.paymentReason, 39);

        if(transaction.transPlace!=null&&transaction.transPlace.length() > 13) {
            throw new TransactionFieldException("transPlace", transaction.transPlace.length(), 13);
        }
        String transactionPlace = fillSpaces(transaction.transPlace, 13);

        if(transaction.authorNum!=null&&transaction.authorNum.length() > 9) {
            throw new TransactionFieldException("authorNum", transaction.authorNum.length(), 9);
        }
        String authorNum = fillSpaces(transaction.authorNum, 9);

        if(transaction.originInd==null||transaction.originInd.isEmpty()){
            // Defaults to "0" in the caller's Transaction, the same way sourceID does.
            transaction.originInd = "0";
        }
        if(transaction.originInd.length()>1) {
            throw new TransactionFieldException("originInd", transaction.originInd.length(), 1);
        }
        String transOrig = fillSpaces(transaction.originInd, 1);

        if(transaction.password!=null&&transaction.password.length() > 8) {
            throw new TransactionFieldException("password", transaction.password.length(), 8);
        }
        String password = fillSpaces(transaction.password, 8);

        if(transaction.ecrdata!=null&&transaction.ecrdata.length() > 250) {
            // The exception names this field "userdata", although the value comes from ecrdata.
            throw new TransactionFieldException("userdata", transaction.ecrdata.length(), 250);
        }
        String userData = fillSpaces(transaction.ecrdata, 250);

        if(transaction.langCode!=null&&transaction.langCode.length() > 2) {
            throw new TransactionFieldException("langCode", transaction.langCode.length(), 2);
        }
        String language = fillSpaces(transaction.langCode, 2);

        if(transaction.desCurrency!=null&&transaction.desCurrency.length() > 3) {
            throw new TransactionFieldException("desCurrency", transaction.desCurrency.length(), 3);
        }
        String desiredCurrency = fillSpaces(transaction.desCurrency, 3);

        if(transaction.receiptLayout!=null&&transaction.receiptLayout.length() > 2) {
            throw new TransactionFieldException("receiptLayout", transaction.receiptLayout.length(), 2);
        }
        String receiptLayout = fillZeros(transaction.receiptLayout,2);

        if(transaction.txOrigin!=null&&transaction.txOrigin.length()>1) {
            throw new TransactionFieldException("txOrigin", transaction.txOrigin.length(), 1);
        }
        String txOrigin = fillZeros(transaction.txOrigin, 1);

        if(transaction.personalID!=null&&transaction.personalID.length() > 50) {
            throw new TransactionFieldException("personalID", transaction.personalID.length(), 50);
        }
        String personalID = fillSpaces(transaction.personalID, 50);


        // This order and the widths above make up the wire layout. Changing either one moves every
        // later field for the receiver.
        String msg = transID+msgType+dateTime+sourceID+cardNum+cvc2+amount+currency+terminalNum+receiptNum+paymentReason+transactionPlace+authorNum+transOrig+password+userData+language+desiredCurrency+receiptLayout+txOrigin+personalID;
        // The fields always add up to 504 characters, so the prefix counts itself as 508 and the
        // result is "0508" followed by the 504 characters.
        String length = fillZeros(String.valueOf(msg.length() + 4), 4);
        return length+msg;
    }

    public static Response readMessage(String message) {
        Response response = new Response();
        // The first four characters give the total length, including themselves. A non-numeric
        // prefix throws NumberFormatException.
        response.length = message.substring(0, 4);
        int len = Integer.parseInt(response.length);
        int read = 4;
        // Each field is read only if the declared length reaches its end. A skipped field does not
        // move read forward, so a later, shorter field is tested at the same offset. The bound is
        // the declared length, not message.length(), so a message shorter than it declares throws
        // StringIndexOutOfBoundsException.
        if(len>=read+20){
            response.transID = message.substring(read, read + 20);
            read += response.transID.length();
        }

        if(len>=read+4) {
            response.msgType = message.substring(read, read + 4);
            read += response.msgType.length();
        }
        if(len>=read+14) {
            response.transactionDateTime = message.substring(read, read + 14);
            read += response.transactionDateTime.length();
        }
        if(len>=read+9) {
            response.authorNum = message.substring(read, read + 9);
            read += response.authorNum.length();
        }
        if(len>=read+4) {
            response.responseCode = message.substring(read, read + 4);
            read += response.responseCode.length();
        }
        if(len>=read+80) {
            response.responseText = message.substring(read, read + 80);
            read += response.responseText.length();
        }
        if(len>=read+2) {
            response.transactionType = message.substring(read, read + 2);
            read += response.transactionType.length();
        }
        if(len>=read+40) {
            response.cardNum = message.substring(read, read + 40);
            read += response.cardNum.length();
        }
        if(len>=read+40) {
            response.creditCardIssuer = message.substring(read, read + 40);
            read += response.creditCardIssuer.length();
        }
        if(len>=read+15) {
            response.VUNum = message.substring(read, read + 15);
            read += response.VUNum.length();
        }
        if(len>=read+12) {
            response.operatorID = message.substring(read, read + 12);
            read += response.operatorID.length();
        }
        if(len>=read+9) {
            response.serienNR = message.substring(read, read + 9);
            read += response.serienNR.length();
        }
        if(len>=read+20) {
            response.origTXID = message.substring(read, read + 20);
            read += response.origTXID.length();
        }
        if(len>=read+6) {
            response.stan = message.substring(read, read + 6);
            read += response.stan.length();
        }
        if(len>=read+6) {
            response.origStan = message.substring(read, read + 6);
            read += response.origStan.length();
        }
        if(len>=read+3) {
            response.svc = message.substring(read, read + 3);
            read += response.svc.length();
        }
        // ecrData takes 250 characters, matching the width buildMessage uses for the request's
        // user data.
        if(len>=read+250) {
            response.ecrData = message.substring(read, read + 250);
            read += response.ecrData.length();
        }
        if(len>=read+20) {
            response.exchangeRate = message.substring(read, read + 20);
            read += response.exchangeRate.length();
        }
        if(len>=read+20) {
            response.foreignTXAmount = message.substring(read, read + 20);
            read += response.foreignTXAmount.length();
        }
        if(len>=read+20) {
            response.balanceAmount = message.substring(read, read + 20);
            read += response.balanceAmount.length();
        }
        if(len>=read+25) {
            response.merchantName = message.substring(read, read + 25);
            read += response.merchantName.length();
        }
        if(len>=read+50) {
            response.merchantAddress = message.substring(read, read + 50);
            read += response.merchantAddress.length();
        }
        if(len>=read+100) {
            response.receiptHeader = message.substring(read, read + 100);
            read += response.receiptHeader.length();
        }
        if(len>=read+100) {
            response.receiptFooter = message.substring(read, read + 100);
            read += response.receiptFooter.length();
        }
        if(len>=read+100) {
            response.bonusPoints = message.substring(read, read + 100);
            read += response.bonusPoints.length();
        }
        if(len>=read+20) {
            response.exFee = message.substring(read, read + 20);
            read += response.exFee.length();
        }

        //Get length of extraData from its 4-digit length field (which counts itself)
        int extraLength = 0;
        // The extra block's own 4-digit length counts itself, so "0014" means 10 characters of
        // extra data follow. Non-numeric text stops parsing and returns the fields read so far.
        if(len>=read+4) {
            try {
                extraLength = Integer.parseInt(message.substring(read, read + 4));
                extraLength -= 4;
                read += 4;
            } catch (NumberFormatException nfe){
                //end reading of message and send current response.
                return response;
            }
        }
        // Skipped when no length field fit, or when the field was "0004". If the message text is
        // shorter than the claimed block, only the rest of the text is taken.
        if(len>=read+extraLength&&extraLength!=0) {
            if(message.length()>=read+extraLength) {
                response.setExtraData(message.substring(read, (read + extraLength)));
            } else {
                response.setExtraData(message.substring(read));
            }
        }
        return response;
    }

    /**
     * Adds zeros on the left until the text is exactly length long. Text must not be longer than
     * length, because the loop only grows it and would never stop. Null counts as empty, giving
     * all zeros.
     */
    private static String fillZeros(String text, int length){
        if(text==null){
            text = "";
        }
        StringBuilder stringBuilder = new StringBuilder(text);
        while(stringBuilder.length()!=length){
            stringBuilder = new StringBuilder("0"+stringBuilder.toString());
        }
        return stringBuilder.toString();
    }
    /**
     * Adds spaces on the right until the text is exactly length long, with the same rule that text
     * must not already be longer. Null gives all spaces.
     */
    private static String fillSpaces(String text,int length){
        if(text==null){
            text = "";
        }
        StringBuilder stringBuilder = new StringBuilder(text);
        while(stringBuilder.length()!=length){
            stringBuilder = new StringBuilder(stringBuilder.toString()+" ");
        }
        return stringBuilder.toString();
    }
}
