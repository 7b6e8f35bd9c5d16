package at.evronix.pos.ecr.tecs;

import at.evronix.pos.ecr.Response;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * TecsECR create the TECS request message.
 * 
 */
class TecsECR {

	/**
	 * The message type. Is only converted to its numeric value when the request is generated.
	 */
	TecsMessageType msgType;

	/**
	 * The transaction Id. Initialized from the creation date (yyyyMMddHHmmssSS padded with leading '0',
	 * so that the result looks like 20 length string).
	 */
	String transactionId;
	
	/**
	 * Date and time when the transaction/message was generated.
	 * Default now.
	 */
	Date transactionDate;
	
	/**
	 * The transaction amount
	 */
	double amount;
	
	/**
	 * The tip amount, if the amount was already paid by card
	 */
	double tip;
	
	/**
	 * The ISO 4217 currency code.
	 */
	String currency;
	
	/**
	 * Numeric terminal ID
	 */
	long terminal;
	
	/**
	 * Optional merchant reference/receipt number. Default empty string. 
	 */
	String receiptNumber = "";
	
	
	/**
	 * Contains the reason why the transaction was performed and is included in the receipt.
	 * Can be left empty.
	 */
	String paymentReason;
	
	
	/**
	 * Contains the location where the transaction is executed 
	 * and is included in the receipt. Can be left empty.
	 */
	String transactionPlace;
	
	/**
	 * Contains an already given authorization number for the transaction to be executed 
	 * and is included in the receipt. Can be left empty.
	 */
	String authorizationNumber;
	
	/**
	 * Extra ECR data - default empty string
	 */
	String ecrData = "";
	
	/**
	 * The id of the transaction, that should be modified (capture,reversal,dcc,gratuity,...)
	 */
	String originalTransactionId;
	
	/**
	 * TxOriginIdentifier
	 */
	TecsTxOriginIdentifier txoriginidentifier;
	/**
	 * The password sent with the request.
	 */
	
	String password;
	/**
	 * The Source ID - aka TMS Client-ID
	 */
	String srcid;

	/**
	 * The Language used for Text on Display and Print from the Terminal
	 */
	String language;
	
	/**
	 * Initializes the defaults.
	 */
	public TecsECR() {
		// The pattern starts with four literal zeros, so the id is 4 + 16 = 20 digits, e.g.
		// "00002024031512304512", which fits the %020d field in generate().
		Format formatter = new SimpleDateFormat("0000yyyyMMddHHmmssSS");
		transactionDate = new Date();
		transactionId=formatter.format(transactionDate);	
		paymentReason="";
		transactionPlace="";
		authorizationNumber="";
		srcid="01";
		txoriginidentifier=TecsTxOriginIdentifier.FACE2FACE;
		language = "EN";
	}	
	public String getSrcid() {
		return srcid;
	}

	public void setSrcid(String srcid) {
		this.srcid = srcid;
	}
	public String getPassword() {
		return password;
	}

	public void setPassword(String pwd) {
		password = pwd;
	}

	public Response getResponse(String message) {
		TecsResponse res = new TecsResponse(message);
		// if client did not set the amount , do it! The amount includes the tip, as sent.
		if (res.getAmount()==0)
			res.setAmount(getAmount() + getTip());
		res.setTipAmount(getTip());
		res.setCurrency(getCurrency());
		res.setTerminal(""+getTerminal());
		String hardwareTerminalId = res.getHardwareTerminalID();
		if (hardwareTerminalId !=null && !hardwareTerminalId.isEmpty() && !hardwareTerminalId.equals(""+getTerminal())){
			res.setDiagnosisReturnsDifferentTID(true);
		}
		res.setReference(getReceiptNumber());
		res.setClientId(getSrcid());
		res.setLanguage(getLanguage());
		return res;
	}

