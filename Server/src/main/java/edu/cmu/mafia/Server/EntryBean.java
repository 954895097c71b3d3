/*
 * Session bean that logs users in and out and registers them by delegating to the shared "game"
 * database bean, and records timing data for load tests. Each public method looks up the database
 * home through JNDI on first use and caches the bean in an instance field before calling it. The
 * test methods append entry and exit times (nanoseconds since the first bean was built), method
 * names and client names to static Vectors that every bean instance shares. Clients call
 * test_start before their run and test_end after it; when the last active client ends, the
 * histories are written to five files, moved to a results directory and cleared.
 */
package edu.cmu.mafia.Server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Bean implementation class for Enterprise Bean: Entry
 */
public class EntryBean implements javax.ejb.SessionBean {
	/**
	 * Home used to find or create the database bean; it is set by the first lookup and kept
	 * afterwards.
	 */
	MyDatabaseRemoteHome databasehome;
	/**
	 * Cached database bean for this instance; each public method checks it for null and runs the
	 * JNDI lookup only while it is unset, so a failed lookup is tried again on the next call.
	 */
	MyDatabaseRemote databasebean;

	/**
	 * Reference point for all recorded call times: System.nanoTime() when the first bean was
	 * built, so each enter or exit entry is the nanoseconds elapsed since then.
	 */
	public static long start_time;
	/**
	 * Guards the one-time setup in the constructor; it is read and written there only under the
	 * class lock.
	 */
	public static boolean constr_called = false;
	/**
	 * Number of test clients between test_start and test_end; the data dump runs when a decrement
	 * brings it to zero.
	 */
	public static AtomicInteger user_count = new AtomicInteger();
	
	/**
	 * Entry times of instrumented calls, written to the P4 file; Vector is used because bean
	 * instances on different threads append to the same list.
	 */
	public static Vector enter_history;
	/**
	 * Exit times, written to the P5 file; every return path of the test methods appends one.
	 */
	public static Vector exit_history;
	/**
	 * Client name of each call on entry, written to the P7 file; client_out_history holds the name
	 * on exit for the P8 file.
	 */
	public static Vector client_in_history;
	public static Vector client_out_history;
	/**
	 * Name of each instrumented method in call order, written to the P6 file.
	 */
	public static Vector methodCall_history;
	/**
	 * Entries of the form "raw nanoTime, exception label, method"; unlike the other histories the
	 * time is not relative to start_time, and test_end neither writes nor clears this list.
	 */
	public static Vector exception_history;
	public static Vector debug_history;
	public static Vector start_times_list;
	
	/**
	 * Names of the five probe files, P4 through P8, built by setFileNames from the parameters of
	 * the latest test_start call.
	 */
	public static String fileName_P4;
	public static String fileName_P5;
	public static String fileName_P6;
	public static String fileName_P7;
	public static String fileName_P8;
	/**
	 * Local host name, taken once in the constructor and used in every output file name;
	 * "localhost" if it can't be resolved.
	 */
	public static String hostname;
	/**
	 * Count of instrumented login and logout calls since setup; test_end prints it but never
	 * resets it.
	 */
	public static AtomicInteger counter;
	
	/*
     * Construct a new EntryBean; the shared instrumentation state is set up only once.
     */
    public EntryBean(){
    	// beans are made concurrently, and only the first sets the state up
    	synchronized(EntryBean.class){
    		// Later beans skip this block and reuse the same lists, so times recorded by every
    		// bean share one origin.
    		if(!constr_called){
    			start_time = System.nanoTime();
    			enter_history = new Vector();
    			exit_history = new Vector();
    			client_in_history = new Vector();
    			client_out_history = new Vector();
    			methodCall_history = new Vector();
    			exception_history = new Vector();
    			start_times_list = new Vector();
    			counter = new AtomicInteger();
    			try {
    				InetAddress addr = InetAddress.getLocalHost();
    				hostname = addr.getHostName();
    			} catch (java.net.UnknownHostException e) { 
    				hostname = "localhost";
    			}
    			
    			constr_called = true;
    		}
    	}
    }
	
