package at.evronix.pos.ecr.tecs;

/**
 * A helper enumeration type that contains the different message codes of the TECS protocol.
 *
 */
enum TecsMessageType {

	PURCHASE("0001"),
	PURCHASE_WITH_AUTHORIZATION("0005"),
	PURCHASE_WITH_TIP("0907"),
	GRATUITY("0009"),
	CREDIT_NOTE("0011"),
	CANCELLATION("0013"),
	CAPTURE("0013"),
	PRE_PAID("0015"),
	VOUCHER("0027"),
	CARD_TO_CARD("0029"),
	TERMINAL_STATUS("9043"),
	ABORT("0017"),
	STATUS_MESSAGE("5747"),
	TRANSACTION_RESPONSE("0002"),
	SYSTEM_MENU("7976"),
	CLOSE_BATCH("0034"),
	CONNECTION_STATUS("2667"),
	DIAGNOSIS("2668"),
	KILL_APPLICATION("4544");

	
	private String code;

	/**
	 * Internal constructor - pass the code of the enum constant as parameter.
	 * @param c the string code as used in the protocol document.
	 */
	TecsMessageType(String c) {
		this.code = c;
	}

	 /**
	  * Factory method that creates the enum constant matching the
	  * code given as parameter. If no suitable enum constant is found, <code>null</code> is returned.
	  * @param code the string code used in the protocol document as parameter.
	  * @return the enum constant matching the code or <code>null</code>.
	  */
	 public static TecsMessageType get(String code) {
		 for (TecsMessageType type : TecsMessageType.values()) {
			 if (type.getCode().equals(code))
				 return type;
		 }
		 return null;
	 }

	 /**
	  * Dumps the code of the enum constant.
	  * @return the enum constants code as string.
	  */
	 public String getCode(){
		 return code;
	 }

}
