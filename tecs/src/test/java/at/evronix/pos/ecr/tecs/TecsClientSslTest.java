/*
 * Runs purchases over TLS against a stub terminal whose self-signed certificate is made during
 * setup: once directly, and twice through a small CONNECT proxy on a local port. Setup creates the
 * key pair, points the JVM trust store at it, and starts the terminal and a shared client. Each
 * proxy test sets the proxy properties inside its own body, and they are cleared after every test
 * so the next one connects directly.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.Response;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.TecsTerminal;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TecsClientSslTest
{
	private static TecsTerminal terminal;
	private static TecsClient client;

	@BeforeAll
	static void startTlsTerminal() throws Exception
	{
		Path keystore = Path.of("target", "tls-terminal.p12");
		// keytool refuses an alias that already exists, so a key store left from an earlier run is
		// removed first.
		Files.deleteIfExists(keystore);
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "terminal", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
				"-storepass", "changeit", "-keystore", keystore.toString()).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// These properties must be set before the client's first SSL connection, because the JVM
		// builds its default SSL context only once. The same store serves as the terminal's key
		// store and the client's trust store.
		System.setProperty("javax.net.ssl.trustStore", keystore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		terminal = TecsTerminal.start(0, "keystore=" + keystore, "storepass=changeit");
		client = new TecsClient("00000000", "", "localhost", terminal.getPort(), 5000, true);
	}

	@AfterAll
	static void stopTerminal() throws Exception
	{
		terminal.close();
	}

	@AfterEach
	void noProxy()
	{
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	@Test
	void purchaseOverSsl() throws Exception
	{
		Response r = client.purchase("6001", "EUR", 12.50, 0, "", 1, false);
		assertTrue(r.isOk());
		// The test expects the txId 6001 to come back padded with zeros to twenty digits.
		assertEquals("00000000000000006001", r.getTransactionId());
	}

	@Test
	void purchaseOverSslThroughAProxy() throws Exception
	{
		try (ServerSocket proxy = startProxy("HTTP/1.0 200 Connection established"))
		{
			useProxy(proxy);
			Response r = client.purchase("6002", "EUR", 8, 0, "", 1, false);
			assertTrue(r.isOk());
			assertEquals("00000000000000006002", r.getTransactionId());
		}
	}

	@Test
	void aRefusingProxyIsACommunicationFailure() throws Exception
	{
		try (ServerSocket proxy = startProxy("HTTP/1.1 403 Forbidden"))
		{
			useProxy(proxy);
			ECRCommunicationException e = assertThrows(ECRCommunicationException.class, () -> client.purchase("6003", "EUR", 8, 0, "", 1, false));
			// A refused tunnel surfaces as a communication failure whose message names the proxy
			// host and port.
			assertTrue(e.getMessage().contains("Unable to tunnel through localhost:" + proxy.getLocalPort()), e.getMessage());
		}
	}

	private static void useProxy(ServerSocket proxy)
	{
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
	}

	/**
	 * A CONNECT proxy that answers with the status line and, on 200, relays to the requested host.
	 */
	private static ServerSocket startProxy(String statusLine) throws IOException
	{
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			while (!server.isClosed())
			{
				try
				{
					Socket client = server.accept();
					InputStream in = client.getInputStream();
					StringBuilder header = new StringBuilder();
					// Reads byte by byte up to the blank line, so nothing after the CONNECT header
					// is consumed before relaying starts.
					while (!header.toString().endsWith("\r\n\r\n"))
					{
						int c = in.read();
						if (c < 0)
						{
							throw new EOFException();
						}
						header.append((char) c);
					}
					client.getOutputStream().write((statusLine + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					// A request line such as CONNECT localhost:51234 HTTP/1.1 splits into host
					// localhost and port 51234.
					String[] target = header.toString().split(" ")[1].split(":");
					if (!statusLine.contains(" 200 "))
					{
						client.close();
						continue;
					}
					Socket terminal = new Socket(target[0], Integer.parseInt(target[1]));
					// A new thread copies client to terminal while the accepting thread copies
					// back, so the proxy serves only one tunnel at a time.
					new Thread(() -> relay(client, terminal)).start();
					relay(terminal, client);
				}
				catch (IOException e)
				{
					// closed
				}
			}
		}).start();
		return server;
	}

	private static void relay(Socket from, Socket to)
	{
		// Closing both sockets when one direction ends also ends the other relay's blocked read.
		try (from; to)
		{
			from.getInputStream().transferTo(to.getOutputStream());
		}
		catch (IOException ignored)
		{
			// the other side closed
		}
	}
}
