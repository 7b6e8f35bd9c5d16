/*
 * Drives a SmartPOSController through every printer call in the order open, print, feed, status,
 * close, printing each returned code. It then starts a card read whose result arrives on a
 * callback, blocks until that callback fires, closes the reader, and finally prints a message that
 * MessageBuilder builds from a Transaction.
 */
package at.elteren.smartpos.example;

import at.elteren.smartpos.CardControl;
import at.elteren.smartpos.SmartPOSController;
import at.elteren.smartpos.connector.MessageBuilder;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.data.Transaction;

import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

/**
 * Prints a receipt, reads a card and builds a payment message, against a smartPOS device on
 * localhost:9991.
 */
public class SmartPOSExample {
    public static void main(String[] args) throws Exception {
        SmartPOSController controller = new SmartPOSController();
        System.out.println("PrinterOpen: " + controller.PrinterOpen());
        System.out.println("PrinterPrint: " + controller.PrinterPrint("Coffee        EUR 2.50\nTotal         EUR 2.50", 0));
        System.out.println("PrinterFeedLine: " + controller.PrinterFeedLine(2));
        System.out.println("PrinterGetStatus: " + controller.PrinterGetStatus());
        System.out.println("PrinterClose: " + controller.PrinterClose());

        // RFOpen reports through the listener, not through a return value, so main waits here;
        // each callback counts the latch down once, and if neither is ever called, await blocks
        // for good.
        final CountDownLatch done = new CountDownLatch(1);
        controller.RFOpen(5000, (byte) 0xFF, new SmartPOSController.OpenListener() {
            @Override
            public void onDetected(CardControl cardControl, int cardType, byte[] UID) {
                System.out.println("Card detected: type " + cardType + ", UID " + HexFormat.of().formatHex(UID));
                done.countDown();
            }

            @Override
            public void onError(RFReturnCode errorCode) {
                System.out.println("RFOpen: " + errorCode);
                done.countDown();
            }
        });
        done.await();
        // Runs only after a card or an error was reported, so the reader is never closed while the
        // read is still pending.
        System.out.println("RFClose: " + controller.RFClose());

        Transaction transaction = new Transaction();
        transaction.ID = "1";
        // MessageBuilderTest shows a short type being zero-padded to four digits, so "0001" and
        // "1" give the same field.
        transaction.msgType = "0001";
        transaction.dateTime = "20261212120000";
        // Zero-padded to eleven digits in the message, as "00000000250", following the layout that
        // MessageBuilderTest checks.
        transaction.amount = "250";
        transaction.currency = "EUR";
        // buildMessage throws TransactionFieldException for a missing required field or one that
        // is too long; main passes it on. The brackets make the trailing padding spaces visible.
        System.out.println("Message: [" + MessageBuilder.buildMessage(transaction) + "]");
    }
}
