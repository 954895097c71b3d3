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
 * TestClient repeatedly logs in and out against the chat server,
 * records timing and fail-over data, and writes it to files.
 */
public class TestClient {

    /**
     * Shared by main, login, logout and createBeans; createBeans replaces entry and entryhome on
     * every fail-over.
     */
    static EJBFactory ejbfactory;
    static EntryHome entryhome = null;
    static Entry entry = null;
    static ArrayList fd = new ArrayList();
    static ArrayList fo = new ArrayList();
    /**
     * Set by login() or logout() when any call fails; main clears it before each request.
     */
    static boolean faulty = false;
    /**
     * Calls made since a login or logout last went through; countTry stops the test past
     * InstantMessenger.MAX_TRIES of them.
     */
    static int tries = 0;

    // Test-Specific parameters;
    static int numClients;
    static int replySize;
    static int interRequestTime;
    static long startTime = 0;

    // Variables for reading from command line
    static String str_numClients;
    static String str_replySize;
    static String str_interRequestTime;

    /**
     * Local host name, sent with each server call and embedded in every output file name.
     */
    static String clientName;
    static String outputFileName;

    /**
     * Runs the test with the parameters given on the command line.
     *
     * Data is written into ArrayLists and eventually flushed into five different files.
     * All files have _team5.txt in their name and their contents are:
     * DATA749*app_out* contains all time stamps of when a client sends a request
     * DATA749*app_in* contains all time stamps of when a client receives a reply
     * DATA749*app_msg* contains which operation (login or logout) was performed
     * DATA749*app_fd* contains all time stamps of when a failure is detected
     * DATA749*app_fo* contains all time stamps of when the fail-over is done
     **/
    public static void main(String[] args) {
        // Exactly eight arguments are required, i.e. four flag/value pairs. A flag may repeat, and
        // its last value wins. Each flag consumes the next argument, a non-numeric value throws
        // NumberFormatException, an unknown flag exits, and -n defaults to 10 when absent.
        if (args.length == 8) {
            int i = 0;
            int numRequests = 10;
            ArrayList probe1 = new ArrayList();
            ArrayList probe2 = new ArrayList();
            ArrayList probe3 = new ArrayList();
            while (i < args.length) {
                String arg = args[i++];
                if (arg.equals("-c")) {
                    str_numClients = args[i++];
                    numClients = Integer.parseInt(str_numClients);
                } else if (arg.equals("-irt")) {
                    str_interRequestTime = args[i++];
                    interRequestTime = Integer.parseInt(str_interRequestTime);
                } else if (arg.equals("-byt")) {
                    str_replySize = args[i++];
                    replySize = Integer.parseInt(str_replySize);
                } else if (arg.equals("-n")) {
                    numRequests = Integer.parseInt(args[i++]);
                } else {
                    System.out.println("Usage:  InstantMessenger [-c numClients] [-irt interRequestTime] [-byt replySize] [-n numRequests]");
                    System.exit(0);
                }
            }


            try {
                InetAddress addr = InetAddress.getLocalHost();
                clientName = addr.getHostName();
            } catch (UnknownHostException e) {
                System.out.println("Could not acquire hostname for localhost");
                System.exit(0);
            }

            //Initialize EJB factory and get references to beans from factory
            createBeans();


            // Tell the server the test is starting
            startTest();

            // Start the timer
            startTime = System.nanoTime();

            // Perform test for all numRequests
            for (i = 0; i < numRequests / 2; i++) {
                // sleep for INTER-REQUEST TIME
                if (interRequestTime > 0) {
                    try {
                        // interRequestTime is slept as milliseconds, before both the login and the
                        // logout.
                        Thread.sleep(interRequestTime);
                    } catch (InterruptedException ie) {
                        System.out.println("I can't sleep...stopping test");
                        System.exit(0);
                    }
                }
                // Each loop pass issues one login and one logout, so -n 7 runs only 3 pairs (6
                // requests). Clearing faulty here lets the -1 placeholders below be added only
                // when the call recorded no failure of its own.
                faulty = false;
                // Out Time Stamp
                probe1.add((System.nanoTime() - startTime) / 1000);
                // Get reference to entrybean and call login method
                login();
                // In Time Stamp
                probe2.add((System.nanoTime() - startTime) / 1000);
                // Log wheter this is login or logout
                probe3.add("login()");

                //if neither FO or FD have been detected, enter dummy value -1
                if (!faulty) {
                    // One -1 in fd and fo per clean request keeps those files aligned row by row
                    // with the probe files. A request that fails over k times adds k real entries
                    // to each instead.
                    fo.add(new Long(-1));
                    fd.add(new Long(-1));
                }

                // sleep for INTER-REQUEST TIME
                if (interRequestTime > 0) {
                    try {
                        Thread.sleep(interRequestTime);
                    } catch (InterruptedException ie) {
                        System.out.println("I can't sleep...stopping test");
                        System.exit(0);
                    }
                }
                faulty = false;

                // Out Time Stamp
                probe1.add((System.nanoTime() - startTime) / 1000);
                // Get reference to entrybean and call logout method
                logout();
                // In Time Stamp
                probe2.add((System.nanoTime() - startTime) / 1000);
                // Log wheter this is login or logout
                probe3.add("logout()");

                //if neither FO or FD have been detected, enter dummy value -1
                if (!faulty) {
                    fo.add(new Long(-1));
                    fd.add(new Long(-1));
                }

            }

            // Tell the server the test is over
            endTest();

            // Open files for writing and write the 5 types of data
            //1) app_out
            outputFileName = "DATA749_app_out_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + clientName + "_team5.txt";
            // File names carry the raw command-line values and the host name, so runs with other
            // settings or on other hosts do not overwrite each other. Row k of the out, in and msg
            // files is request k.
            flushProbe(probe1, outputFileName);

            //2) app_in
            outputFileName = "DATA749_app_in_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + clientName + "_team5.txt";
            flushProbe(probe2, outputFileName);

            //For double checking
            outputFileName = "DATA749_app_msg_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + clientName + "_team5.txt";
            flushProbe(probe3, outputFileName);

            //3) app_fd
            outputFileName = "DATA749_app_fd_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + clientName + "_team5.txt";
            flushProbe(fd, outputFileName);

            //4) app_fo
            outputFileName = "DATA749_app_fo_cli_WARM_PASSIVE_2srv_" + str_numClients + "cli_" + str_interRequestTime + "us_" + str_replySize + "req_" + clientName + "_team5.txt";
            flushProbe(fo, outputFileName);
        } else {
            System.out.println("Usage:  InstantMessenger [-c numClients] [-irt interRequestTime] [-byt replySize] [-n numRequests]");
            System.exit(0);
        }
    }

