package at.evronix.pos.ecr;

/**
 * The communication with the terminal failed or timed out after the connection was made.
 */
public class ECRCommunicationException extends Exception
{
	/**
	 * The message becomes the cause's toString(), or null when there is no cause.
	 */
	public ECRCommunicationException(Throwable cause)
	{
		super(cause);
	}
}
