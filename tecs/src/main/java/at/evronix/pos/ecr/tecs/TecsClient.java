package at.evronix.pos.ecr.tecs;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

public class TecsClient extends ECRBase
{
	private static final String EXCEPTION_MESSAGE_TID_WRONG = 
			"TID must be 7 or 8 digit and matching the evronix requirements, please check!";
	
	private static final String EXCEPTION_MESSAGE_PASSWORD_WRONG = "Password must not be 'null' and exactly 8 characters long!";

	public TecsClient()
	{
		super();

		// Validation runs on the fields filled in by the superclass constructor, not on
		// parameters. An invalid TID or password makes construction throw
		// IllegalArgumentException.
		checkTid(tid);
		checkPassword(password);

		// The mask is applied from index 0 to 5, so only part of the password is hidden before it
		// is written to the debug log.
		String pwd = StringHelper.maskString(password, 0, 5, '*');
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing TecsClient V" + (version!=null?version:"?"));
		log.debug("TID: " + tid + ", Password: " + pwd + ", Host: " + host + ", Port: " + port + ", Timeout: " + timeout + ", SSL: " + sslflag + ", Language: " + language);
	}

	public TecsClient(String Tid, String Password)
	{
		super(Tid, Password);
		checkTid(tid);
		checkPassword(password);

		String pwd = StringHelper.maskString(password, 0, 5, '*');
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing TecsClient V" + (version!=null?version:"?"));
		log.debug("TID: " + tid + ", Password: " + pwd + ", Host: " + host + ", Port: " + port + ", Timeout: " + timeout + ", SSL: " + sslflag + ", Language: " + language);
	}

