package at.evronix.pos.ecr;

/**
 * An operation failed before or outside the communication with the terminal.
 */
public class ECRException extends Exception
{
	/**
	 * The message becomes the cause's toString(), or null when there is no cause.
	 */
	public ECRException(Throwable cause)
	{
		super(cause);
	}

	public ECRException(String message)
	{
		super(message);
	}
}
