/*
 * Runs a timed load test of alternating test logins and logouts against the Entry bean and writes
 * the timings to files. main takes four flag and value pairs, builds primary and backup beans with
 * createBeans, calls test_start, then makes numRequests/2 login and logout pairs. For each call it
 * records start and end times in microseconds since startTime and the call's name in three
 * parallel lists. login and logout retry on failure and append fault detection and failover times
 * to fd and fo. After test_end, each list is written to its own file, and the file is moved to a
 * team directory.
 */
package edu.cmu.mafia.CommandLineClient;

import edu.cmu.mafia.NamingService.EJBFactory;
import edu.cmu.mafia.Server.Entry;
import edu.cmu.mafia.Server.EntryHome;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.rmi.PortableRemoteObject;

/**
 * Command line client simulator for high performance testing.
 */
public class HighPerfTestClient {

	//general beans
	static EJBFactory ejbfactory;
	/**
	 * The bean that every test call goes through; login and logout replace it with backupEntry
	 * when a call fails with anything but an EJBException.
	 */
	static EntryHome entryhome = null;
	static Entry entry = null;
	
	/**
	 * Filled by the second half of createBeans from backupEjbFactory's getBackupEJBHome.
	 */
	public static EJBFactory backupEjbFactory;
	public static EntryHome backupEntryHome = null;
	public static Entry backupEntry = null;
	
	/**
	 * fd holds fault detection times and fo failover times, both in microseconds since startTime;
	 * faulty is cleared before each call and set by every failure path.
	 */
	static ArrayList fd = new ArrayList();
	static ArrayList fo = new ArrayList();
	static boolean faulty = false;
	/**
	 * Calls made since a login or logout last went through; countTry stops the test past
	 * InstantMessenger.MAX_TRIES of them.
	 */
	static int tries = 0;

	/**
	 * These settings are passed to test_start and built into the output file names;
	 * interRequestTime also sets the pause between calls.
	 */
	static int numClients;
	static int replySize;
	static int interRequestTime;
	static long startTime = 0;
	static String str_numClients;
	static String str_replySize;
	static String str_interRequestTime;
	static String clientName;
	static String outputFileName;

    public static void main(String[] args) {
        // Exactly eight arguments are required, read as four flag and value pairs such as -c 5
        // -irt 100 -byt 64 -n 20; any other count, or an unknown flag, prints usage and exits.
        if (args.length == 8) {
        	int i = 0;
            // This value is kept only if no -n pair is given, which can happen when another flag
            // is repeated.
            int numRequests = 10;
            // probe1 gets the time before each call, probe2 the time after it, and probe3 the
            // call's name, so all three have one entry per call.
            ArrayList probe1 = new ArrayList();
            ArrayList probe2 = new ArrayList();
            ArrayList probe3 = new ArrayList();

        	while (i < args.length) {
        		String arg = args[i++];
	            if (arg.equals("-c")) {
	                str_numClients = args[i++];
                	numClients = Integer.parseInt(str_numClients);
 			   	}
            	else if (arg.equals("-irt")) {
 			       	str_interRequestTime = args[i++];
                	interRequestTime = Integer.parseInt(str_interRequestTime);
                }
                else if (arg.equals("-byt")) {
                	str_replySize = args[i++];
                	replySize = Integer.parseInt(str_replySize);
                }
                else if (arg.equals("-n")) {
                	numRequests = Integer.parseInt(args[i++]);
                }
                else {
                	System.out.println("Usage:  InstantMessenger [-c numClients] [-irt interRequestTime] [-byt replySize] [-n numRequests]");
                	System.exit(0);
                }
        	}

    		try {
 		        // The host name goes into every output file name and is sent with each testLogin
 		        // and testLogout.
 		        InetAddress addr = InetAddress.getLocalHost();
 		        clientName = addr.getHostName();
 			}
 			catch(UnknownHostException e) {
 		        System.out.println("Could not acquire hostname for localhost");
 		        System.exit(0);
 			}

            // Beans must exist before startTest calls entry.test_start; startTime is set
            // afterwards, so setup time is not part of any timing.
            createBeans();
            startTest();
            startTime = System.nanoTime();
            // Integer division makes one pair per two requests; n=7 gives 3 pairs, or 6 calls.
            for(i=0; i<(numRequests/2); i++) {
	 		   	// Thread.sleep reads the value as milliseconds; a value of zero or less skips the
	 		   	// pause.
	 		   	if (interRequestTime > 0) {
	 		   		try {
	 		   			Thread.sleep(interRequestTime);
	 		   		}
 				 	catch(InterruptedException ie) {
				 		System.out.println("I can't sleep...stopping test");
				 		System.exit(0);
				 	}
				}
            	faulty = false;
            	// Dividing nanoseconds by 1000 gives microseconds, for example 2,500,000 ns
            	// becomes 2500.
            	probe1.add((System.nanoTime()-startTime)/1000);
       			login();
            	probe2.add((System.nanoTime()-startTime)/1000);
            	probe3.add("login()");
           		// When the call met no fault, -1 goes into both fd and fo, so every call leaves at
           		// least one entry in each list.
           		if (!faulty) {
           			fo.add(new Long(-1));
           			fd.add(new Long(-1));
           		}
	 		   	if (interRequestTime > 0) {
 					try {
 						Thread.sleep(interRequestTime);
 					}
 					catch(InterruptedException ie) {
 						System.out.println("I can't sleep...stopping test");
 						System.exit(0);
 					}
 				}
            	faulty = false;
            	probe1.add((System.nanoTime()-startTime)/1000);
            	logout();
            	probe2.add((System.nanoTime()-startTime)/1000);
            	probe3.add("logout()");
           		if (!faulty) {
           			fo.add(new Long(-1));
           			fd.add(new Long(-1));
           		}
            }
            endTest();
 		    // With -c 5 -irt 100 -byt 64 on host h, this gives
 		    // DATA749_app_out_cli_WARM_PASSIVE_2srv_5cli_100us_64req_h_team5.txt; the four names
 		    // that follow differ only in the probe tag.
 		    outputFileName ="DATA749_app_out_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime +
 		    				"us_" + str_replySize + "req_" + clientName + "_team5.txt";
			flushProbe(probe1,outputFileName);
 		    outputFileName ="DATA749_app_in_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime +
		    				"us_" + str_replySize + "req_" + clientName + "_team5.txt";
			flushProbe(probe2,outputFileName);
 		    outputFileName ="DATA749_app_msg_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime +
		    				"us_" + str_replySize + "req_" + clientName + "_team5.txt";
			flushProbe(probe3,outputFileName);
 		    outputFileName ="DATA749_app_fd_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime +
		    				"us_" + str_replySize + "req_" + clientName + "_team5.txt";
			flushProbe(fd,outputFileName);
 		    outputFileName ="DATA749_app_fo_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime +
		    				"us_" + str_replySize + "req_" + clientName + "_team5.txt";
			flushProbe(fo,outputFileName);
        } else {
        	System.out.println("Usage:  InstantMessenger [-c numClients] [-irt interRequestTime] [-byt replySize] [-n numRequests]");
        	System.exit(0);
        }
    }

