/*
 * Checks MessageBuilder in both directions. buildMessage is checked for its padded fields at fixed
 * offsets, its defaults and its field errors, and readMessage for how it splits a fixed-width
 * response into Response fields, in full and cut short.
 */
package at.elteren.smartpos.connector;

import at.elteren.smartpos.data.Response;
import at.elteren.smartpos.data.Transaction;
import at.elteren.smartpos.exception.TransactionFieldException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MessageBuilderTest {
    /** The widths of a response's fields after the length, in readMessage's order. */
    private static final int[] RESPONSE_WIDTHS = {20, 4, 14, 9, 4, 80, 2, 40, 40, 15, 12, 9, 20, 6, 6, 3, 250, 20, 20, 20, 25, 50, 100, 100, 100, 20};

    /**
     * Sets the three required fields, so any TransactionFieldException in a test comes from the
     * one field that test changes.
     */
    private static Transaction transaction() {
        Transaction transaction = new Transaction();
        transaction.ID = "42";
        transaction.msgType = "1";
        transaction.dateTime = "20261212120000";
        transaction.amount = "1250";
        transaction.currency = "EUR";
        return transaction;
    }

    @Test
    void buildMessagePadsEachFieldAtItsOffsetAndDefaultsTheSource() throws Exception {
        Transaction transaction = transaction();
        String message = MessageBuilder.buildMessage(transaction);

        // The four-digit prefix counts the whole message, itself included: 508 characters give
        // "0508".
        assertEquals(508, message.length());
        assertEquals("0508", message.substring(0, 4));
        // The ID is zero-padded on the left to 20 characters, and the message type is padded to
        // four digits.
        assertEquals("00000000000000000042", message.substring(4, 24));
        assertEquals("0001", message.substring(24, 28));
        assertEquals("20261212120000", message.substring(28, 42));
        // sourceID was left null and becomes "01" at offsets 42 to 44.
        assertEquals("01", message.substring(42, 44));
        // Unset text fields are filled with spaces: here 44 characters at offsets 44 to 88.
        assertEquals(" ".repeat(44), message.substring(44, 88));
        // The amount "1250" is zero-padded to eleven digits, followed by the currency; the eight
        // zeros at offsets 102 to 110 fill an unset numeric field.
        assertEquals("00000001250EUR00000000", message.substring(88, 110));
        // originInd was left null and becomes "0" at offset 191.
        assertEquals("0", message.substring(191, 192));
        assertEquals("000", message.substring(455, 458));
        assertEquals(" ".repeat(50), message.substring(458));
        // buildMessage writes its defaults back into the Transaction it was given, so the caller's
        // object changes.
        assertEquals("01", transaction.sourceID);
        assertEquals("0", transaction.originInd);
    }

    @Test
    void buildMessageRejectsMissingAndTooLongFields() {
        Transaction noId = transaction();
        // An empty ID counts as missing, the same as the null dateTime below.
        noId.ID = "";
        assertEquals("Missing required field ID",
                assertThrows(TransactionFieldException.class, () -> MessageBuilder.buildMessage(noId)).getMessage());
        Transaction noDate = transaction();
        noDate.dateTime = null;
        assertEquals("Missing required field dateTime",
                assertThrows(TransactionFieldException.class, () -> MessageBuilder.buildMessage(noDate)).getMessage());
        Transaction longCvc = transaction();
        // cvc2 may hold at most four characters, so five are rejected and the message names both
        // counts.
        longCvc.cvc2 = "12345";
        assertEquals("Field cvc2 has 5 characters, at most 4 are allowed",
                assertThrows(TransactionFieldException.class, () -> MessageBuilder.buildMessage(longCvc)).getMessage());
    }

    @Test
    void readMessageSetsEveryFieldAndTheExtraData() {
        // "1007" is the total of 4 + 989 + 14 characters, so the message is as long as its prefix
        // says.
        StringBuilder message = new StringBuilder("1007");
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < RESPONSE_WIDTHS.length; i++) {
            // Each field is filled with its own letter, A to Z for the 26 widths, so a field read
            // at a wrong offset shows up as wrong letters.
            fields.add(String.valueOf((char) ('A' + i)).repeat(RESPONSE_WIDTHS[i]));
            message.append(fields.get(i));
        }
        // "0014" counts its own four digits plus the ten characters of "EXTRA-DATA".
        message.append("0014EXTRA-DATA");

        Response response = MessageBuilder.readMessage(message.toString());
        assertEquals("1007", response.length);
        assertEquals(fields, Arrays.asList(response.transID, response.msgType, response.transactionDateTime,
                response.authorNum, response.responseCode, response.responseText, response.transactionType, response.cardNum,
                response.creditCardIssuer, response.VUNum, response.operatorID, response.serienNR, response.origTXID,
                response.stan, response.origStan, response.svc, response.ecrData, response.exchangeRate,
                response.foreignTXAmount, response.balanceAmount, response.merchantName, response.merchantAddress,
                response.receiptHeader, response.receiptFooter, response.bonusPoints, response.exFee));
        assertEquals("EXTRA-DATA", response.getExtraData());
    }

    @Test
    void readMessageLeavesTheFieldsThatAShortMessageLacksNull() {
        // "0028" plus 20 ID characters plus 4 type characters makes 28, so the message ends after
        // msgType and every later field stays null.
        Response response = MessageBuilder.readMessage("0028000000000000000000420002");
        assertEquals("00000000000000000042", response.transID);
        assertEquals("0002", response.msgType);
        assertNull(response.transactionDateTime);
        assertNull(response.exFee);
        assertNull(response.getExtraData());
    }
}
