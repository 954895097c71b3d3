package edu.cmu.mafia.CommandLineClient;

import edu.cmu.mafia.NamingService.EJBFactory;
import edu.cmu.mafia.Server.Entry;
import edu.cmu.mafia.Server.EntryHome;
import edu.cmu.mafia.Server.MessageHandler;
import edu.cmu.mafia.Server.MessageHandlerHome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.rmi.PortableRemoteObject;

/**
 * Services user request like login,register, and chat room.
 * Issues the necessary calls to the EJBFactory
 */
public class ClientHelper {
	/**
	 * Hold the last values read by getInfo; user is null only when the keyboard input has ended,
	 * and login and register then fall back to the guest defaults.
	 */
	String user;
	String password;
	String DEFAULT_USER="guest";
	String DEFAULT_PW="guest";
	int MAX_LENGTH=1024;
	int MAX_TRIES=15;
	EJBFactory ejbfactory;
	EntryHome   entryhome=null;
	Entry       entry=null;
	MessageHandlerHome msghome=null;
	MessageHandler msghandler=null;
	/**
	 * Stays -1 until session_select stores a parsed number; every message handler call in
	 * startChatroom uses this value as the room.
	 */
	int chat_session=-1;
	public static final int SLEEP_TIME = 5000;
	/**
	 * setMessage returning this value means the message was not taken, so each send loop repeats
	 * the same call until it returns anything else.
	 */
	public static final int MSG_FAIL = 0;

	/**
	 *Constructors: Generate EJBFactory reference
	 */
	public ClientHelper(){
		ejbfactory = new EJBFactory();
	}

	/**
	 *Clientside processing: gets option of chat/registration/logout
	 *Pre: No other constraints
	 *Post: the chosen option code is returned without any other side effects
	 */
	public int welcome(){
		BufferedReader keybd = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("PLEASE CHOOSE FROM THE FOLLOWING OPTIONS");
		System.out.println("(1) REGISTER");
		System.out.println("(2) LOGIN");
		System.out.println("(3) EXIT");
		System.out.println(">");
		String option=null;
		try{
			option=keybd.readLine();
		}catch(IOException e){
			System.out.println("invalid entry");
		}
		if(option==null){
			return -1;
		}else if(option.equals("1")||option.equals("(1)")){
			return 1;
		}else if(option.equals("2")||option.equals("(2)")){
			return 2;
		}else if(option.equals("3")||option.equals("(3)")){
			return 3;
		}else{
			return 0; //1 == register mode  2 == login mode
		}
	}

	public void systemDown(){
	}

	public void getInfo(){
		BufferedReader keybd = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("PLEASE ENTER YOUR LOGIN NAME:");
		try{
			user = keybd.readLine();
			System.out.println("AND YOUR PASSWORD:");
			password = keybd.readLine();
		}catch(IOException e){
			System.out.println("INVALID ENTRY: "+e.getMessage());
		}

	}

