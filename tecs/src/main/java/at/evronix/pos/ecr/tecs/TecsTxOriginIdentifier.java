package at.evronix.pos.ecr.tecs;

/**
 * The origin of a transaction, sent as the one-character TX identifier of a TECS request.
 *
 */
enum TecsTxOriginIdentifier {

	/**
	 * Each code is exactly one character, to fit the one-character TX identifier field.
	 */
	FACE2FACE("0"),
	MOTO("1"),
	CAPTURE("2"),
	PRE_AUTHORIZATION("3");

	private String code;

	TecsTxOriginIdentifier(String c) {
		this.code = c;
	}

	 /**
	  * Dumps the code of the enum constant.
	  * @return the one-character code as string.
	  */
	 public String getCode(){
		 return code;
	 }

}