	public TecsClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL)
	{
		super(TID, Password, Host, Port, Timeout, SSL);
		checkTid(tid);
		checkPassword(password);

		String pwd = StringHelper.maskString(password, 0, 5, '*');
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing TecsClient V" + (version!=null?version:"?"));
		log.debug("TID: " + tid + ", Password: " + pwd + ", Host: " + host + ", Port: " + port + ", Timeout: " + timeout + ", SSL: " + sslflag + ", Language: " + language);
	}

	public TecsClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language)
	{
		super(TID, Password, Host, Port, Timeout, SSL, Language);
		checkTid(tid);
		checkPassword(password);

		String pwd = StringHelper.maskString(password, 0, 5, '*');
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing TecsClient V" + (version!=null?version:"?"));
		log.debug("TID: " + tid + ", Password: " + pwd + ", Host: " + host + ", Port: " + port + ", Timeout: " + timeout + ", SSL: " + sslflag + ", Language: " + language);
	}

	public TecsClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language, String Currency)
	{
		super(TID, Password, Host, Port, Timeout, SSL, Language, Currency);

		checkTid(tid);
		checkPassword(password);

		String pwd = StringHelper.maskString(password, 0, 5, '*');
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing TecsClient V" + (version!=null?version:"?"));
		log.debug("TID: " + tid + ", Password: " + pwd + ", Host: " + host + ", Port: " + port + ", Timeout: " + timeout + ", SSL: " + sslflag + ", Language: " + language);
	}

	public TecsClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language,
			String Currency, String[] MerchantHeader)
	{
		super(TID, Password, Host, Port, Timeout, SSL, Language, Currency);

		// The merchant header is stored on Response statically, so it applies to every Response,
		// not just those from this client.
		Response.setMerchantHeader(MerchantHeader);

		// print out
		String tmpHeader = "{";
		if (MerchantHeader != null)
		{
			for (String h : MerchantHeader)
			{
				tmpHeader += h + ",";
			}
			tmpHeader += "}";
		}
		checkTid(tid);
		checkPassword(password);
		
		String pwd = StringHelper.maskString(password, 0, 5, '*');
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing TecsClient V" + (version!=null?version:"?"));
		log.debug("TID: " + tid + ", Password: " + pwd + ", Host: " + host + ", Port: " + port + ", Timeout: " + timeout + ", SSL: " + sslflag + ", Language: " + language + ", MerchantHeader: " + tmpHeader);
	}

	/**
	 * Runs a capture request with TECS Terminal.
	 * 
	 * @param currency
	 *            currency as ISO alpha code (e.g. 'EUR')
	 * @param amount
	 *            as double
	 * @param txId
	 *            a unique transaction ID
	 * @param originalTxId
	 *            the Transaction ID of the referenced original transaction
	 * @param client
	 *            defines the client station of the terminal
	 * @return Response with response data
	 * @throws ECRException
	 * @throws ECRCommunicationException
	 */
	@Override
	public Response capture(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException
	{
		log.debug("Entering capture (currency: {" + currency + "}, amount: {" + amount + "}, txId: {" + txId + "}, originalTxId: {" + originalTxId + "}, client: {" + client + "})");
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setTransactionId(txId);
			t.setMsgType(TecsMessageType.CAPTURE);

			try
			{
				// Long.valueOf rejects a null or non-numeric tid. Every such failure is reported
				// as an empty tid and then wrapped into an ECRException by the outer handler. The
				// same pattern recurs in every operation.
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}

			t.setPassword(password);
			t.setPaymentReason("");
			t.setOriginalTransactionId(originalTxId);
			t.setCurrency(currency);
			t.setTxOriginIdentifier(TecsTxOriginIdentifier.CAPTURE);
			t.setAmount(amount);
			t.setSrcid(String.valueOf(client));
			t.setLanguage(language);

			r = sendToTecs(t);
			
			((TecsResponse)r).setTransactionType(TransactionType.CAPTURE);

			if (r.isOk())
			{
				log.info("Capture of " + amount + " successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("Capture with TransactionID " + r.getTransactionId() + " not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error("Capture failed: " + e.getMessage());
			throw new ECRException(e);
		}

		log.debug("Leaving Capture with OK " + r.isOk());
		// The last transaction ID is recorded only when the request completes without an
		// exception. This happens whether or not the response is OK.
		transactionId = r.getTransactionId();
		return r;
	}

	/**
	 * Runs a purchase request with TECS Terminal.
	 * 
	 * @param txId
	 *            a unique transaction ID
	 * @param currency
	 *            currency as ISO alpha code (e.g. 'EUR')
	 * @param amount
	 *            as double. the card is charged with this amount.
	 * @param tip
	 *            tip amount included in the purchase
	 * @param reference
	 *            an alphanumeric character string for external reference. This string can be output on the customer receipt and on the list of
	 *            transactions.
	 * @param client
	 *            defines the client station of the terminal
	 * @param forceMotoTransaction
	 *            whether the transaction type should be Mail Order Telephone Order or not
	 * @return Response with response data
	 * @throws ECRException
	 * @throws ECRCommunicationException
	 */
	@Override
	public Response purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction)
			throws ECRException, ECRCommunicationException
	{
		log.debug("Entering purchase(txId: {" + txId + "}, currency: {" + currency + "}, amount: {" + amount + "}, tip: {" + tip + "}, Reference: {"
				+ reference + "}, Client: {" + client + "})");
		// The reference is validated before any message is built or any connection is opened. An
		// invalid reference therefore never reaches the terminal.
		if (!StringHelper.checkReference(reference))
		{
			log.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
		}
		
		Response r = new Response();
		TecsECR t = new TecsECR();
		
		try
		{
			t.setMsgType(TecsMessageType.PURCHASE);
			t.setTransactionId(txId);
			
			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setSrcid(String.valueOf(client));
			t.setPassword(password);
			t.setReceiptNumber(reference);
			t.setPaymentReason("");
			t.setCurrency(currency);
			// Amount and tip are sent as absolute values, so a negative purchase amount is charged
			// as positive. Other operations pass the amount unchanged.
			t.setAmount(Math.abs(amount));
			t.setTip(Math.abs(tip));
			t.setLanguage(language);

			// Without the MOTO flag, no origin identifier is set for a purchase. Whatever TecsECR
			// uses by default is sent.
			if (forceMotoTransaction)
				t.setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);

			r = sendToTecs(t);
			if (forceMotoTransaction)
			{
				((TecsResponse)r).setTransactionType(TransactionType.MOTO);
			}
			else
			{
				((TecsResponse)r).setTransactionType(TransactionType.PURCHASE);
			}

			if (r.isOk())
			{
				log.info("Purchase of " + currency + " " + r.getAmount() + " (incl. EUR " + r.getTipAmount() + " TIP) successfully completed with TransactionID "
						+ r.getTransactionId() + ".");
			}
			else
			{
				log.info("Purchase of " + currency + " " + r.getAmount() + " (incl. EUR " + r.getTipAmount() + " TIP) with TransactionID "
						+ r.getTransactionId() + " not successful. (" + r.getResponseCode() + ") " + r.getResponseText() + ".");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error("Error in Purchase: " + e.getMessage());
			throw new ECRException(e);
		}

		transactionId = r.getTransactionId();
		log.debug("Leaving Purchase with OK " + r.isOk());

		return r;
	}

	/**
	 * Runs a cancel request with TECS Terminal.
	 * 
	 * @param currency
	 *            currency as ISO alpha code (e.g. 'EUR')
	 * @param amount
	 *            as double
	 * @param txId
	 *            a unique transaction ID
	 * @param originalTxId
	 *            the Transaction ID of the referenced original transaction
	 * @param client
	 *            defines the client station of the terminal
	 * @return Response with response data
	 * @throws ECRException
	 * @throws ECRCommunicationException
	 */
	@Override
	public Response cancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException
	{
		log.debug("Entering cancel(currency: {" + currency + "}, amount: {" + amount + "}, txId: {" + txId + "}, originalTxId: {" + originalTxId
				+ "}, client: {" + client + "}");
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setTransactionId(txId);
			t.setMsgType(TecsMessageType.CANCELLATION);

			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}

			t.setPassword(password);
			t.setSrcid(String.valueOf(client));
			t.setOriginalTransactionId(originalTxId);
			t.setTxOriginIdentifier(TecsTxOriginIdentifier.FACE2FACE);
			t.setCurrency(currency);
			t.setAmount(amount);
			t.setLanguage(language);

			r = sendToTecs(t);
			r.setLanguage(language);
			((TecsResponse)r).setTransactionType(TransactionType.CANCEL);
			
			// Cancel responses are forced to report no signature, whatever the host returned.
			r.setSignature(false); // no signature for cancel

			if (r.isOk())
			{
				log.info("Cancel of " + currency + " " + amount + " successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("Cancel of " + currency + " " + amount + " with TransactionID " + r.getTransactionId() + " not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ECRException(e);
		}

		transactionId = r.getTransactionId();
		log.debug("Leaving cancel with OK " + r.isOk());
		return r;
	}

	/**
	 * Runs a refund request with TECS Terminal.
	 * 
	 * @param txId
	 *            a unique transaction ID
	 * @param currency
	 *            currency as ISO alpha code (e.g. 'EUR')
	 * @param amount
	 *            as double
	 * @param reference
	 *            an alphanumeric character string for external reference. This string can be output on the customer receipt and on the list of
	 *            transactions.
	 * @param client
	 *            defines the client station of the terminal
	 * @return Response with response data
	 * @throws ECRException
	 * @throws ECRCommunicationException
	 */
	@Override
	public Response refund(String txId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException
	{
		log.debug("Entering refund(txId: {" + txId + "}, currency: {" + currency + "}, amount: {" + amount + "}, reference: {" + reference
				+ "}, client: {" + client + "})");
		if (!StringHelper.checkReference(reference))
		{
			log.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.CREDIT_NOTE);

			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}

			t.setPassword(password);
			t.setTransactionId(txId);
			t.setCurrency(currency);
			t.setAmount(amount);
			t.setReceiptNumber(reference);
			t.setSrcid(String.valueOf(client));
			t.setLanguage(language);

			r = sendToTecs(t);
			((TecsResponse)r).setTransactionType(TransactionType.REFUND);
			r.setLanguage(language);

			if (r.isOk())
			{
				log.info("Refund of " + amount + " successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("Refund with TransactionID " + r.getTransactionId() + " not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ECRException(e);
		}

		transactionId = r.getTransactionId();
		log.debug("Leaving refund with OK " + r.isOk());
		return r;
	}

	/**
	 * Generates and sends the TECS-ECR Message to host
	 * 
	 * @param t
	 *            TECS-ECR message
	 * @return Returns the TECS Response
	 * @throws Exception
	 */
	private Response sendToTecs(TecsECR t) throws Exception
	{

		TecsResponse r = null;

		log.debug("Generate TECS-ECR Message");

		String message = t.generate();

		String res = "";
		Socket connection = null;
		log.debug("Sending Message to host");
		try
		{
			if (sslflag)
			{
				log.debug("Open SSL connection to " + host + ":" + port);

				SSLSocketFactory factory = getSSLSocketFactory();
				String proxyHost = System.getProperty("https.proxyHost");
				String proxyPort = System.getProperty("https.proxyPort");

				// Tunneling is used only when both https.proxyHost and https.proxyPort are set. A
				// non-numeric port makes Integer.parseInt throw NumberFormatException. That is not
				// an IOException, so it reaches the operation's generic handler and becomes an
				// ECRException.
				if (proxyHost != null && proxyPort != null)
				{
					log.debug("Using Proxy: " + proxyHost + ":" + proxyPort);
					Socket tunnel = new Socket(proxyHost, Integer.parseInt(proxyPort));
					// Closed in the finally block if the handshake or the SSL wrap fails.
					connection = tunnel;
					doTunnelHandshake(tunnel, proxyHost, Integer.parseInt(proxyPort));
					// The SSL socket is layered over the already-open tunnel. With autoClose true,
					// closing the SSL socket also closes the tunnel socket.
					connection = factory.createSocket(tunnel, host, port, true);
				}
				else
					connection = factory.createSocket(host, port);
			}
			else
			{
				log.debug("Open Connection to " + host + ":" + port);
				connection = new Socket(host, port);
			}
			if (connection.isConnected())
			{
				log.debug("Host connected.");
				// The timeout applies to every read below. A read that waits longer than this many
				// milliseconds raises SocketTimeoutException, which is reported as an
				// ECRCommunicationException.
				connection.setSoTimeout(timeout);

				log.debug("[SEND >>] " + message);

				InputStream in = connection.getInputStream();
				OutputStream out = connection.getOutputStream();
				out.write(message.getBytes());
				out.flush();

				// Each message is read whole by its length prefix, however the terminal's replies
				// are split or joined on the way.
				res = readMessage(in);
				log.debug("[RECV <<] " + res.replace("\0", ""));
				
				log.debug("Parsing Response and convert to TecsResponse");
				r = (TecsResponse) t.getResponse(res);
				// Get all "status" messages before the real transaction response data
				while (!res.trim().isEmpty() && !r.getMessageType().equals(TecsMessageType.TRANSACTION_RESPONSE.getCode()) && !r.getMessageType().equals(TecsMessageType.TERMINAL_STATUS.getCode()) && !r.getMessageType().equals(TecsMessageType.CONNECTION_STATUS.getCode()))
				{
					// read again once
					res = readMessage(in);
					log.debug("[RECV <<] " + res.replace("\0", ""));
					log.debug("Parsing Response and convert to TecsResponse");
					r = (TecsResponse) t.getResponse(res);
				}

				out.close();
				in.close();
			}
		}
		catch (ConnectException e)
		{
			log.debug("Can't connect to host.");
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			log.warn("Timeout is set to " + timeout + ". Probably too low! Need cleanup of transactions.");
			throw new ECRCommunicationException(e);
		}
		catch (SocketException e)
		{
			log.warn("Socket Exception. Need transaction cleanup. " + e.getMessage());
			e.printStackTrace();
			throw new ECRCommunicationException(e);
		}
		catch (IOException e)
		{
			log.warn("Connection lost. Need cleanup of transactions.");
			e.printStackTrace();
			throw new ECRCommunicationException(e);
		}
		finally
		{
			// Closing the socket is attempted on every path. Any Throwable from the close is
			// printed and swallowed, so it never hides the exception already in flight.
			try
			{
				log.debug("Closing client socket.");
				connection.close();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		// The return value is null when the socket reports itself as not connected. Callers cast
		// it and call methods on it without a check.
		return r;
	}

	/**
	 * Reads one message: its four-digit length, which counts itself, and then the rest. A stream
	 * that ends first gives what was read up to then.
	 */
	private static String readMessage(InputStream in) throws IOException
	{
		String length = new String(in.readNBytes(4), "UTF-8");
		if (length.length() < 4)
		{
			return length;
		}
		return length + new String(in.readNBytes(Integer.parseInt(length) - 4), "UTF-8");
	}

	private void doTunnelHandshake(Socket tunnel, String proxyHost, int proxyPort) throws IOException
	{

		OutputStream out = tunnel.getOutputStream();
		// The CONNECT target is the terminal host and port from the fields, not the parameters.
		// The parameters are only used in the error message.
		String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n" + "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n";
		byte[] b;
		try
		{
			// Unlikely to be anything other than ASCII
			b = msg.getBytes("ASCII7");
		}
		catch (UnsupportedEncodingException ignored)
		{
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();
		final byte[] replyBuf = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false;
		/* Done on first newline */

		InputStream in = tunnel.getInputStream();

		// The CONNECT reply is consumed byte by byte up to the first blank line. Any '\n' counts
		// toward the two needed, a '\r' is skipped without resetting the count, and any other byte
		// resets it. So "\r\n\r\n" and "\n\n" both end the header. Reading one byte at a time
		// leaves the tunnel positioned exactly after the proxy header, ready for the TLS
		// handshake.
		while (newlinesSeen < 2)
		{
			int i = in.read();
			if (i < 0)
			{
				throw new IOException("Unexpected EOF from proxy");
			}
			// Once the first newline is seen, headerDone stops further bytes from being stored.
			// Only the status line ends up in replyBuf, for the check below.
			if (i == '\n')
			{
				headerDone = true;
				++newlinesSeen;
			}
			else if (i != '\r')
			{
				newlinesSeen = 0;
				// The status line is kept to at most 200 bytes. Longer lines are cut, which does
				// not matter because only the leading "HTTP/1.x 200" is tested.
				if (!headerDone && replyLen < replyBuf.length)
				{
					replyBuf[replyLen++] = (byte) i;
				}
			}
		}

		/*
		 * Accept a 200 status line in HTTP/1.0 or HTTP/1.1.
		 */
		String replyStr;
		try
		{
			replyStr = new String(replyBuf, 0, replyLen, "ASCII7");
		}
		catch (UnsupportedEncodingException ignored)
		{
			replyStr = new String(replyBuf, 0, replyLen);
		}
		// Only a 200 status from HTTP/1.0 or HTTP/1.1 opens the tunnel. Any other reply, such as
		// 407, becomes an IOException. The caller then reports it as an ECRCommunicationException.
		if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200"))
		{
			throw new IOException("Unable to tunnel through " + proxyHost + ":" + proxyPort + ".  Proxy returns \"" + replyStr + "\"");
		}
	}

	/**
	 * Runs a PreAuth request with TECS-Terminal.
	 * 
	 * @param txId
	 *            a unique transaction ID
	 * @param currency
	 *            currency as ISO alpha code (e.g. 'EUR')
	 * @param amount
	 *            as double. the card is charged with this amount.
	 * @param reference
	 *            an alphanumeric character string for external reference. This string can be output on the customer receipt and on the list of
	 *            transactions.
	 * @param client
	 *            defines the client station of the terminal
	 * @return Response with response data
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */
	@Override
	public Response preauth(String txId, String currency, double amount, String reference, int client)
			throws ECRCommunicationException, ECRException
	{
		log.debug("Entering preauth (txId: {" + txId + "}, currency: {" + currency + "}, amount: {" + amount + "}, reference: {" + reference
				+ "}, Client: {" + client + "})");

		if (!StringHelper.checkReference(reference))
		{
			log.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setTransactionId(txId);
			// A preauthorization uses the PURCHASE message type. The PRE_AUTHORIZATION origin
			// identifier set below is what distinguishes it.
			t.setMsgType(TecsMessageType.PURCHASE);

			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}

			t.setPassword(password);
			t.setReceiptNumber(reference);
			t.setPaymentReason("");
			t.setCurrency(currency);
			t.setTxOriginIdentifier(TecsTxOriginIdentifier.PRE_AUTHORIZATION);
			t.setAmount(amount);
			t.setSrcid(String.valueOf(client));
			t.setLanguage(language);

			r = sendToTecs(t);
			((TecsResponse)r).setTransactionType(TransactionType.PREAUTH);
			r.setLanguage(language);

			if (r.isOk())
			{
				log.info("PreAuthorization of " + amount + " successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("PreAuthorization with TransactionID " + r.getTransactionId() + " not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error("PreAuthorization failed: " + e.getMessage());
			throw new ECRException(e);
		}

		transactionId = r.getTransactionId();
		log.debug("Leaving PreAuthorization with OK " + r.isOk());

		return r;
	}

	/**
	 * Runs a Cancel PreAuth request with TECS-Terminal.
	 * 
	 * @param currency
	 *            currency as ISO alpha code (e.g. 'EUR')
	 * @param amount
	 *            as double
	 * @param txId
	 *            a unique transaction ID
	 * @param originalTxId
	 *            the Transaction ID of the referenced original transaction
	 * @param client
	 *            defines the client station of the terminal
	 * @return Response with response data
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */
	@Override
	public Response preauthCancel(String currency, double amount, String txId, String originalTxId, int client)
			throws ECRException, ECRCommunicationException
	{
		// A preauth cancel is sent as an ordinary cancellation. Only the transaction type on the
		// returned response is changed afterwards. Any exception from cancel propagates as is.
		Response r = cancel(currency, amount, txId, originalTxId, client);
		((TecsResponse)r).setTransactionType(TransactionType.PREAUTH_CANCEL);
		r.setLanguage(language);
		return r;
	}
	/**
	 * Checks if connection is working and TECS can work (locked or not)
	 * 
	 * @return Response
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */
	@Override
	public Response status() throws ECRException, ECRCommunicationException
	{
		log.debug("Entering status()");
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			// Status-type operations carry no transaction ID, amount or client. Only the terminal,
			// password, currency and language are set.
			t.setMsgType(TecsMessageType.TERMINAL_STATUS);
			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);

			r = sendToTecs(t);
			((TecsResponse)r).setTransactionType(TransactionType.STATUS);
			r.setLanguage(language);

			if (r.isOk())
			{
				log.info("Status successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("Status not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ECRException(e);
		}
		log.debug("Leaving status with OK " + r.isOk());
		return r;
	}

	/**
	 * Open system menu on Terminal
	 *
	 * @return Response with response data
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */
	@Override
	public Response openSystemMenu() throws ECRException, ECRCommunicationException
	{
		log.debug("Entering openSystemMenu()");
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.SYSTEM_MENU);
			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);

			r = sendToTecs(t);
			((TecsResponse)r).setTransactionType(TransactionType.OPEN_SYSTEM_MENU);
			r.setLanguage(language);

			if (r.isOk())
			{
				log.info("OpenSystemMenu successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("OpenSystemMenu not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ECRException(e);
		}
		log.debug("Leaving OpenSystemMenu with OK " + r.isOk());
		return r;
	}

	/**
	 * Close batch of Terminal
	 * 
	 * @param client
	 *            defines the client station of the terminal
	 * @return Response with response data
	 * @throws ECRException
	 * @throws ECRCommunicationException
	 */
	@Override
	public Response closeBatch(int client) throws ECRException, ECRCommunicationException
	{
		log.debug("Entering closeBatch() witch client id " + client);
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.CLOSE_BATCH);
			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);

			r = sendToTecs(t);
			((TecsResponse)r).setTransactionType(TransactionType.CLOSE_BATCH);
			r.setLanguage(language);

			if (r.isOk())
			{
				log.info("Close batch successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("Close batch not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ECRException(e);
		}
		log.debug("Leaving Close batch with OK " + r.isOk());
		return r;
	}

	/**
	 * Runs a diagnosis with Terminal
	 * 
	 * @return Response with response data
	 * @throws ECRException
	 * @throws ECRCommunicationException
	 */
	@Override
	public Response diagnosis() throws ECRException, ECRCommunicationException
	{
		log.debug("Entering diagnosis()");
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.DIAGNOSIS);
			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);

			r = sendToTecs(t);
			((TecsResponse)r).setTransactionType(TransactionType.DIAGNOSIS);
			r.setLanguage(language);

			if (r.isOk())
			{
				log.info("diagnosis successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("diagnosis not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ECRException(e);
		}
		log.debug("Leaving diagnosis batch with OK " + r.isOk());
		return r;
	}

	/**
	 * Runs a restart of payment application on Terminal
	 * 
	 * @return Response with response data
	 * @throws ECRException
	 * @throws ECRCommunicationException
	 */
	@Override
	public Response restartPaymentApplication() throws ECRException, ECRCommunicationException
	{
		log.debug("Entering restart payment application");
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.KILL_APPLICATION);
			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);

			r = sendToTecs(t);
			((TecsResponse)r).setTransactionType(TransactionType.RESTART_APPLICATION);
			r.setLanguage(language);

			if (r.isOk())
			{
				log.info("restart payment application successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("restart payment application not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ECRException(e);
		}
		log.debug("Leaving restart payment application batch with OK " + r.isOk());
		return r;
	}

	/**
	 * Checks if connection between TECS gw and host system is still working
	 * 
	 * @return Response
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */
	@Override
	public Response connectionStatus() throws ECRException, ECRCommunicationException
	{
		log.debug("Entering connectionStatus()");
		Response r = new Response();

		try
		{
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.CONNECTION_STATUS);
			try
			{
				t.setTerminal(Long.valueOf(tid));
			}
			catch (Exception e)
			{
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);

			r = sendToTecs(t);
			((TecsResponse)r).setTransactionType(TransactionType.CONNECTION_STATUS);
			r.setLanguage(language);

			if (r.isOk())
			{
				log.info("connectionStatus successfully completed with TransactionID " + r.getTransactionId() + ".");
			}
			else
			{
				log.info("connectionStatus not successful.");
			}
		}
		catch (ECRCommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ECRException(e);
		}
		log.debug("Leaving connectionStatus batch with OK " + r.isOk());
		return r;
	}
	
	private void checkTid(String tid)
	{
		long tmpTID = 0l;
		try
		{
			// Long.parseLong throws on null, an empty string, a sign-less non-digit or a value
			// beyond the long range. Every such case is reported as "must be a number" before any
			// range test runs.
			tmpTID = Long.parseLong(tid);
		}
		catch (Exception e)
		{
			log.error("TID must be a number!");
			throw new IllegalArgumentException("TID must be a number!");
		}

		// A TID passes only if it is exactly the string "00000000" or its numeric value falls in
		// one of two inclusive ranges, 3510000 to 3699999 or 88090000 to 99099999. The literal is
		// compared as a string, so "0" parses to zero but is still rejected. Leading zeros count
		// for the range check only: "03510000" parses to 3510000 and is accepted.
		if (tid.equals("00000000") || (tmpTID >= 3510000 && tmpTID <= 3699999) || (tmpTID >= 88090000 && tmpTID <= 99099999)) {}
		else
		{
			log.error(EXCEPTION_MESSAGE_TID_WRONG);
			throw new IllegalArgumentException(EXCEPTION_MESSAGE_TID_WRONG);
		}
	}
	
	private void checkPassword(String password)
	{
		// Accepted passwords are the empty string or exactly 8 characters. Null, and any other
		// length such as 7 or 9, throws. The empty case passes even though the constant's message
		// says otherwise.
		if (password != null && (password.length() <= 0 || password.length() == 8)) {}
		else
		{
			log.error(EXCEPTION_MESSAGE_PASSWORD_WRONG);
			throw new IllegalArgumentException(EXCEPTION_MESSAGE_PASSWORD_WRONG);
		}
	}
}
