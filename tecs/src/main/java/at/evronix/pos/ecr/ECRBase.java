/*
 * Holds the connection settings that every ECR client starts from and declares the payment and
 * terminal operations each client implements, every one answering with a Response. The
 * constructors chain from fewest to most arguments, and each fills the arguments it lacks from
 * ecr.properties. That file is read once into a static Properties when the class is first
 * initialized. Subclasses work from the protected fields as their settings.
 */
package at.evronix.pos.ecr;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the ECR clients: the connection settings and the payment operations. Each setting that a
 * constructor is not given comes from the file ecr.properties on the classpath.
 */
public abstract class ECRBase
{
	/**
	 * Loaded during class initialization, before any constructor runs; an IOException becomes an
	 * UncheckedIOException, which the JVM reports as an ExceptionInInitializerError.
	 */
	private static final Properties SETTINGS = loadSettings();

	/**
	 * getClass() names the logger after the concrete subclass rather than ECRBase.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected String tid;
	protected String password;
	protected String host;
	protected int port;
	/**
	 * The socket timeout in milliseconds.
	 */
	protected int timeout;
	protected boolean sslflag;
	protected String language;
	protected String currency;
	/**
	 * The transaction id of the last completed operation.
	 */
	protected String transactionId;

	protected ECRBase()
	{
		// Only tid and password come from the properties here; the two-argument constructor
		// supplies the rest.
		this(SETTINGS.getProperty("tid"), SETTINGS.getProperty("password"));
	}

	protected ECRBase(String tid, String password)
	{
		// port and timeout must be decimal integers in ecr.properties, or Integer.parseInt throws
		// NumberFormatException; a missing ssl entry parses as false.
		this(tid, password, SETTINGS.getProperty("host"), Integer.parseInt(SETTINGS.getProperty("port")),
				Integer.parseInt(SETTINGS.getProperty("timeout")), Boolean.parseBoolean(SETTINGS.getProperty("ssl")));
	}

	protected ECRBase(String tid, String password, String host, int port, int timeout, boolean ssl)
	{
		// The null passed here, and the one passed by the next constructor, makes the
		// eight-argument constructor fall back to the language and currency properties.
		this(tid, password, host, port, timeout, ssl, null);
	}

	protected ECRBase(String tid, String password, String host, int port, int timeout, boolean ssl, String language)
	{
		this(tid, password, host, port, timeout, ssl, language, null);
	}

	protected ECRBase(String tid, String password, String host, int port, int timeout, boolean ssl, String language, String currency)
	{
		this.tid = tid;
		this.password = password;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.sslflag = ssl;
		// Only null falls back to the property; an empty string is kept as given.
		this.language = language != null ? language : SETTINGS.getProperty("language");
		this.currency = currency != null ? currency : SETTINGS.getProperty("currency");
	}

	private static Properties loadSettings()
	{
		Properties settings = new Properties();
		try (InputStream in = ECRBase.class.getResourceAsStream("/ecr.properties"))
		{
			settings.load(in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return settings;
	}

	/**
	 * @return the Implementation-Version of this package, or <code>null</code> where there is none.
	 */
	public static String getImplementationVersion()
	{
		// The value is read from the manifest of the jar that loaded this class.
		return ECRBase.class.getPackage().getImplementationVersion();
	}

	/**
	 * @return the JVM's default SSLSocketFactory, which follows the javax.net.ssl.trustStore settings.
	 */
	protected SSLSocketFactory getSSLSocketFactory()
	{
		// The default factory is built once per JVM from the trust store properties in force at
		// that moment, so those properties must be set before the first SSL connection.
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * purchase, refund and preauth take a new txId and a reference; capture, cancel and
	 * preauthCancel take a new txId plus the originalTxId of the transaction they act on.
	 */
	public abstract Response purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction)
			throws ECRException, ECRCommunicationException;

	public abstract Response capture(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException;

	public abstract Response cancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException;

	public abstract Response refund(String txId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException;

	public abstract Response preauth(String txId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException;

	public abstract Response preauthCancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException;

	public abstract Response status() throws ECRException, ECRCommunicationException;

	public abstract Response openSystemMenu() throws ECRException, ECRCommunicationException;

	public abstract Response closeBatch(int client) throws ECRException, ECRCommunicationException;

	public abstract Response diagnosis() throws ECRException, ECRCommunicationException;

	public abstract Response restartPaymentApplication() throws ECRException, ECRCommunicationException;

	public abstract Response connectionStatus() throws ECRException, ECRCommunicationException;
}