     /**
     *Sends a test login to the server, recording fault detection and
     *failover times and retrying until it succeeds or countTry stops the test.
     */
     public static void login() {
		// countTry runs before each attempt, including recursive retries, and tries is reset only
		// when the call goes through.
		countTry();
		try {
				entry.testLogin("guest","guest",clientName,replySize);
				tries = 0;
		}
        catch(javax.ejb.EJBException ejbExp) {
    		faulty=true;
        	System.out.println("EJBException:  Primary server went down...switching to  backup");
			fd.add((System.nanoTime()-startTime)/1000);
        	createBeans();
			fo.add((System.nanoTime()-startTime)/1000);
        	login();
        }
        catch(RemoteException remote) {
    		faulty=true;
			fd.add((System.nanoTime()-startTime)/1000);
			// The switch to backupEntry happens at once, and UpdateBeanThread is started before
			// the retry.
			entry = backupEntry;
			new UpdateBeanThread().start();
			fo.add((System.nanoTime()-startTime)/1000);
        	login();
        }
        catch(Exception e) {
    		faulty=true;
			fd.add((System.nanoTime()-startTime)/1000);
			entry = backupEntry;
			new UpdateBeanThread().start();
			fo.add((System.nanoTime()-startTime)/1000);
   			login();
        }
    }

    /**
     * Works like login, but sends testLogout with session 0.
     */
    public static void logout() {
 		countTry();
 		try {
 			entry.testLogout("guest",0,clientName,replySize);
 			tries = 0;
 		}
         catch(javax.ejb.EJBException ejbExp) {
     		faulty=true;
         	System.out.println("EJBException:  Primary server went down...switching to  backup");
 			fd.add((System.nanoTime()-startTime)/1000);
         	createBeans();
 			fo.add((System.nanoTime()-startTime)/1000);
         	logout();
         }
         catch(RemoteException remote) {
     		faulty=true;
 			fd.add((System.nanoTime()-startTime)/1000);
 			entry = backupEntry;
 			new UpdateBeanThread().start();
 			fo.add((System.nanoTime()-startTime)/1000);
         	logout();
         }
         catch(Exception e) {
     		faulty=true;
 			fd.add((System.nanoTime()-startTime)/1000);
 			entry = backupEntry;
 			new UpdateBeanThread().start();
 			fo.add((System.nanoTime()-startTime)/1000);
    			logout();
         }
     }

