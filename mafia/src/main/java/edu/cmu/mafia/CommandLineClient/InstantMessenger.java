package edu.cmu.mafia.CommandLineClient;

/**
 * InstantMessenger provides a user interface to a distributed chat server.
 * Specifically, this class provides functionality for a user to register
 * and login, logout when finished, and enter a room to chat with other users.
 * More documentation can be found with each method in this class.
 */
public class InstantMessenger
{

	// some tags for the protocol
	public final static String register_str = "REGISTER";
	public final static String login_str = "LOGIN";
	
	public final static int MAX_LENGTH = 2048;
	public final static int MAX_TRIES = 15;
	public final static int SLEEP_TIME = 5000;
	public final static String DEFAULT_USER = "guest";

	public final static int TEST_MODE = 1;

	/**
	 * The parameterless call of the main function for this class
	 * simply starts up the client and allows the user to interact
	 * with the MAFIA chat system.
	 */
	public static void main(String[] args)
	{	
		ClientHelper client = new ClientHelper();
		
		System.out.println("WELCOME TO MAFIA-ONLINE");
		
		int option = client.welcome();
		// Re-prompt for as long as welcome() returns -1.
		while (option == -1)
			option = client.welcome();
		
		boolean logged_in = false;
		if (option == 1)
			logged_in = client.register();
		else if (option == 2)
			logged_in = client.login();
		else if (option == 3)
		{
			System.out.println("Good-bye");
			System.exit(0);
		}
			
		// Any option other than 1, 2 or 3 leaves logged_in false and ends here. A failed register
		// or login also ends here.
		if (!logged_in)
		{
			System.out.println("LOG IN FAILED!!");
			System.out.println("Good-bye");
			System.exit(0);
		}
		
		// Reached only after a successful register or login; every other path has already exited.
		client.session_select();

		try
		{
			System.out.println("CHATROOM STARTED");
			System.out.println("TYPE [QUIT] TO EXIT THE CHATROOM");
			
			client.startChatroom("");
		}
		catch (MafiaException mafia)
		{
			System.out.println(mafia.getMessage());
			// systemDown() runs before exit on any MafiaException from the chat room.
			client.systemDown();
			System.exit(0);
		}
	}

} // end InstantMessenger
