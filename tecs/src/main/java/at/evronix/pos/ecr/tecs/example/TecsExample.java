/*
 * Runs one short session against a terminal: a purchase of 12.50, its cancellation, a purchase of
 * 8.00, and then a batch close whose totals are printed.
 */
package at.evronix.pos.ecr.tecs.example;

import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.tecs.TecsClient;

/**
 * Buys, cancels, buys again and closes the batch, against the terminal that ecr.properties names;
 * with the argument "ssl", over SSL to localhost:8050.
 */
public class TecsExample
{
	public static void main(String[] args) throws Exception
	{
		// Any other argument, or none, builds the client entirely from ecr.properties.
		TecsClient client = args.length > 0 && args[0].equals("ssl")
				? new TecsClient("00000000", "", "localhost", 8050, 60000, true)
				: new TecsClient();

		print("purchase 12.50", client.purchase("1001", "EUR", 12.50, 0, "receipt-1", 1, false));
		// The cancel gets the new id 1002 and names 1001, the purchase it undoes.
		print("cancel", client.cancel("EUR", 12.50, "1002", "1001", 1));
		print("purchase 8.00", client.purchase("1003", "EUR", 8.00, 0, "receipt-2", 1, false));
		Response batch = client.closeBatch(1);
		print("close batch", batch);
		System.out.println("  purchases: " + batch.getTotalCountCredit() + " for " + batch.getTotalAmountCredit()
				+ " EUR, refunds: " + batch.getTotalCountDebit() + " for " + batch.getTotalAmountDebit() + " EUR");
	}

	private static void print(String operation, Response response)
	{
		// Prints the code, the text and the terminal's transaction id for each step.
		System.out.println(operation + ": " + response.getResponseCode() + " " + response.getResponseText()
				+ ", transaction " + response.getTransactionId());
	}
}
