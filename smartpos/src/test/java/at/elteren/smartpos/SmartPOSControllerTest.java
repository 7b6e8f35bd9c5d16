/*
 * Tests SmartPOSController against a SmartPOSDevice started inside each test on port 9991;
 * try-with-resources closes it so that the next test can bind the port again. Card reads finish on
 * a callback, which Outcome turns into a future with a bounded wait. The tests without a device
 * check that each failure comes back as a return code instead of an exception.
 */
package at.elteren.smartpos;

import at.elteren.smartpos.data.PrinterReturnCode;
import at.elteren.smartpos.data.RFReturnCode;
import org.junit.jupiter.api.Test;
import stubs.SmartPOSDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartPOSControllerTest {
    /**
     * formatHex gives lowercase hex, so a detected card must print back as exactly this text.
     */
    private static final byte[] UID = HexFormat.of().parseHex("04a1b2c3");

    /** Completes with "card TYPE UID" or with the error's name. */
    private static class Outcome implements SmartPOSController.OpenListener {
        /**
         * complete keeps only the first value, so any later callback leaves the recorded outcome
         * unchanged.
         */
        private final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void onDetected(CardControl cardControl, int cardType, byte[] UID) {
            result.complete("card " + cardType + " " + HexFormat.of().formatHex(UID));
        }

        @Override
        public void onError(RFReturnCode errorCode) {
            result.complete(errorCode.name());
        }

        /**
         * Throws TimeoutException if no callback comes within 10 seconds, which fails the test
         * instead of hanging it.
         */
        String await() throws Exception {
            return result.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void rfOpenDetectsThePresentedCardAndRfCloseToItsHostEndsListening() throws Exception {
        try (SmartPOSDevice device = SmartPOSDevice.start((byte) 2, UID)) {
            SmartPOSController controller = new SmartPOSController();
            Outcome outcome = new Outcome();
            controller.RFOpen(5000, (byte) 0xFF, outcome);
            // The device was started with card type 2, so both the type and the UID must come back
            // unchanged.
            assertEquals("card 2 04a1b2c3", outcome.await());
            assertTrue(controller.RFIsConnected());

            // A controller built for the unresolvable ".invalid" name gets INTERNAL_ERROR, and the
            // open controller stays connected.
            assertEquals(RFReturnCode.INTERNAL_ERROR, new SmartPOSController("smartpos.invalid").RFClose());
            // The device answers the close with success only while its reader is open, which the
            // RFOpen above set.
            assertEquals(RFReturnCode.SUCCESS, controller.RFClose());
            assertFalse(controller.RFIsConnected());
        }
    }

    @Test
    void rfOpenWithoutCardEndsInTimeout() throws Exception {
        // With a null UID the device never answers the open, so only the 300 ms timeout can end
        // the wait.
        try (SmartPOSDevice device = SmartPOSDevice.start((byte) 0, null)) {
            SmartPOSController controller = new SmartPOSController();
            Outcome outcome = new Outcome();
            controller.RFOpen(300, (byte) 0xFF, outcome);
            assertEquals("TIMEOUT", outcome.await());
            // The device marks its reader open on the open command even when it presents no card,
            // so the close still succeeds.
            assertEquals(RFReturnCode.SUCCESS, controller.RFClose());
        }
    }

    @Test
    void rfWithoutDeviceFailsToConnectAndCloseFailsWithoutThrowing() throws Exception {
        SmartPOSController controller = new SmartPOSController();
        Outcome outcome = new Outcome();
        controller.RFOpen(300, (byte) 0xFF, outcome);
        assertEquals("CONNECTION_FAILED", outcome.await());
        assertFalse(controller.RFIsConnected());
        // After a failed connect, RFClose reports INTERNAL_ERROR and does not throw.
        assertEquals(RFReturnCode.INTERNAL_ERROR, controller.RFClose());
    }

    @Test
    void rfCloseWithoutOpenIsInternalError() throws Exception {
        try (SmartPOSDevice device = SmartPOSDevice.start((byte) 2, UID)) {
            // A controller that never called RFOpen gets INTERNAL_ERROR even though a device is
            // listening.
            assertEquals(RFReturnCode.INTERNAL_ERROR, new SmartPOSController().RFClose());
        }
    }

    @Test
    void printerPrintsTheReceiptAndPassesOnTheDeviceCodes() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The device runs in this JVM and prints the receipt to System.out, so the test captures
        // that stream; autoflush keeps the output complete, and finally restores the console.
        System.setOut(new PrintStream(printed, true));
        try (SmartPOSDevice device = SmartPOSDevice.start((byte) 2, UID)) {
            SmartPOSController controller = new SmartPOSController();
            // Before PrinterOpen the device reports its printer as not open, and the controller
            // passes that nonzero code on.
            assertNotEquals(0, controller.PrinterGetStatus());
            assertEquals(0, controller.PrinterOpen());
            assertEquals(0, controller.PrinterPrint("Coffee 2.50\nTotal 2.50", 0));
            assertEquals(0, controller.PrinterFeedLine(2));
            assertEquals(0, controller.PrinterGetStatus());
            assertEquals(0, controller.PrinterClose());
        } finally {
            System.setOut(console);
        }
        // The device prints the text with println, which adds one line separator, then two more
        // for the two-line feed, hence three %n; the "\n" inside the text stays as written.
        assertEquals(String.format("Coffee 2.50\nTotal 2.50%n%n%n"), printed.toString());
    }

    @Test
    void printerWithoutDeviceFails() {
        SmartPOSController controller = new SmartPOSController();
        // With no device, each printer call returns -1 and none of them throws.
        assertEquals(PrinterReturnCode.FAILED.value, controller.PrinterOpen());
        assertEquals(PrinterReturnCode.FAILED.value, controller.PrinterPrint("text", 0));
        assertEquals(PrinterReturnCode.FAILED.value, controller.PrinterFeedLine(1));
        assertEquals(PrinterReturnCode.FAILED.value, controller.PrinterGetStatus());
        assertEquals(PrinterReturnCode.FAILED.value, controller.PrinterClose());
    }
}