	/**
	 * Generates the TECS message with the values set before.
	 * @return the TECS string that should send to the terminal.
	 */
	public String generate() {
		String msg = "";
		try {

			//"00000000063017360024"
			// Parsing as long requires the id to be all digits and at most 19 significant digits;
			// a non-numeric id throws and generate() returns no message.
			msg += String.format("%020d", Long.parseLong(transactionId));
	
			// Nachrichtentyp
			msg += msgType.getCode();
			// Zeitstempel
			Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			msg += formatter.format(transactionDate);
			
			// Round-trips through Integer so the source id is always two digits, e.g. "1" becomes
			// "01"; a non-numeric or null id throws here.
			msg += String.format("%02d", Integer.valueOf(getSrcid()));
			
			String indicator="0";
			// Only CAPTURE, GRATUITY and CANCELLATION carry the original id in the 40-char field
			// and set indicator "2"; all other types send 40 spaces and indicator "0".
			switch(msgType) {
				case CAPTURE:
					msg += String.format("%1$-40s", "TXID"+originalTransactionId);
					indicator="2";
					break;
				case GRATUITY:
				case CANCELLATION:
					msg += String.format("%1$-40s", "TXID"+originalTransactionId);
					indicator="2";
					break;
				default:
					msg += "                                        ";
					break;
			}
				
			msg += "    ";
			
			// Sum amount and tip - all must be a dest amount
			BigDecimal totalAmount = new BigDecimal(amount);
			totalAmount = totalAmount.add(BigDecimal.valueOf(tip));

			// Transaction Amount
			formatter = new DecimalFormat("00000000000");
			// Amount in cents, 11 digits: 12.34 gives "00000001234". DecimalFormat rounds
			// half-even, so 0.005 cents does not always round up.
			msg += formatter.format(totalAmount.doubleValue() * 100);
			if(getTip()>0){
				// The tip is also sent separately in cents through the extra data, e.g. 1.5
				// becomes "TIP=150;", replacing any previous extra data.
				setEcrData("TIP=" + (int) Math.round(getTip() * 100) + ";");
			}

			// Currency
			if(3 != currency.length()) {
				throw new Exception("Invalid length for currency field! Must be 3 chars.");
			}
			msg += currency;

			// TID of receiver
			formatter = new DecimalFormat("00000000");
			msg += formatter.format(terminal);

			// Customer/Merchant receipt number
			msg += String.format("%-20.20s", receiptNumber);
			
			// Payment Reason
			msg +=String.format("%-39.39s",paymentReason);
			// Transaction Place
			msg +=String.format("%-13.13s",transactionPlace);
			// Authorization Number
			msg +=String.format("%-9.9s", authorizationNumber);
			
			// PAY/ONLY
			msg +=indicator;
			// A null password is formatted as the text "null" padded to eight characters.
			msg +=String.format("%-8s", password);
			//EXTRA DATA
			msg +=String.format("%-250s", ecrData);
			// Language
			msg +=language;
			// Currency
			msg +=currency;
			// Decimals
			msg +="01";
			// TX Identifier
			msg += txoriginidentifier.getCode();
			// DCC Parameter
			msg += String.format("%-50s","");
			formatter = new DecimalFormat("0000");
			// The four-digit prefix counts itself: a 600-char body gives "0604" and a 604-char
			// message.
			msg = formatter.format(msg.length() + 4) + msg;

		} catch (Exception e) {

			// No message is returned in part: the caller gets the error instead of sending it.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return msg;
	}


	public TecsMessageType getMsgType() {
		return msgType;
	}

	public void setMsgType(TecsMessageType msgType) {
		this.msgType = msgType;
	}
	public TecsTxOriginIdentifier getTxOriginIdentifier() {
		return txoriginidentifier;
	}

	public void setTxOriginIdentifier(TecsTxOriginIdentifier txoriginidentifier) {
		this.txoriginidentifier = txoriginidentifier;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getTip() {
		return tip;
	}

	public void setTip(double tip) {
		this.tip = tip;
	}
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getTerminal() {
		return terminal;
	}

	public void setTerminal(long terminal) {
		this.terminal = terminal;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}
	public String getPaymentReason() {
		return paymentReason;
	}

	public void setPaymentReason(String paymentReason) {
		this.paymentReason = paymentReason;
	}
	public String getTransactionPlace() {
		return transactionPlace;
	}

	public void setTransactionPlace(String transactionPlace) {
		this.transactionPlace = transactionPlace;
	}
	public String getAuthorizationNumber() {
		return authorizationNumber;
	}

	public void setAuthorizationNumber(String authorizationNumber) {
		this.authorizationNumber = authorizationNumber;
	}

	public String getEcrData() {
		return ecrData;
	}

	/**
	 * Sets extra data into the request. The value is padded to 250 chars when the message is generated.
	 * 
	 * @param ecrData arbitrary data
	 */
	private void setEcrData(String ecrData) {
		this.ecrData = ecrData;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getOriginalTransactionId() {
		return originalTransactionId;
	}

	public void setOriginalTransactionId(String originalTransactionId) {
		this.originalTransactionId = originalTransactionId;
	}

	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
}