    /**
     * Performs the login operation on the test machine
     */
    public static void login() {
        countTry();
        try {
            // All test logins use the fixed guest credentials; replySize is passed to the server
            // on every call.
            entry.testLogin("guest", "guest", clientName, replySize);
            tries = 0;
        } catch (EJBException ejbExp) {
            // Any failure records a detection time, rebinds via createBeans(), records a fail-over
            // time and calls login() again, repeating until a call succeeds. Times are
            // microseconds since startTime, e.g. 2,500,000 ns elapsed is stored as 2500. A server
            // that fails every call stops the test in countTry.
            faulty = true;
            System.out.println("EJBException:  Primary server went down...switching to  backup");
            fd.add((System.nanoTime() - startTime) / 1000);
            createBeans();

            // Taken after createBeans() returns, so fo minus fd is the time spent obtaining a new
            // bean.
            fo.add((System.nanoTime() - startTime) / 1000);
            //Try again to login on new server ...
            login();
        } catch (RemoteException remote) {
            faulty = true;
            System.out.println("Remote Exception:  Primary server went down...switching to  backup");
            fd.add((System.nanoTime() - startTime) / 1000);
            createBeans();

            // Perform fail-over
            fo.add((System.nanoTime() - startTime) / 1000);
            //Try again to login on new server ...
            login();
        } catch (Exception e) {
            faulty = true;
            System.out.println("Exception:  Primary server went down...switching to  backup");
            fd.add((System.nanoTime() - startTime) / 1000);
            createBeans();

            // Perform fail-over
            fo.add((System.nanoTime() - startTime) / 1000);
            //Try again to login on new server ...
            login();
        }
    }

    /**
     * Performs the logout operation on the test machine
     */
    public static void logout() {
        countTry();
        try {
            entry.testLogout("guest", 0, clientName, replySize);
            tries = 0;
        } catch (EJBException ejbExp) {
            // Same fail-over sequence as login(): fd, createBeans(), fo, then retry until logout
            // succeeds.
            faulty = true;
            System.out.println("EJBException:  Primary server went down...switching to  backup");
            fd.add((System.nanoTime() - startTime) / 1000);
            createBeans();

            fo.add((System.nanoTime() - startTime) / 1000);
            //Try again to logout on new server ...
            logout();
        } catch (RemoteException remote) {
            faulty = true;
            System.out.println("RemoteException:  Primary server went down...switching to  backup");
            fd.add((System.nanoTime() - startTime) / 1000);
            createBeans();

            fo.add((System.nanoTime() - startTime) / 1000);
            //Try again to logout on new server ...
            logout();
        } catch (Exception e) {
            faulty = true;
            System.out.println("Exception:  Primary server went down...switching to  backup");
            fd.add((System.nanoTime() - startTime) / 1000);
            createBeans();

            fo.add((System.nanoTime() - startTime) / 1000);
            //Try again to logout on new server ...
            logout();
        }

    }

