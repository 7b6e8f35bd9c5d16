/*
 * Tests TecsClient against a stub terminal started once on a free port with a set card, acquirer,
 * terminal id and serial number, using one shared client. Most tests call an operation and check
 * the Response fields. Some tests use their own stub or a bare ServerSocket, which keeps batch
 * totals or a special wire exchange apart from the shared terminal. One test builds a request with
 * TecsECR directly and checks its layout without any connection.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.TecsTerminal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TecsClientTest
{
	private static TecsTerminal terminal;
	private static TecsClient client;

	@BeforeAll
	static void startTerminal() throws Exception
	{
		// The stub's tid differs from the client's, and the diagnosis test relies on that.
		terminal = TecsTerminal.start(0, "card=5413330089010012_2705", "acquirer=ACQ;MASTERCARD", "tid=88090001", "serial=SN4711");
		client = new TecsClient("00000000", "", "localhost", terminal.getPort(), 5000, false);
	}

	@AfterAll
	static void stopTerminal() throws Exception
	{
		terminal.close();
	}

	@Test
	void constructionChecksTidAndPasswordAndTakesTheSettings() throws Exception
	{
		// The test accepts these two pairs. It expects IllegalArgumentException for a tid
		// containing a letter, for 12345678 with an empty password, and for a seven-character
		// password.
		new TecsClient("3510001", "abcdefgh");
		new TecsClient("88090001", "");
		assertThrows(IllegalArgumentException.class, () -> new TecsClient("35100A1", ""));
		assertThrows(IllegalArgumentException.class, () -> new TecsClient("12345678", ""));
		assertThrows(IllegalArgumentException.class, () -> new TecsClient("88090001", "abcdefg"));

		// ecr.properties names localhost:8050
		try (TecsTerminal settingsTerminal = TecsTerminal.start(8050))
		{
			// A stub on that port lets the no-argument client, whose settings all come from
			// ecr.properties, find a terminal; port 8050 must be free.
			assertTrue(new TecsClient().status().isOk());
		}
	}

	@Test
	void purchaseReturnsTheCardAndCvm() throws Exception
	{
		Response r = client.purchase("2001", "EUR", 12.50, 0, "receipt-1", 1, false);
		assertTrue(r.isOk());
		assertEquals("0000", r.getResponseCode());
		assertEquals("00000000000000002001", r.getTransactionId());
		assertFalse(r.getAuthCode().isEmpty());
		// Only the last four digits of the stub's card number remain visible.
		assertEquals("XXXXXXXXXXXX0012", r.getCardNumber());
		assertEquals("05/27", r.getExpiry());
		assertEquals("MASTERCARD", r.getBrand());
		assertEquals("PIN", r.getCVM());
		assertEquals(TransactionType.PURCHASE, r.getTransactionType());
		assertEquals(12.50, r.getAmount());

		// With forceMotoTransaction set to true, the same kind of purchase comes back as MOTO.
		assertEquals(TransactionType.MOTO, client.purchase("2002", "EUR", 3, 0, "", 1, true).getTransactionType());
	}

	@Test
	void purchaseWithTipChargesBothAndSendsTheTip() throws Exception
	{
		PrintStream console = System.out;
		ByteArrayOutputStream requests = new ByteArrayOutputStream();
		// The requests are read from standard output, so System.out is swapped for a buffer and
		// restored in finally even if the purchase throws.
		System.setOut(new PrintStream(requests, true));
		Response r;
		try
		{
			r = client.purchase("2003", "EUR", 10.00, 1.50, "", 1, false);
		}
		finally
		{
			System.setOut(console);
		}
		assertTrue(r.isOk());
		assertEquals(11.50, r.getAmount());
		assertEquals(1.50, r.getTipAmount());
		// Amount and tip go out together as cents, 10.00 + 1.50 = 11.50 giving 1150, while the tip
		// alone goes out as 150 in the ecr field.
		assertTrue(requests.toString().contains("cents=1150 EUR"), requests.toString());
		assertTrue(requests.toString().contains("ecr=[TIP=150;]"), requests.toString());
	}

	@Test
	void purchaseRejectsALongReferenceOrAWrongCurrencyBeforeSending()
	{
		TecsClient nowhere = new TecsClient("00000000", "", "localhost", 1, 500, false);
		// The client points at port 1; the message check separates the rejection of this
		// 21-character reference from a failed connection.
		ECRException e = assertThrows(ECRException.class, () -> nowhere.purchase("2004", "EUR", 1, 0, "123456789012345678901", 1, false));
		assertTrue(e.getMessage().startsWith("A maximum of 20"));
		assertThrows(ECRException.class, () -> client.purchase("2005", "EU", 1, 0, "", 1, false));
	}

	@Test
	void requestKeepsItsFieldWidthsAndAmountWhenGeneratedAgain()
	{
		TecsECR t = new TecsECR();
		t.setMsgType(TecsMessageType.PURCHASE);
		t.setCurrency("EUR");
		t.setAmount(10);
		t.setTip(1.50);
		t.setPaymentReason("a payment reason that is longer than its field");
		t.setTransactionPlace("a place longer than its field");
		String message = t.generate();
		// The message keeps its fixed length despite the two over-long text fields. Positions 88
		// to 101 hold the amount plus tip in cents, 1150, zero-padded to eleven digits and
		// followed by the currency.
		assertEquals(508, message.length());
		assertEquals("00000001150EUR", message.substring(88, 102));
		// A second generate() must give the same text, so generating leaves the fields it reads
		// unchanged.
		assertEquals(message, t.generate());
	}

	@Test
	void purchaseReadsAStatusAndTheAnswerThatArriveTogether() throws Exception
	{
		try (ServerSocket together = new ServerSocket(0))
		{
			new Thread(() -> {
				try (Socket socket = together.accept())
				{
					DataInputStream in = new DataInputStream(socket.getInputStream());
					in.readFully(new byte[508]);
					String status = "00000000000000002006574720261213120000";
					String answer = String.format("%-20s0002%s%-9s0000%-80s", "00000000000000002006", "20261213120001", "654321", "APPROVED");
					// Both frames go out in a single write, each behind a four-digit length that
					// counts the prefix itself. The answer is 20+4+14+9+4+80 = 131 characters, so
					// its prefix is 0135.
					socket.getOutputStream().write(String.format("%04d%s%04d%s", status.length() + 4, status, answer.length() + 4, answer).getBytes());
					// Blocks until the client closes or sends more, which keeps the socket open
					// while the client reads.
					in.read();
				}
				catch (IOException ignored)
				{
					// the test fails on the client's side
				}
			}).start();
			Response r = new TecsClient("00000000", "", "localhost", together.getLocalPort(), 2000, false).purchase("2006", "EUR", 1, 0, "", 1, false);
			assertTrue(r.isOk());
			assertEquals("654321", r.getAuthCode());
		}
	}

	@Test
	void captureCancelRefundAndPreauth() throws Exception
	{
		Response preauth = client.preauth("3001", "EUR", 20, "hotel", 1);
		assertTrue(preauth.isOk());
		assertEquals(TransactionType.PREAUTH, preauth.getTransactionType());
		// The capture names the preauthorization by the transaction id the terminal returned for
		// it.
		Response capture = client.capture("EUR", 20, "3002", preauth.getTransactionId(), 1);
		assertTrue(capture.isOk());
		assertEquals(TransactionType.CAPTURE, capture.getTransactionType());

		client.preauth("3003", "EUR", 30, "", 1);
		Response preauthCancel = client.preauthCancel("EUR", 30, "3004", "3003", 1);
		assertTrue(preauthCancel.isOk());
		assertEquals(TransactionType.PREAUTH_CANCEL, preauthCancel.getTransactionType());

		Response refund = client.refund("3005", "EUR", 5, "return", 1);
		assertTrue(refund.isOk());
		assertEquals(TransactionType.REFUND, refund.getTransactionType());
		assertTrue(refund.isSignature());

		// 4242 was never sent, so the stub answers 0012 with ORIGINAL TRANSACTION NOT FOUND, and a
		// capture of it fails as well.
		Response cancel = client.cancel("EUR", 5, "3006", "4242", 1);
		assertFalse(cancel.isOk());
		assertEquals("0012", cancel.getResponseCode());
		assertEquals("ORIGINAL TRANSACTION NOT FOUND", cancel.getResponseText());
		assertEquals(TransactionType.CANCEL, cancel.getTransactionType());
		assertFalse(client.capture("EUR", 5, "3007", "4242", 1).isOk());
	}

	@Test
	void terminalOperations() throws Exception
	{
		assertOk(TransactionType.STATUS, client.status());
		assertOk(TransactionType.OPEN_SYSTEM_MENU, client.openSystemMenu());
		assertOk(TransactionType.RESTART_APPLICATION, client.restartPaymentApplication());
		assertOk(TransactionType.CONNECTION_STATUS, client.connectionStatus());
	}

	private static void assertOk(TransactionType type, Response r)
	{
		assertTrue(r.isOk());
		assertEquals(type, r.getTransactionType());
	}

	@Test
	void closeBatchTotalsThePurchasesNotCancelledAndTheRefunds() throws Exception
	{
		// A stub of its own keeps the shared terminal's transactions out of the totals.
		try (TecsTerminal batchTerminal = TecsTerminal.start(0))
		{
			TecsClient batchClient = new TecsClient("00000000", "", "localhost", batchTerminal.getPort(), 5000, false);
			batchClient.purchase("5001", "EUR", 12.50, 0, "", 1, false);
			batchClient.purchase("5002", "EUR", 5, 0, "", 1, false);
			batchClient.cancel("EUR", 5, "5003", "5002", 1);
			batchClient.purchase("5004", "EUR", 8, 0, "", 1, false);
			batchClient.refund("5005", "EUR", 3.20, "", 1);

			Response batch = batchClient.closeBatch(1);
			assertEquals(TransactionType.CLOSE_BATCH, batch.getTransactionType());
			assertEquals(2, batch.getTotalCountCredit());
			// The two purchases give 12.50 + 8 = 20.50, since 5002 was cancelled; the refund of
			// 3.20 is the only debit.
			assertEquals(20.50, batch.getTotalAmountCredit());
			assertEquals(1, batch.getTotalCountDebit());
			assertEquals(3.20, batch.getTotalAmountDebit());

			// A second close right after the first finds the totals reset to zero.
			Response next = batchClient.closeBatch(1);
			assertEquals(0, next.getTotalCountCredit());
			assertEquals(0, next.getTotalAmountCredit());
		}
	}

	@Test
	void diagnosisReportsTheTerminal() throws Exception
	{
		// The cast reaches isDiagnosisReturnsDifferentTID, which Response declares protected.
		TecsResponse r = (TecsResponse) client.diagnosis();
		assertTrue(r.isOk());
		assertEquals(TransactionType.DIAGNOSIS, r.getTransactionType());
		assertEquals("88090001", r.getHardwareTerminal());
		// True because the stub reports tid 88090001 while the client was built with 00000000.
		assertTrue(r.isDiagnosisReturnsDifferentTID());
		assertEquals("TCP", r.getNetworkMedia());
		assertEquals(System.getProperty("java.version"), r.getSwVersion());
		assertEquals("1.0", r.getPackageVersion());
		assertFalse(r.getHost().isEmpty());
		assertEquals("127.0.0.1", r.getTerminalIpAddress());
		assertEquals("255.0.0.0", r.getTerminalSubnetMask());
		assertEquals("0.0.0.0", r.getTerminalGateway());
		assertEquals("00:00:00:00:00:00", r.getMacAddress());
		assertEquals("SN4711", r.getSerialNo());
	}

	@Test
	void noTerminalIsAnEcrExceptionAndASilentOneTimesOut() throws Exception
	{
		int freePort;
		try (ServerSocket probe = new ServerSocket(0))
		{
			// The probe is closed before use, so the port was free a moment earlier, and
			// connecting to it is expected to fail with ECRException.
			freePort = probe.getLocalPort();
		}
		assertThrows(ECRException.class, () -> new TecsClient("00000000", "", "localhost", freePort, 500, false).status());

		try (ServerSocket silent = new ServerSocket(0))
		{
			TecsClient waiting = new TecsClient("00000000", "", "localhost", silent.getLocalPort(), 500, false);
			// The silent server accepts the connection through its backlog but never sends
			// anything, so the read runs into the 500 ms timeout and becomes an
			// ECRCommunicationException.
			assertThrows(ECRCommunicationException.class, waiting::status);
		}
	}
}
