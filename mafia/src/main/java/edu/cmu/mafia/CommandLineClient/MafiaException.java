/*
 * Checked exception for chat client failures; InstantMessenger prints its message and shuts the
 * client down.
 */
package edu.cmu.mafia.CommandLineClient;

public class MafiaException extends Exception
{

	public MafiaException(String message)
	{
		super(message);
	}

	public MafiaException(Throwable cause)
	{
		super(cause);
	}

	public MafiaException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
}