    /**
     * Writes one element per line, using its string form, then moves the finished file into the
     * team test_data directory under the same name.
     */
    public static void flushProbe(ArrayList probe, String outputName) {
    	PrintWriter output;
    	int i = 0;
    	int size = 0;
    	try {
			output = new PrintWriter(outputName);
	   		size = probe.size();
	    	for(i = 0; i < size; i++) {
    			output.println(probe.get(i));
	    	}
	    	output.close();
	    	
	    	//Move logs to particular team's directory at afs
	    	File dir=new File("/afs/ece.cmu.edu/class/ece749/public_html/teams-06/team5/test_data/");
	    	File mvFile = new File(outputName);
	    	mvFile.renameTo(new File(dir, mvFile.getName()));
	    	
    	}
	   	catch(FileNotFoundException fnfe) {
		 	System.out.println("Bad file name...stopping test");
		 	System.exit(0);
	 	}
		catch(IOException ioe) {
			System.out.println("Could not perform File I/O...stopping test");
			System.exit(0);
		}
    }

 	/**
 	 * Any failure here ends the program; unlike login, there is no retry and no failover.
 	 */
 	private static void startTest() {
 		try {
 			entry.test_start(numClients,interRequestTime,replySize);
 		}
 		catch(javax.ejb.EJBException ejbExp) {
         	System.out.println("Primary server went down...stopping test");
         	System.exit(0);
         }
         catch(RemoteException remote) {
         	System.out.println("Primary server went down...stopping test");
         	System.exit(0);
         }
 		catch(Exception e) {
 			System.out.println(e);
 			System.exit(0);
 		}
 	}

 	/**
 	 * Like startTest, any failure while telling the server the test has ended stops the program.
 	 */
 	private static void endTest() {
 		try {
 	 		entry.test_end();
 	 	}
 	 	catch(javax.ejb.EJBException ejbExp) {
 	 		System.out.println("Primary server went down...stopping test");
 	 		System.exit(0);
 	 	}
 	 	catch(RemoteException remote) {
 	     	System.out.println("Primary server went down...stopping test");
 	     	System.exit(0);
 	 	}
 		catch(Exception e) {
 			System.out.println(e);
 			System.exit(0);
 		}
 	}

    /**
     * Builds the primary bean from ejbfactory and the backup bean from backupEjbFactory. Every
     * failure path calls createBeans again from the start, so both pairs are rebuilt, until
     * countTry stops the test.
     */
    private static void createBeans() {
		// Counting here means each recursive rebuild uses up one try, so an unreachable server
		// ends the test through countTry.
		countTry();
		try {
    		Object ref = ejbfactory.getEJBHome("java:ejb/Entry");
    		System.out.println("Primary Server:  " + ejbfactory.getCurMachine());
			// When the primary lookup gives null, the ReplicationManager script is run with -k and
			// the current machine, waited for, and createBeans starts again from the top.
			if(ref == null){
				System.out.println("primary reference is null");
				String machine = ejbfactory.getCurMachine();
          		String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
          		try{
    				Runtime.getRuntime().exec(cmd).waitFor();
    			}catch(Exception e){
    				e.getMessage();
    			}
				createBeans();
			}
			entryhome = (EntryHome)PortableRemoteObject.narrow(ref, EntryHome.class);
			// A null home also triggers a full rebuild through createBeans.
			if(entryhome == null){
				System.err.println("primary entryhome is null");
				createBeans();
			}
    		entry = entryhome.create();
    	}
    	catch(CreateException create_e) {
    		System.out.println("Unable to create beans...trying again");
    		createBeans();
    	}
    	catch(RemoteException remote_e) {
    		System.out.println("Unable to create beans...trying again");
    		createBeans();
    	}
    	try {
      		// The backup reference comes from backupEjbFactory, but the script below is run for
      		// ejbfactory's current machine.
      		Object ref = backupEjbFactory.getBackupEJBHome("java:ejb/Entry");
  			System.out.println("Backup ref set");
			if(ref == null){
				System.out.println("backup reference is null");
				String machine = ejbfactory.getCurMachine();
          		String cmd="/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k "+machine;
          		try{
    				Runtime.getRuntime().exec(cmd).waitFor();
    			}catch(Exception e){
    				e.getMessage();
    			}
				createBeans();
			}
			backupEntryHome = (EntryHome)PortableRemoteObject.narrow(ref, EntryHome.class);
			if(backupEntryHome == null){
				System.out.println("backup entryhome is null");
				createBeans();
			}
    		backupEntry = backupEntryHome.create();
    	}
    	catch(CreateException create_e) {
    		// A failed create or remote call on the backup also rebuilds both beans from the
    		// start.
    		System.out.println("Unable to create backup beans...trying again");
    		createBeans();
    	}
    	catch(RemoteException remote_e) {
    		System.out.println("Unable to create backup beans...trying again");
    		createBeans();
    	}
    }

	/**
	 * Counts a call; past InstantMessenger.MAX_TRIES calls since a login or logout last went
	 * through, the servers are taken to be gone and the test stops.
	 */
	private static void countTry() {
		// The increment comes before the comparison: if MAX_TRIES were 3, the fourth call without
		// an intervening success would exit.
		if (++tries > InstantMessenger.MAX_TRIES) {
			System.out.println("Primary server went down...stopping test");
			System.exit(0);
		}
	}
}
