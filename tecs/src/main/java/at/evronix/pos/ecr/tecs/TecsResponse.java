/*
 * Parses a fixed-width TECS terminal reply into the inherited Response fields, all inside the
 * constructor. A position cursor starts after the four-character prefix and moves forward by each
 * field's width. Several fields hold semicolon-separated KEY=value entries that are scanned for
 * known keys. Any exception stops parsing, keeps what was already set, and stores response code
 * 9999 if no code had been read yet. TecsECR.getResponse builds this object from the raw reply and
 * then fills in request-side values through the setters redeclared here.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The TecsResponse extends the Response by Tecs specific functionality to receive data from the terminal.
 */
public class TecsResponse extends Response {

    /**
     * Store the message type.
     */
    private String messageType;

    /**
     * Constructs a new response and parses the response message.
     *
     * @param message The fixed-width TECS message containing the payment response.
     */
    public TecsResponse(String message) {
        log.debug("Parsing TecsClient response");
        // Fields are read strictly in order, so a message shorter than a field's end throws
        // StringIndexOutOfBoundsException here. The outer catch ends parsing at that point, and
        // later fields stay unset.
        try {
            // 1. Transaction ID -> transactionId
            // pos,length
            int pos = 4;
            String txId = message.substring(pos, pos + 20);
            setTransactionId(txId);
            log.debug("TransactionId {" + getTransactionId() + "}");

            // 2. Message Type
            pos += 20;
            String msgType = message.substring(pos, pos + 4);
            setMessageType(msgType);
            log.debug("MessageType {" + getMessageType() + "}");

            // 3. transaction date
            pos += 4;
            // A date that cannot be parsed is only printed, and parsing goes on with the cursor
            // already moved past it. A message too short to hold the date still reaches the outer
            // catch.
            try {
                DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String txDate = message.substring(pos, pos + 14);
                Date date = formatter.parse(txDate);
                setTransactionDate(date);
                log.debug("TransactionDate {" + getTransactionDate() + "}");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // 4. AuthCode
            pos += 14;
            String authCode = message.substring(pos, pos + 9).trim();
            // A blank auth code does not call the setter, so whatever value Response already holds
            // is kept.
            if (!"".equals(authCode)) {
                setAuthCode(authCode);
            }
            log.debug("AuthCode {" + getAuthCode() + "}");

            // 5. Response Code
            pos += 9;
            String rc = message.substring(pos, pos + 4);
            // Only these four codes mark the reply as ok; any other code is stored without calling
            // setOk.
            if (("0000".equals(rc)) || ("8018".equals(rc)) ||
                    ("8019".equals(rc)) || ("8020".equals(rc)))
                setOk(true);
            setResponseCode(rc);
            log.debug("ResponseCode {" + getResponseCode() + "}");

            // 6. Response Status
            pos += 4;
            String rcText = message.substring(pos, pos + 80).trim();
            setResponseText(rcText);
            log.debug("ResponseText {" + getResponseText() + "}");

            // 7. Transaction Type -> transactionType
            pos += 80;
            String txType = message.substring(pos, pos + 2).trim();
            // The two-character field is trimmed, and only "L" maps to PURCHASE; everything else
            // becomes UNKNOWN.
            setTransactionType(txType.equals("L") ? TransactionType.PURCHASE : TransactionType.UNKNOWN);
            log.debug("TransactionType {" + getTransactionType() + " " + txType +"}");

            // 8. Terminal Info - PAN/SBLZ + ExpDate
            pos += 2;
            String cardResult = message.substring(pos, pos + 40).trim();
            // The card field is split on underscores, and nothing is set unless there is at least
            // one underscore.
            String[] cardArray = cardResult.split("_");
            if (cardArray.length > 1) {
                if (cardArray[1].length() == 4) {
                    // Swaps the two halves of a four-character second part, so "2512" becomes
                    // "12/25"; any other length leaves expiry unset.
                    setExpiry(cardArray[1].substring(2) + "/" + cardArray[1].substring(0, 2));
                    log.debug("Expire {" + getExpiry() + "}");
                }
                setPAN(cardArray[0]);

                // store only the last four digits
                String fourdigits = cardArray[0].substring(cardArray[0].length()-4);
                String truncatted = String.format("%1$16s", fourdigits);
                truncatted = truncatted.replace(" ", "X");

                setCardNumber(truncatted);
                log.debug("Card {" + getCardNumber() + "}");
            }

            // 9. Terminal Info - Acquirer Info
            pos += 40;
            String acquirer = message.substring(pos, pos + 40).trim();
            // Splitting an empty string still yields one empty element, so the acquirer is always
            // set, possibly to "", while the brand is set only when a second element exists.
            String[] ccArray = acquirer.split(";");
            if (ccArray.length > 0)
                setAcquirer(ccArray[0]);
            log.debug("Acquirer {" + getAcquirer() + "}");
            if (ccArray.length > 1)
                setBrand(ccArray[1]);
            log.debug("Brand {" + getBrand() + "}");

            // 10. Terminal Info - VU / VERSION
            pos += 40;
            String vu = message.substring(pos, pos + 15).trim();
            setVu(vu.intern());
            log.debug("VU {" + getVu() + "}");

            // 11. Terminal Info - Operator
            pos += 15;
            String operator = message.substring(pos, pos + 12).trim();
            setOperator(operator);
            log.debug("Operator {" + getOperator() + "}");

            // 12. Terminal Info - Serial No
            pos += 12;
            String serial = message.substring(pos, pos + 9).trim();
            setSerialNo(serial);
            log.debug("Serial {" + getSerialNo() + "}");

            // 13. Settlement Code - not in response object?
            pos += 9;

            // 15. Reversal Info - STAN
            pos += 20;
            String stan = message.substring(pos, pos + 6);
            // Unlike most fields, the six-character STAN is stored untrimmed.
            setStan(stan);
            log.debug("STAN {" + getStan() + "}");

            // 16. Reversal Info - PAD, not in response object
            pos += 6;

            // 17. Service Code
            pos += 6;
            String svc = message.substring(pos, pos + 3).trim();
            setServiceCode(svc);
            log.debug("ServiceCode {" + getServiceCode() + "}");

            // 18. ECR data
            //	EOD=TOTAL:<TotalECRCount>:<TotalECRAmount>:<TotalPOSCount>:<TotalPOSAmount>
            pos += 3;
            // ECR data is a list of KEY=value or KEY:... entries, with keys matched by
            // case-insensitive prefix and checked in the order below.
            String ecrData = message.substring(pos, pos + 250).trim();
            log.debug("ECRData {" + ecrData + "}");
            String[] ecrDataArray = ecrData.split(";");
            for (String ele : ecrDataArray) {
                if (ele.toUpperCase().startsWith("EOD=TOTAL")) {
                    // For "EOD=TOTAL:3:12345:1:500", the credit count becomes 3 with amount
                    // 123.45, and the debit count becomes 1 with amount 5.00. A missing or
                    // non-numeric part logs the error, and the totals after it stay unset.
                    String[] tmp = ele.split(":");
                    try {
                        setTotalCountCredit(Integer.parseInt(tmp[1]));
                        // A total of "0" is taken literally; other values are in cents.
                        setTotalAmountCredit(tmp[2].equals("0") ? 0 : bcdAmountToDouble(tmp[2]));
                        setTotalCountDebit(Integer.parseInt(tmp[3]));
                        setTotalAmountDebit(tmp[4].equals("0") ? 0 : bcdAmountToDouble(tmp[4]));
                    } catch (Exception e) {
                        log.debug("Can't parse EOD tx count or eod amount! " + e);
                    }
                } else if (ele.toUpperCase().startsWith("TID")) {
                    //NOTE! The device sends back the "short" TID, leading zeros are stripped.
                    try {
                        // Strips leading zeros but keeps one zero, so "00012345" becomes "12345"
                        // and "000" becomes "0". That makes it comparable with the long terminal
                        // id as a string in TecsECR.getResponse.
                        setHardwareTerminal(ele.split("=")[1].replaceFirst("^0+(?!$)", ""));
                    } catch (Exception e) {
                        log.debug("Can't parse TID " + e);
                    }

                } else if (ele.toUpperCase().startsWith("HOST")) {
                    try {
                        setHost(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse HOST " + e);
                    }
                } else if (ele.toUpperCase().startsWith("MEDIA")) {
                    try {
                        setNetworkMedia(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse MEDIA " + e);
                    }
                } else if (ele.toUpperCase().startsWith("NAT")) {
                    try {
                        setSwVersion(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse NAT " + e);
                    }
                } else if (ele.toUpperCase().startsWith("PKG")) {
                    try {
                        setPackageVersion(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse PKG " + e);
                    }
                }
            }

            //for ELVs
            if ((getBrand() != "") && (getBrand().toUpperCase().equals("ELV")) && (ecrData != "")) {
                // For ELV payments, the masked card number is replaced by the BLZ and KTO values
                // joined with "D", so entries BLZ=12000 and KTO=987 give "12000D987".
                if ((ecrData.toUpperCase().contains("BLZ")) && (ecrData.toUpperCase().contains("KTO"))) {
                    String ELVBank = "";
                    String ELVKTO = "";
                    for (String item : ecrData.split(";")) {
                        // Matches any entry containing the key anywhere, and a later match
                        // overwrites an earlier one.
                        if (item.toUpperCase().contains("BLZ")) {
                            ELVBank = item.substring(item.indexOf('=') + 1);
                        }
                        if (item.toUpperCase().contains("KTO")) {
                            ELVKTO = item.substring(item.indexOf('=') + 1);
                        }
                    }
                    setCardNumber(String.format("%1$sD%2$s", ELVBank, ELVKTO));
                }
            }

            // 19. Components
            pos += 250;
            // Exchange rate, transaction amount, balance amount, merchant name and address are
            // only logged, but their widths still move the cursor.
            String exchangeRate = message.substring(pos, pos + 20).trim();
            log.debug("ExchangeRate {" + exchangeRate + "}");
            pos += 20;
            String transactionAmount = message.substring(pos, pos + 20).trim();
            log.debug("TransactionAmount {" + transactionAmount + "}");
            pos += 20;
            String balanceAmount = message.substring(pos, pos + 20).trim();
            log.debug("BalanceAmount {" + balanceAmount + "}");
            pos += 20;
            String merchantName = message.substring(pos, pos + 25).trim();
            log.debug("MerchantName {" + merchantName + "}");
            pos += 25;
            String merchantAddress = message.substring(pos, pos + 50).trim();
            log.debug("MerchantAddress {" + merchantAddress + "}");
            pos += 50;
            String receiptHeader = message.substring(pos, pos + 100).trim();
            log.debug("ReceiptHeader {" + receiptHeader + "}");
            // Receipt header entries give the terminal's network settings as IP=, SM=, GW= and
            // MAC= pairs; an entry without "=" only logs the failure.
            String[] receiptHeaderArray = receiptHeader.split(";");
            for (String ele : receiptHeaderArray) {
                if (ele.toUpperCase().startsWith("IP")) {
                    try {
                        setTerminalIpAddress(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse IP " + e);
                    }
                } else if (ele.toUpperCase().startsWith("SM")) {
                    try {
                        setTerminalSubnetMask(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse SM " + e);
                    }
                } else if (ele.toUpperCase().startsWith("GW")) {
                    try {
                        setTerminalGateway(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse GW " + e);
                    }
                } else if (ele.toUpperCase().startsWith("MAC")) {
                    try {
                        setMacAddress(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse MAC " + e);
                    }
                }
            }
            pos += 100;
            String receiptFooter = message.substring(pos, pos + 100).trim();
            log.debug("ReceiptFooter {" + receiptFooter + "}");

            String[] footerArray = receiptFooter.split(";");
            // Resets to not contactless, no signature and CVM "NO CVM" before the footer is
            // scanned, so these defaults hold when no footer entry matches.
            setContactless(false);
            setSignature(false);
            setCVM("NO CVM");
            // Entries are applied in footer order, so the last PIN, SIGNATURE or NO CVM entry
            // decides the CVM. CTLS downgrades SIGNATURE to "NO CVM" only when the SIGNATURE entry
            // came before it.
            for (String ele : footerArray) {
                if (ele.toUpperCase().startsWith("AID")) {
                    // Drops the first four characters, the key plus one separator, so "AID=XYZ"
                    // gives "XYZ".
                    setApplicationIdentifier(ele.substring(4).trim());
                }

                if (ele.toUpperCase().startsWith("AC:")) {
                    setActionCode(ele.substring(3).trim());
                }

                if (ele.toUpperCase().startsWith("PIN")) {
                    setSignature(false);
                    setCVM("PIN");
                }

                if (ele.toUpperCase().startsWith("SIGNATURE")) {
                    setSignature(true);
                    setCVM("SIGNATURE");
                }

               if (ele.toUpperCase().startsWith("NO CVM")) {
                    setSignature(false);
                    setCVM("NO CVM");
                }
                if (ele.toUpperCase().startsWith("CTLS")) {
                    setContactless(true);
                    setSignature(false);
                    //contactless with signature not implemented testcase
                    if ("SIGNATURE".equals(getCVM().toUpperCase())) {
                        setCVM("NO CVM");
                    }
                }
            }

            // CTLS anywhere in the ECR data also marks the payment contactless and clears the
            // signature flag, regardless of the footer, but leaves the CVM as the footer set it.
            if (ecrData.toUpperCase().contains("CTLS")) {
                setContactless(true);
                setSignature(false);
                //contactless with signature? not implemented testcase
            }

            log.debug("CTLS {" + isContactless() + "}");
            log.debug("SIGNATURE {" + isSignature() + "}");
            log.debug("CVM {" + getCVM() + "}");


            pos += 100;
            String bonusPoints = message.substring(pos, pos + 100).trim();
            log.debug("BonusPoints {" + bonusPoints + "}");
            String[] bonusPointsArray = bonusPoints.split(";");

            for (String ele : bonusPointsArray) {
                // An SN= entry in this field replaces the serial number read earlier from its
                // fixed-width field.
                if (ele.toUpperCase().startsWith("SN")) {
                    try {
                        setSerialNo(ele.split("=")[1]);
                    } catch (Exception e) {
                        log.debug("Can't parse SN " + e);
                    }
                }
            }
            pos += 100;
            // The exchange fee is only logged; this is the last field read.
            String exFee = message.substring(pos, pos + 20).trim();
            log.debug("ExchangeFee {" + exFee + "}");
        } catch (Exception e) {
            log.error(e.getMessage() + " " + e);
            // A code read from the message before the failure is kept, so a reply that breaks late
            // still reports the terminal's own result.
            if (getResponseCode().isEmpty()) {
                setResponseCode("9999");
                setResponseText("Error during parse response message");
            }
        }
    }

    private static Double bcdAmountToDouble(String bcd){
        // The "00" prefix gives at least two characters, so the insert index is never negative: an
        // empty string becomes ".00", which parses as 0.0. Non-digit input throws
        // NumberFormatException, which the EOD parsing catches.
        StringBuilder sb = new StringBuilder("00" + bcd);
        // Inserts a point before the last two digits: "12345" becomes 123.45 and "7" becomes
        // 0.07.
        sb = sb.insert(sb.length() - 2, ".");
        return Double.parseDouble(sb.toString());
    }

    
    /**
     * Set the client id to the response object.
     * @param clientId the client id to set.
     */
    @Override
    protected void setClientId(String clientId) {
        // This and the following overrides only delegate to Response. Redeclaring them in this
        // package lets TecsECR, which is not a subclass, call the protected setters after parsing.
        super.setClientId(clientId);
    }
    
    /**
     * Set the amount to the response object.
     * @param amount the amount to set.
     */
    @Override
    protected void setAmount(double amount) {
        super.setAmount(amount);
    }

    /**
     * Set the reference to the response object.
     * @param reference the reference to set.
     */
    @Override
    protected void setReference(String reference) {
        super.setReference(reference);
    }

    /**
     * Set the logical terminal id to the response object.
     * @param terminal the terminal id to set.
     */
    @Override
    protected void setTerminal(String terminal) {
        super.setTerminal(terminal);
    }

    /**
     * Set the currency to the response object.
     * @param currency the currency to set.
     */
    @Override
    protected void setCurrency(String currency) {
        super.setCurrency(currency);
    }

    /**
     * Get the message type of the response.
     *
     * @return the message type of the response.
     */
    protected String getMessageType() {
        return messageType;
    }

    /**
     * Set the message type of the response. It's only of interest for TECS specific development,
     * not for payment interface clients.
     *
     * @param messageType The message type code to set.
     */
    private void setMessageType(String messageType) {
        // Holds the raw four-character type code exactly as received, without mapping it to
        // TecsMessageType.
        this.messageType = messageType;
    }

    @Override
    public void setLanguage(String language) {
        super.setLanguage(language);
    }

    @Override
    protected void setTransactionType(TransactionType type) {
        super.setTransactionType(type);
    }

    @Override
    protected boolean isDiagnosisReturnsDifferentTID() {
        return super.isDiagnosisReturnsDifferentTID();
    }

    @Override
    protected void setDiagnosisReturnsDifferentTID(boolean diagnosisReturnsDifferentTID) {
        super.setDiagnosisReturnsDifferentTID(diagnosisReturnsDifferentTID);
    }

    @Override
    protected String getHardwareTerminalID() {
        // Returns the terminal id taken from the TID entry of the ECR data. TecsECR.getResponse
        // uses it to flag a reply whose TID differs from the configured terminal.
        return getHardwareTerminal();
    }
}