	/**
	 * setSessionContext
	 */
	public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
	}
	/**
	 * ejbRemove
	 */
	public void ejbRemove() throws EJBException, RemoteException {
	}
	/**
	 * ejbActivate
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}
	/**
	 * ejbPassivate
	 */
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	/**
	 * ejbCreate
	 */
	public void ejbCreate() throws CreateException{	
	}
	
	/*
     * Log the user in through the game database bean.
     * Returns 1 on success, -1 otherwise.
     */
    public int login(String username, String password){
    // variable to return
    int login_user = -1;
	
	// User database
	if(databasebean == null){
			try{ 
				Context ctx = getInitialContext();
				// Looks up the database home through JNDI; narrow converts the remote reference to
				// the home interface type.
				databasehome = (MyDatabaseRemoteHome)PortableRemoteObject.narrow(ctx.lookup("java:ejb/MyDatabase"), MyDatabaseRemoteHome.class);
				
				// Uses the database bean keyed "game" if found, otherwise creates it; the same key
				// is used by the message bean, so both work on one game record.
				if(databasehome.findByPrimaryKey(new MyDatabasePK("game")) == null){
					databasebean = databasehome.create("game");
				}else{
					databasebean = databasehome.findByPrimaryKey(new MyDatabasePK("game"));
				}
				if(databasebean == null){
					return -1;
				}
			} catch(NamingException ne){
				// Lookup failures are only printed; databasebean then stays null, so the call
				// below throws and the generic catch returns -1.
				System.out.println(ne.getMessage());
			} catch(RemoteException re){
				System.out.println(re.getMessage());
			} catch(CreateException ce){
				System.out.println(ce.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
		try{
			// Maps the database's boolean answer to 1 (accepted) or -1 (rejected).
			if(databasebean.loginuser(username, password)) login_user = 1; else login_user = -1;
		}catch(RemoteException re){
			System.out.println(re.getMessage());
			login_user = -1;
		}catch(Exception e){
			System.out.println(e.getMessage());
			login_user = -1;
		}
		
		return login_user;
    }
    
    /*
     * Log the user out through the game database bean.
     * Returns the database bean's result, or -1 on error.
     */
    public int logout(String username, int userID){
    // variable to return
    int logout_user = -1;
	
	// User database
	if(databasebean == null){
			try{ 
				Context ctx = getInitialContext();
				databasehome = (MyDatabaseRemoteHome)PortableRemoteObject.narrow(ctx.lookup("java:ejb/MyDatabase"), MyDatabaseRemoteHome.class);

				// Logout only finds the bean and never creates it; a FinderException leaves
				// databasebean null, and the call below then ends in -1 through the generic catch.
				databasebean = databasehome.findByPrimaryKey(new MyDatabasePK("game"));
			} catch(NamingException ne){
				System.out.println(ne.getMessage());
			} catch(FinderException fe){
				System.out.println(fe.getMessage());
			} catch(RemoteException re){
				System.out.println(re.getMessage());
			}
	    }
		try{
			// Passes the database bean's status code through unchanged; only failures here are
			// forced to -1.
			logout_user = databasebean.logoutuser(username, userID);
		}catch(RemoteException re){
			System.out.println(re.getMessage());
			logout_user = -1;
		}catch(Exception e){
			System.out.println(e.getMessage());
			logout_user = -1;
		}
		
		return logout_user;
    }
    /*
     * Instrumented login: records call timing and client name, and
     * returns a reply of replySize bytes.
     */
    public byte[] testLogin(String username, String password, String clientName, int replySize){  
    	// Instrumentation - called the function
    	enter_history.add(new Long(System.nanoTime() - start_time));
    	// Entry data are recorded before any work, so the measured interval covers the database
    	// lookup and login; a negative replySize then throws when the reply array is made, leaving
    	// an entry with no matching exit.
    	client_in_history.add(clientName);
    	methodCall_history.add("login()");
		// Counts this call toward the total printed by test_end.
		counter.incrementAndGet();

		// reply payload of the requested size
		byte[] reply= new byte[replySize];
		// Holds the raw nanoTime stamp that prefixes each exception_history entry.
		String ex_str;
		
		// User database
		if(databasebean == null){
				try{ 
					Context ctx = getInitialContext();
					databasehome = (MyDatabaseRemoteHome)PortableRemoteObject.narrow(ctx.lookup("java:ejb/MyDatabase"), MyDatabaseRemoteHome.class);
					
					if(databasehome.findByPrimaryKey(new MyDatabasePK("game")) == null){
						databasebean = databasehome.create("game");
					}else{
						databasebean = databasehome.findByPrimaryKey(new MyDatabasePK("game"));
					}
					// Each return point appends an exit time and client name, so every call that
					// gets past the reply allocation leaves one exit record.
					if(databasebean == null){
						// Instrumentation - returned
						// Instrumentation - exit()
						exit_history.add(new Long(System.nanoTime() - start_time));
						client_out_history.add(clientName);
						return reply;
					}
				} catch(NamingException ne){
					System.out.println(ne.getMessage());
					ex_str = Long.toString(System.nanoTime());
				} catch(RemoteException re){
					System.out.println(re.getMessage());
					ex_str = Long.toString(System.nanoTime());
					exception_history.add(ex_str + ", RemoteException 1, login");
				} catch(CreateException ce){
					System.out.println(ce.getMessage());
					ex_str = Long.toString(System.nanoTime());
					exception_history.add(ex_str + ", CreateException, login");
				} catch (Exception e) {
					e.printStackTrace();
					ex_str = Long.toString(System.nanoTime());
					exception_history.add(ex_str + ", Exception 1, login");
				}
		    }
			try{
				// Success and failure return the same zero-filled array of replySize bytes, so the
				// reply doesn't tell the caller whether login worked.
				if(!databasebean.loginuser(username, password)) {
					// Instrumentation - returned
					// Instrumentation - exit()
					exit_history.add(new Long(System.nanoTime() - start_time));
					client_out_history.add(clientName);
					return reply;
				}
			}catch(RemoteException re){
				// A failed login call is logged and falls through to the normal exit records
				// below, still returning the reply.
				System.out.println(re.getMessage());
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str + ", RemoteException 2, login");
			}catch(Exception e){
				System.out.println(e.getMessage());
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str + ", Exception 2, login");
			}
			
			// Instrumentation - returned
			// Instrumentation - exit()
			exit_history.add(new Long(System.nanoTime() - start_time));
			client_out_history.add(clientName);
			
			return reply;
    }
    
    // ADD INSTRUMENTATION TO BEGINNING OF EACH METHOD (SESSION BEAN EJB)
    // FOR MONITORING - PROBES 4
    private void enter_login(String clientName){
    	// Records the same entry data as testLogin's inline prologue, with the client name
    	// appended first.
    	client_in_history.add(clientName);
    	enter_history.add(new Long(System.nanoTime() - start_time));
    	methodCall_history.add("login()");
		counter.incrementAndGet();
    }
    
    // FOR MONITORING - PROBES 5
    private void exit_login(){
    	// Records only an exit time, without the client name that testLogin's exit path also adds.
    	exit_history.add(new Long(System.nanoTime() - start_time));
    }
    
    /**
     * Registers a user through the database bean and returns its answer; false is returned when
     * the registration call throws a RemoteException.
     */
    public boolean register(String username, String password){
    	// variable to return
     	boolean register_user = false;
     	
     	// print the address of the host the bean runs on
     	try{
			// Prints the address of the host running this bean; if it can't be resolved, the error
			// is logged and registration goes on.
			System.out.println("\nregister ip: " + InetAddress.getLocalHost() + "\n\n\n\n");
		}catch(UnknownHostException e1){
            e1.printStackTrace();
            String ex_str = Long.toString(System.nanoTime());
    		exception_history.add(ex_str + ", UnknownHostException, login");
        }
    	
     	// User database
		if(databasebean == null){
			String ex_str;
 			try{ 
 				Context ctx = getInitialContext();
 				databasehome = (MyDatabaseRemoteHome)PortableRemoteObject.narrow(ctx.lookup("java:ejb/MyDatabase"), MyDatabaseRemoteHome.class);
 				
 				// Same find-or-create of the "game" bean as login, with each failure also logged
 				// to exception_history.
 				if(databasehome.findByPrimaryKey(new MyDatabasePK("game")) == null){
					databasebean = databasehome.create("game");
				}else{
					databasebean = databasehome.findByPrimaryKey(new MyDatabasePK("game"));
				}
 				
 			}catch(NamingException ne){
				System.out.println(ne.getMessage());
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str + ", NamingException, register");
			}catch(CreateException re){
				System.out.println(re.getMessage());
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str + ", CreateException, register");
			}catch(RemoteException re){
				System.out.println(re.getMessage());
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str + ", RemoteException 1, register");
			} catch (Exception e) {
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str + ", Exception 1, register");
				e.printStackTrace();
			}
		 }
		 try{
			register_user = databasebean.registeruser(username, password);
		 }catch(RemoteException re){
			System.out.println(re.getMessage());
			String ex_str = Long.toString(System.nanoTime());
		    exception_history.add(ex_str + ", RemoteException 2, register");
		 }  
		return register_user;
	}
    
    /*
     * Instrumented logout: records call timing and client name, and
     * returns a reply of replySize bytes.
     */
    public byte[] testLogout(String username, int userID, String clientName, int replySize){
    	// Instrumentation - called the function
    	enter_history.add(new Long(System.nanoTime() - start_time));
    	// Same entry instrumentation as testLogin, labelled logout().
    	client_in_history.add(clientName);
    	methodCall_history.add("logout()");
		counter.incrementAndGet();
		
    // reply payload of the requested size
    byte[] reply = new byte[replySize];
	String ex_str;
	
    
	// User database
	if(databasebean == null){
			try{ 
				Context ctx = getInitialContext();
				databasehome = (MyDatabaseRemoteHome)PortableRemoteObject.narrow(ctx.lookup("java:ejb/MyDatabase"), MyDatabaseRemoteHome.class);

				// As in logout, the bean is only found here, never created.
				databasebean = databasehome.findByPrimaryKey(new MyDatabasePK("game"));
			} catch(NamingException ne){
				System.out.println(ne.getMessage());
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str  + ", NamingException, logout");
			} catch(FinderException fe){
				System.out.println(fe.getMessage());
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str  + ", FinderException, logout");
			} catch(RemoteException re){
				System.out.println(re.getMessage());
				ex_str = Long.toString(System.nanoTime());
				exception_history.add(ex_str + ", RemoteException 1, login");
			}
	    }
		try{
			// A negative status from logoutuser counts as failure and returns early; either way
			// the caller gets the same replySize zero-filled bytes.
			if(databasebean.logoutuser(username, userID) < 0) {
				// Instrumentation - returned
		    	// Instrumentation - exit()
				exit_history.add(new Long(System.nanoTime() - start_time));
				client_out_history.add(clientName);
				return reply;
			}
		}catch(RemoteException re){
			System.out.println(re.getMessage());
			ex_str = Long.toString(System.nanoTime());
			exception_history.add(ex_str  + ", RemoteException 2, login");
		}catch(Exception e){
			System.out.println(e.getMessage());
			ex_str = Long.toString(System.nanoTime());
			exception_history.add(ex_str + ", Exception, login");
		}
		
		// Instrumentation - returned
    	// Instrumentation - exit()
		exit_history.add(new Long(System.nanoTime() - start_time));
		// The normal exit also covers calls whose logout threw, since the catches above fall
		// through.
		client_out_history.add(clientName);
		return reply;
    }
    
    // ADD INSTRUMENTATION TO BEGINNING OF EACH METHOD (SESSION BEAN EJB)
    // FOR MONITORING - PROBES 4
    private void enter_logout(String clientName){
    	// Same entry data as testLogout's prologue, with the client name appended first.
    	client_in_history.add(clientName);
    	enter_history.add(new Long(System.nanoTime() - start_time));
    	methodCall_history.add("logout()");
		counter.incrementAndGet();
    }
    
    // FOR MONITORING - PROBES 5
    private void exit_logout(){
    	// Exit time only; no client name is recorded.
    	exit_history.add(new Long(System.nanoTime() - start_time));
    }
	
	/**
	 * getInitialContext
	 */
	public InitialContext getInitialContext () throws NamingException
	{
		// JNDI settings for a JBoss naming (JNP) client aimed at the naming service on the local
		// host; each lookup in this bean builds a fresh context from them.
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		p.put(Context.URL_PKG_PREFIXES, "jboss.naming:org.jnp.interfaces");
		p.put(Context.PROVIDER_URL, "localhost:1099");
		return new InitialContext(p);
	}
	
	// ADD INSTRUMENTATION CODE TO SESSION BEAN EJB'S
    // TWO EXTRA METHODS FOR COUNTING ACTIVE TEST CLIENTS
    public void test_start(int numClients, long inter_request_time, int replySize){
    	// Each test client counts itself in; the count decides when test_end writes the data.
    	user_count.incrementAndGet();
    	// File names are rebuilt on every call, so the parameters of the last client to start name
    	// the output files.
    	setFileNames(numClients, inter_request_time, replySize, hostname);
    }
    
    public void test_end(){
    	// decrementAndGet lets exactly one caller see zero: with three clients started, the third
    	// test_end gets 0 and dumps the data. A test_end without a matching test_start drives the
    	// count below zero and skips the dump.
    	int users_left = user_count.decrementAndGet();
    	System.out.println("user_count = " + users_left);
		System.out.println("total login logout count: " + counter);
		
		// if that was the last client to finish
    	if(users_left == 0){
    		// write instrumentation data
    		try{
    		// 	create writers
    		PrintWriter probeOutput = new PrintWriter(new BufferedWriter(new FileWriter(fileName_P4)));
        	int i;
        	// Writes each element's toString on its own line, so the P4 file holds one
        	// elapsed-nanosecond value per line; the four files below follow the same pattern.
        	int list_len = EntryBean.enter_history.size();
        	for(i = 0; i < list_len; i++){
        		probeOutput.write(EntryBean.enter_history.get(i) + "\n");
        	}
        	probeOutput.close();
        	
        	// P5 file: exit times.
        	probeOutput = new PrintWriter(new BufferedWriter(new FileWriter(fileName_P5)));
        	list_len = EntryBean.exit_history.size();
        	for(i = 0; i < list_len; i++){
        		probeOutput.write(EntryBean.exit_history.get(i) + "\n");
        	}
        	probeOutput.close();
        	
        	// P6 file: method names.
        	probeOutput = new PrintWriter(new BufferedWriter(new FileWriter(fileName_P6)));
        	list_len = EntryBean.methodCall_history.size();
        	for(i = 0; i < list_len; i++){
        		probeOutput.write(EntryBean.methodCall_history.get(i) + "\n");
        	}
        	probeOutput.close();
        	
        	/**
        		Send client names of incoming requests to output file
        	**/
        	probeOutput = new PrintWriter(new BufferedWriter(new FileWriter(fileName_P7)));
        	list_len = EntryBean.client_in_history.size();
        	for(i = 0; i < list_len; i++){
        		probeOutput.write(EntryBean.client_in_history.get(i) + "\n");
        	}
        	probeOutput.close();
     
        	// P8 file: client names on exit.
        	probeOutput = new PrintWriter(new BufferedWriter(new FileWriter(fileName_P8)));
        	list_len = EntryBean.client_out_history.size();
        	for(i = 0; i < list_len; i++){
        		probeOutput.write(EntryBean.client_out_history.get(i) + "\n");
        	}
        	probeOutput.close();
        	
        	// move files to required directory for analysis
        	java.io.File dir = new File("/afs/dept.example/class/ece749/public_html/teams-06/team5/test_data/");
        	
        	// Moves each file from the working directory into the results directory by renaming;
        	// renameTo reports failure only by returning false, in which case the file stays where
        	// it was written.
        	java.io.File mvFile = new File(fileName_P4);
        	mvFile.renameTo(new File(dir, mvFile.getName()));
        	
        	mvFile = new File(fileName_P5);
        	mvFile.renameTo(new File(dir, mvFile.getName()));
        	
        	mvFile = new File(fileName_P6);
        	mvFile.renameTo(new File(dir, mvFile.getName()));
        	
        	mvFile = new File(fileName_P7);
        	mvFile.renameTo(new File(dir, mvFile.getName()));
        	
        	mvFile = new File(fileName_P8);
        	mvFile.renameTo(new File(dir, mvFile.getName()));
    		}catch(NullPointerException null_e){
                // An I/O or null-pointer failure stops the remaining writes and moves; the error
                // is only printed.
                System.out.println("Error trying to send data to output file: " + null_e.getMessage());
            }catch(IOException io_e){
                System.out.println("Error trying to send data to output file: " + io_e.getMessage());
            }
    		// the next test's files hold that test's calls alone
    		enter_history.clear();
    		// These clears run whether or not the writes succeeded.
    		exit_history.clear();
    		methodCall_history.clear();
    		client_in_history.clear();
    		client_out_history.clear();
    	}
    }
    
    // time method
	private static long getMicroTime( )
	{	
		// Returns the nanosecond timer value unchanged.
		return System.nanoTime();
	}
	
    /**
     * Builds the five probe file names from the test parameters: numClients 4, interRequestTime
     * 500, replySize 1024 on host h1 give
     * DATA749_app_in_srv_WARM_PASSIVE_2srv_4cli_500us_1024req_h1_team5.txt for P4, and the other
     * four differ only in the segment after app_.
     */
    private void setFileNames(int numClients, long interRequestTime, int replySize, String hostname){
		String str_numClients = Integer.toString(numClients);
		String str_replySize = Integer.toString(replySize);
		String str_interRequestTime = Long.toString(interRequestTime);
				
		// PROBE FILES:
		//	call entry times
		fileName_P4 = "DATA749_app_in_srv_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + hostname + "_team5.txt";
		
		//	reply times
		fileName_P5 = "DATA749_app_out_srv_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + hostname + "_team5.txt";
		
		// called method names
		fileName_P6 = "DATA749_app_msg_srv_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + hostname + "_team5.txt";
	
		// client name of request
		fileName_P7 = "DATA749_app_source_in_srv_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + hostname + "_team5.txt";
		
		// client name of reply
		fileName_P8 = "DATA749_app_source_out_srv_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + hostname + "_team5.txt";
	}
}
