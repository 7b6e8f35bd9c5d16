/*
 * Carries the outcome of one terminal operation: the success flag, the response code and text,
 * card and transaction details, batch totals and terminal diagnosis data. A client fills it
 * through the protected setters and returns it, and the caller reads it through the public
 * getters; only the signature, tip and language setters are public. Fields that an operation does
 * not set keep the Java defaults of null, false or zero, except responseCode and brand, which
 * start empty. The merchant header is static, so it is shared by every instance.
 */
package at.evronix.pos.ecr;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The result of an ECR operation. The client fills it in from the terminal's answer; the caller
 * reads it through the getters.
 */
public class Response
{
	/**
	 * The merchant header shared by every response.
	 */
	private static String[] merchantHeader;

	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());
	private String transactionId;
	/**
	 * A java.util.Date is mutable, and the getter hands out the stored object itself.
	 */
	private Date transactionDate;
	private String authCode;
	/**
	 * Stays false until a client sets it, so a Response that was never filled reports failure.
	 */
	private boolean ok;
	/**
	 * getResponseCode() returns an empty string rather than null until an answer sets the code;
	 * brand starts empty in the same way.
	 */
	private String responseCode = "";
	private String responseText;
	private TransactionType transactionType;
	private String expiry;
	private String PAN;
	/**
	 * In the TECS client tests this holds the masked number: twelve X characters followed by the
	 * last four digits.
	 */
	private String cardNumber;
	private String acquirer;
	private String brand = "";
	private String vu;
	private String operator;
	private String serialNo;
	private String stan;
	private String serviceCode;
	/**
	 * These four totals are filled by a batch close. In the TECS tests the credit pair counts
	 * purchases that were not cancelled and the debit pair counts refunds; for example, purchases
	 * of 12.50 and 8 give a count of 2 and an amount of 20.50.
	 */
	private int totalCountCredit;
	private double totalAmountCredit;
	private int totalCountDebit;
	private double totalAmountDebit;
	private String hardwareTerminal;
	private String host;
	private String networkMedia;
	private String swVersion;
	private String packageVersion;
	private String terminalIpAddress;
	private String terminalSubnetMask;
	private String terminalGateway;
	private String macAddress;
	private boolean contactless;
	private boolean signature;
	private String CVM;
	private String applicationIdentifier;
	private String actionCode;
	private String clientId;
	/**
	 * In the TECS tests this is the charged total, tip included: 10.00 with a 1.50 tip gives
	 * 11.50.
	 */
	private double amount;
	private double tipAmount;
	private String reference;
	private String terminal;
	private String currency;
	private String language;
	private boolean diagnosisReturnsDifferentTID;

	public Response()
	{
	}

	/**
	 * Returns the shared array itself, so a change to its elements shows in every Response.
	 */
	public static String[] getMerchantHeader()
	{
		return merchantHeader;
	}

	public static void setMerchantHeader(String[] header)
	{
		// Replaces the header for all instances at once; the array is stored as given.
		merchantHeader = header;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	protected void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	public Date getTransactionDate()
	{
		return transactionDate;
	}

	protected void setTransactionDate(Date transactionDate)
	{
		this.transactionDate = transactionDate;
	}

	public String getAuthCode()
	{
		return authCode;
	}

	protected void setAuthCode(String authCode)
	{
		this.authCode = authCode;
	}

	/**
	 * This is the success flag; on failure getResponseCode() still gives the reason, such as 0012
	 * for an unknown original transaction in the TECS tests.
	 */
	public boolean isOk()
	{
		return ok;
	}

	protected void setOk(boolean ok)
	{
		this.ok = ok;
	}

	public String getResponseCode()
	{
		return responseCode;
	}

	protected void setResponseCode(String responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseText()
	{
		return responseText;
	}

	protected void setResponseText(String responseText)
	{
		this.responseText = responseText;
	}

	public TransactionType getTransactionType()
	{
		return transactionType;
	}

	protected void setTransactionType(TransactionType transactionType)
	{
		this.transactionType = transactionType;
	}

	public String getExpiry()
	{
		return expiry;
	}

	protected void setExpiry(String expiry)
	{
		this.expiry = expiry;
	}

	public String getPAN()
	{
		return PAN;
	}

	protected void setPAN(String PAN)
	{
		this.PAN = PAN;
	}

	public String getCardNumber()
	{
		return cardNumber;
	}

	protected void setCardNumber(String cardNumber)
	{
		this.cardNumber = cardNumber;
	}

	public String getAcquirer()
	{
		return acquirer;
	}

	protected void setAcquirer(String acquirer)
	{
		this.acquirer = acquirer;
	}

	public String getBrand()
	{
		return brand;
	}

	protected void setBrand(String brand)
	{
		this.brand = brand;
	}

	public String getVu()
	{
		return vu;
	}

	protected void setVu(String vu)
	{
		this.vu = vu;
	}

	public String getOperator()
	{
		return operator;
	}

	protected void setOperator(String operator)
	{
		this.operator = operator;
	}

	public String getSerialNo()
	{
		return serialNo;
	}

	protected void setSerialNo(String serialNo)
	{
		this.serialNo = serialNo;
	}

	public String getStan()
	{
		return stan;
	}

	protected void setStan(String stan)
	{
		this.stan = stan;
	}

	public String getServiceCode()
	{
		return serviceCode;
	}

	protected void setServiceCode(String serviceCode)
	{
		this.serviceCode = serviceCode;
	}

	public int getTotalCountCredit()
	{
		return totalCountCredit;
	}

	protected void setTotalCountCredit(int totalCountCredit)
	{
		this.totalCountCredit = totalCountCredit;
	}

	public double getTotalAmountCredit()
	{
		return totalAmountCredit;
	}

	protected void setTotalAmountCredit(double totalAmountCredit)
	{
		this.totalAmountCredit = totalAmountCredit;
	}

	public int getTotalCountDebit()
	{
		return totalCountDebit;
	}

	protected void setTotalCountDebit(int totalCountDebit)
	{
		this.totalCountDebit = totalCountDebit;
	}

	public double getTotalAmountDebit()
	{
		return totalAmountDebit;
	}

	protected void setTotalAmountDebit(double totalAmountDebit)
	{
		this.totalAmountDebit = totalAmountDebit;
	}

	public String getHardwareTerminal()
	{
		return hardwareTerminal;
	}

	protected void setHardwareTerminal(String hardwareTerminal)
	{
		this.hardwareTerminal = hardwareTerminal;
	}

	public String getHost()
	{
		return host;
	}

	protected void setHost(String host)
	{
		this.host = host;
	}

	public String getNetworkMedia()
	{
		return networkMedia;
	}

	protected void setNetworkMedia(String networkMedia)
	{
		this.networkMedia = networkMedia;
	}

	public String getSwVersion()
	{
		return swVersion;
	}

	protected void setSwVersion(String swVersion)
	{
		this.swVersion = swVersion;
	}

	public String getPackageVersion()
	{
		return packageVersion;
	}

	protected void setPackageVersion(String packageVersion)
	{
		this.packageVersion = packageVersion;
	}

	public String getTerminalIpAddress()
	{
		return terminalIpAddress;
	}

	protected void setTerminalIpAddress(String terminalIpAddress)
	{
		this.terminalIpAddress = terminalIpAddress;
	}

	public String getTerminalSubnetMask()
	{
		return terminalSubnetMask;
	}

	protected void setTerminalSubnetMask(String terminalSubnetMask)
	{
		this.terminalSubnetMask = terminalSubnetMask;
	}

	public String getTerminalGateway()
	{
		return terminalGateway;
	}

	protected void setTerminalGateway(String terminalGateway)
	{
		this.terminalGateway = terminalGateway;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	protected void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public boolean isContactless()
	{
		return contactless;
	}

	protected void setContactless(boolean contactless)
	{
		this.contactless = contactless;
	}

	public boolean isSignature()
	{
		return signature;
	}

	/**
	 * Public, like setTipAmount and setLanguage, so code outside the client's package can set it.
	 */
	public void setSignature(boolean signature)
	{
		this.signature = signature;
	}

	public String getCVM()
	{
		return CVM;
	}

	protected void setCVM(String CVM)
	{
		this.CVM = CVM;
	}

	public String getApplicationIdentifier()
	{
		return applicationIdentifier;
	}

	protected void setApplicationIdentifier(String applicationIdentifier)
	{
		this.applicationIdentifier = applicationIdentifier;
	}

	public String getActionCode()
	{
		return actionCode;
	}

	protected void setActionCode(String actionCode)
	{
		this.actionCode = actionCode;
	}

	public String getClientId()
	{
		return clientId;
	}

	protected void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public double getAmount()
	{
		return amount;
	}

	protected void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getTipAmount()
	{
		return tipAmount;
	}

	public void setTipAmount(double tipAmount)
	{
		this.tipAmount = tipAmount;
	}

	public String getReference()
	{
		return reference;
	}

	protected void setReference(String reference)
	{
		this.reference = reference;
	}

	public String getTerminal()
	{
		return terminal;
	}

	protected void setTerminal(String terminal)
	{
		this.terminal = terminal;
	}

	public String getCurrency()
	{
		return currency;
	}

	protected void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * @return <code>true</code> if a diagnosis reported another TID than the one the client uses.
	 */
	protected boolean isDiagnosisReturnsDifferentTID()
	{
		// Set by a diagnosis; the TECS tests see true when the terminal reports a different TID
		// from the one the client was built with.
		return diagnosisReturnsDifferentTID;
	}

	protected void setDiagnosisReturnsDifferentTID(boolean diagnosisReturnsDifferentTID)
	{
		this.diagnosisReturnsDifferentTID = diagnosisReturnsDifferentTID;
	}

	protected String getHardwareTerminalID()
	{
		// Returns the same field as getHardwareTerminal().
		return hardwareTerminal;
	}
}