	/**
	 * Succeeds only when Entry.login returns zero or more. On an EJB, create or remote failure it
	 * starts the ReplicationManager script with -k and the current machine, then calls login
	 * again, which prompts for credentials anew, and gives its result.
	 */
	public boolean login(){

		boolean result = false;
		getInfo();

		if(user==null){
			user=DEFAULT_USER;
			password=DEFAULT_PW;
		}

		try{
			// The home is looked up and a new Entry is created on every attempt rather than
			// reused.
			Object ref = ejbfactory.getEJBHome("java:ejb/Entry");
			entryhome = (EntryHome)PortableRemoteObject.narrow(ref, EntryHome.class);
			entry = entryhome.create();

			if(entry.login(user,password)<0){
				return false;
			}else{
				result = true;
			}
		}
		catch(javax.ejb.EJBException ejbExp){
			System.out.println(ejbExp.getMessage());
			System.out.println("PLEASE WAIT... MAFIA-ONLINE WILL RESUME SHORTLY");
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			// The retry starts once the script has finished; its failures are dropped.
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			result = login();
		}
		catch(CreateException create){
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			result = login();

		}
		catch(RemoteException remote){
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			result = login();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Succeeds only when Entry.register returns true; failures follow the same script-then-retry
	 * path as login.
	 */
	public boolean register(){
		boolean result = false;
		getInfo();
		if(user==null){
			user=DEFAULT_USER;
			password=DEFAULT_PW;
			System.out.println("INVALID USERNAME");
		}

		try{
			Object ref = ejbfactory.getEJBHome("java:ejb/Entry");
			entryhome = (EntryHome)PortableRemoteObject.narrow(ref, EntryHome.class);
			entry = entryhome.create();

			if(!entry.register(user,password)){
				return false;
			}else{
				result = true;
			}
		}
		catch(EJBException ejbExp){
			System.out.println(ejbExp.getMessage());
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			result = register();
		}
		catch(CreateException create){
			System.out.println(create.getMessage());
			System.out.println("PLEASE WAIT... MAFIA-ONLINE WILL RESUME SHORTLY");
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			result = register();

		}
		catch(RemoteException remote){
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			result = register();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 *Session select reads the user's chat session number from the keyboard,
	 *asking again until a valid number is entered or the input ends
	 */
	public void session_select()
	{
		BufferedReader keybd = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("PLEASE SELECT A CHAT SESSION NUMBER");

	   	System.out.println(">");
		String input;
		try
		{
			input = keybd.readLine();
			int session_number = 0;
			boolean set_session = false;
			while(!set_session && input != null){
				try{
					session_number = Integer.parseInt(input);
					this.chat_session = session_number;
					set_session=true;
				}
				catch(NumberFormatException e){
					set_session = false;
					System.out.print("Invalid input, try again");
					System.out.println(">");
					input = keybd.readLine();
				}
			}
		}
		catch(IOException e)
		{
			System.out.println("Keyboard disconnected: " + e.getMessage());
		}
	}

	/**
	 *Post: The user session joins the chat room of chat_session, shows the
	 *      group's messages and sends typed text until the user quits.
	 *      A non-empty prevmsg is sent first.
	 */
	public void startChatroom(String prevmsg) throws MafiaException{

		int local_id=-1;
		int counter=-1;
		String hist_text=prevmsg;
		String prev_text="";
		String new_text="";
		String text_update="";
		int msgsent=MSG_FAIL;
		msghome=null;
		msghandler=null;
		// The ANSI reset sequence clears the terminal before each redraw.
		System.out.println("\033c");
		try{
			Object ref = ejbfactory.getEJBHome("java:ejb/MessageHandler");
			msghome = (MessageHandlerHome)PortableRemoteObject.narrow(ref, MessageHandlerHome.class);
			msghandler = msghome.create();
			local_id = msghandler.getNextMsgNumber(chat_session,user)+1;

			//if a previous message is passed in then send it
			if(hist_text.length()>0){
				//////////////////////////////////////////
				//sending update message back to server
				//////////////////////////////////////////
				ref = ejbfactory.getEJBHome("java:ejb/Entry");
				// This entry is the one used for logout on quit; without a prevmsg, the entry
				// created by login is kept.
				entryhome = (EntryHome)PortableRemoteObject.narrow(ref, EntryHome.class);
				entry = entryhome.create();
				//loop attempts to send message to server
				while(msgsent==MSG_FAIL){
					//if the message doesnt go through then keep trying to send it!
					msgsent = msghandler.setMessage(hist_text, chat_session,local_id,user);
				}
				local_id++;
			}
		}
		catch(RemoteException remote){
			System.out.println(remote.getMessage());
			System.out.println("PLEASE WAIT... MAFIA-ONLINE WILL RESUME SHORTLY");
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			startChatroom(hist_text );
			return;
		}
		catch(CreateException create){
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			startChatroom(hist_text);
			return;

		}
		catch(EJBException ejbExp){
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			startChatroom(hist_text );
			return;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		try{
			////////////////////////////////////////////////////
			//loop is the chat room reference                 //
			//loop continuously requests/updates response from//
			//server                                          //
			////////////////////////////////////////////////////
			BufferedReader keybd = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				//Text of the messages sent to the group
				String group_text = msghandler.getMsgToGroup(chat_session);
				System.out.println("Current Chat Server: <"+ejbfactory.getCurMachine()+">");
				System.out.println();

				System.out.println(group_text);
                System.out.print("************************************************************");
				System.out.println(">");


			    // At end of input readLine returns null, and the NullPointerException is caught by
			    // the last handler, which prints the trace and returns.
			    new_text = keybd.readLine();
				// Only these four spellings end the session; any other case, such as "Quit", is
				// sent as text.
				if(new_text.equals("[quit]")||new_text.equals("[QUIT]")||new_text.equals("QUIT")||new_text.equals("quit")){
					System.out.println("Logging you["+ this.user+"] out from ["+this.chat_session + "]");
					entry.logout(this.user,this.chat_session);
					break;
				}else{
					text_update=new_text;
				}

				// Long lines are cut to MAX_LENGTH characters, e.g. a 1500-character line sends
				// its first 1024.
				if(text_update.length()> MAX_LENGTH ){
					text_update = text_update.substring(0,MAX_LENGTH);
				}
				// Kept so that the remote-failure handler can resend the last typed line into the
				// rebuilt room.
				prev_text=text_update;
				//loop sends update to server
				msgsent=MSG_FAIL;
				while(msgsent==MSG_FAIL){
					//if the message doesnt go through then keep trying to send it!
					System.out.println("Sending message: ["+text_update+"]");
					msgsent = msghandler.setMessage(text_update, chat_session,local_id,user);
				}
				local_id++;
				System.out.println("\033c");
   			}
		}
		catch(RemoteException remote){
			System.out.println("PLEASE WAIT... MAFIA-ONLINE WILL RESUME SHORTLY");
			String machine = EJBFactory.getCurMachine();
          	String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
			try{
    			Runtime.getRuntime().exec(cmd).waitFor();
    		}catch(Exception e){
    			e.getMessage();
    		}
			startChatroom(prev_text);
			// Return at once so this call does not run on after the new chat room has ended.
			return;

		}
		catch(IOException io){
			System.out.println(io.getMessage());
			// A keyboard failure is passed to the caller rather than retried.
			throw new MafiaException("PLEASE TRY MAFIA-ONLINE ON ANOTHER MACHINE");

		}
		catch(Exception e){
			e.printStackTrace();
		}

	return;
	}

}
