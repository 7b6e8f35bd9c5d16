package at.evronix.pos.ecr;

/**
 * The kind of operation that a Response answers.
 */
public enum TransactionType
{
	/**
	 * Reordering constants changes their ordinal() values and compareTo results.
	 */
	UNKNOWN,
	PURCHASE,
	MOTO,
	CAPTURE,
	CANCEL,
	REFUND,
	PREAUTH,
	PREAUTH_CANCEL,
	STATUS,
	OPEN_SYSTEM_MENU,
	CLOSE_BATCH,
	DIAGNOSIS,
	RESTART_APPLICATION,
	CONNECTION_STATUS
}