    /**
     * Writes one element per line using its toString(), then moves the file into the fixed
     * test_data directory. renameTo's false result is ignored, so a failed move leaves the file in
     * the working directory.
     */
    public static void flushProbe(ArrayList probe, String outputName) {
        try {
            // Creates or truncates the file; throws FileNotFoundException if it can't be opened
            // for writing.
            PrintWriter output = new PrintWriter(outputName);
            int i = 0;
            int size = probe.size();
            for (i = 0; i < size; i++) {
                output.println(probe.get(i));
            }
            output.close();
            File dir = new File("/afs/ece.cmu.edu/class/ece749/public_html/teams-06/team5/test_data/");
            File mvFile = new File(outputName);
            mvFile.renameTo(new File(dir, mvFile.getName()));
        } catch (FileNotFoundException fnfe) {
            System.out.println("Bad file name...stopping test");
            System.exit(0);
        } catch (IOException ioe) {
            System.out.println("Could not perform File I/O...stopping test");
            System.exit(0);
        }
    }

    /**
     * Unlike login() and logout(), any failure here exits the test without fail-over.
     */
    private static void startTest() {
        try {
            // Requires createBeans() to have set entry first.
            entry.test_start(numClients, interRequestTime, replySize);
        } catch (EJBException ejbExp) {
            System.out.println("Primary server went down...stopping test");
            System.exit(0);
        } catch (RemoteException remote) {
            System.out.println("Primary server went down...stopping test");
            System.exit(0);
        } catch (Exception e) {
            System.out.println(e);
            System.exit(0);
        }
    }

    private static void endTest() {
        try {
            entry.test_end();
        } catch (EJBException ejbExp) {
            System.out.println("Primary server went down...stopping test");
            System.exit(0);
        } catch (RemoteException remote) {
            System.out.println("Primary server went down...stopping test");
            System.exit(0);
        } catch (Exception e) {
            System.out.println(e);
            System.exit(0);
        }
    }

    /**
     * Retrieves a reference to the Entry bean.
     * Trys to recreate beans if primary server crashes.
     */
    private static void createBeans() {
        // Calls itself until entryhome.create() succeeds, after the replication script has ended
        // where the home was missing, or until countTry stops the test.
        countTry();
        try {
            //Get reference to entry bean from factory
            Object ref = EJBFactory.getEJBHome("java:ejb/Entry");
            System.out.println("Primary Server:  " + EJBFactory.getCurMachine());

            // A null home passes the current machine to the replication script with -k before the
            // next attempt.
            if (ref == null) {
                System.out.println("reference null");
                // something went wrong, kill the current machine
                String machine = EJBFactory.getCurMachine();
                String cmd = "/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -k " + machine;
                // run the command
                try {
                    // The retry starts once the script has finished. A launch failure is dropped
                    // and the retry proceeds anyway.
                    Runtime.getRuntime().exec(cmd).waitFor();
                } catch (Exception e) {
                    e.getMessage();

                }

                createBeans();
                return;
            }

            // there IS an alternative server
            //Create Entry bean
            entryhome = (EntryHome) PortableRemoteObject.narrow(ref, EntryHome.class);

            if (entryhome == null) {
                System.err.println("entryhome is null");
                createBeans();
                return;
            }

            // entry is replaced only on success; on an exception the previous reference remains.
            entry = entryhome.create();

        } catch (CreateException create_e) {
            System.out.println("Unable to create beans...trying again");
            //Create failed...try to recreate beans
            createBeans();
        } catch (RemoteException remote_e) {
            System.out.println("Unable to create beans...trying again");
            //Create failed...try to recreate beans
            createBeans();
        }
    }

    /**
     * Counts a call; past InstantMessenger.MAX_TRIES calls since a login or logout last went
     * through, the servers are taken to be gone and the test stops.
     */
    private static void countTry() {
        if (++tries > InstantMessenger.MAX_TRIES) {
            System.out.println("Primary server went down...stopping test");
            System.exit(0);
        }
    }

} // end TestClient
