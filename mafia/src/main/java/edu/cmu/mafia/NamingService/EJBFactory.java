/*
 * Locates an EJB naming server and opens JNDI contexts to it through the JNP naming provider on
 * port 1099. Each context request runs a replication script, reads a machine list file, picks an
 * entry, and records it in the shared static CURRENT_SERVER before building the provider URL. The
 * primary path takes the first listed machine and the backup path the second. The home lookups
 * wrap these and turn any failure into null. The failover routine retries discovery and lookup
 * with a pause between tries, and gives up after a fixed number of rounds.
 */
package edu.cmu.mafia.NamingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EJBFactory {
    
    /**
     * failover loops while its attempt count is at most this value, so 5 allows six rounds,
     * numbered 0 through 5, each ending in a 5-second sleep when the lookup fails.
     */
    protected static final int TIMEOUT = 5;
    protected static final String DEFAULT_SERVER = "";
    /**
     * Mutable state shared by every static method here: each context request overwrites it,
     * failover reads it to build its -k command before replacing it, and getCurMachine reports it.
     */
    protected static String CURRENT_SERVER = "naming-server.example";
    
    public static InitialContext getInitialContext()  throws NamingException {
        
        Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        p.put(Context.URL_PKG_PREFIXES, "jboss.naming:org.jnp.interfaces");
        
        String pArg = "/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl";
        String s = pArg + " > ./list";
        BufferedReader in = null;
        ArrayList<String> machines = new ArrayList<String>();
        
        try {
            // The script is started without waiting for it to end; the machine list is then read
            // from the fixed MachineList.txt path.
            Runtime.getRuntime().exec(s);
        } catch (IOException e) {
            System.out.println(e);
        }
        
        try {
            in = new BufferedReader(new FileReader("/afs/ece/class/ece749/public_html/teams-06/team5/bin/MachineList.txt"));
            
            // Adds one entry per line for as long as the reader reports input ready; if the file
            // is missing, the list stays empty.
            while (in.ready()) {
                machines.add(in.readLine());
            }
            
        } catch (FileNotFoundException e) {
            System.out.println(e);
        } catch (IOException e) {
            System.out.println(e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                System.out.println(e);
            }
        }
        
        String machine = null;
        
        // An empty list, from a missing or empty file, falls back to DEFAULT_SERVER.
        if (machines.isEmpty()) {
            machine = DEFAULT_SERVER;
        } else {
            machine = machines.get(0);
        }
        
        // machine is null only if a read line was null, and in that case the previous
        // CURRENT_SERVER is kept.
        if (machine != null)
            CURRENT_SERVER = machine;
        
        p.put(Context.PROVIDER_URL, "jnp://" + CURRENT_SERVER + ":1099");
        
        return new InitialContext(p);
    }
    
    public static InitialContext getBackupInitialContext()  throws NamingException {
        
        Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        p.put(Context.URL_PKG_PREFIXES, "jboss.naming:org.jnp.interfaces");
        
        String pArg = "/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl";
        String s = pArg + " > ./list";
        BufferedReader in = null;
        ArrayList<String> machines = new ArrayList<String>();
        
        try {
            Runtime.getRuntime().exec(s);
        } catch (IOException e) {
            System.out.println(e);
        }
        
        try {
            in = new BufferedReader(new FileReader("/afs/ece/class/ece749/public_html/teams-06/team5/bin/MachineList.txt"));
            
            while (in.ready()) {
                machines.add(in.readLine());
            }
            
        } catch (FileNotFoundException e) {
            System.out.println(e);
        } catch (IOException e) {
            System.out.println(e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                System.out.println(e);
            }
        }
        
        String machine = null;
        
        if (machines.isEmpty()) {
            machine = DEFAULT_SERVER;
        } else {
            // The backup context uses the second entry of the list, where the primary uses the
            // first; a list of one server has no other.
            machine = machines.get(Math.min(1, machines.size() - 1));
        }
        
        if (machine != null)
            CURRENT_SERVER = machine;
        
        p.put(Context.PROVIDER_URL, "jnp://" + CURRENT_SERVER + ":1099");
        
        return new InitialContext(p);
    }
    
    /**
     * Returns whichever server the most recent context request or failover round chose.
     */
    public static String getCurMachine()
    {
        return CURRENT_SERVER;
    }
    
    /**
     * Each call reruns discovery through getInitialContext, so it also rewrites CURRENT_SERVER.
     * Any exception, from discovery, context creation or lookup, yields null instead of being
     * thrown.
     */
    public static Object getEJBHome(String name) {
        
        InitialContext initial = null;
        Object objref = null;
        
        try {
            initial = getInitialContext();
            objref  = initial.lookup( name );
        } catch( Exception e ) {
            objref = null;
        }
        
        return objref;
        
    }
    
    /**
     * Same as getEJBHome but resolves through the backup context, so the second listed machine is
     * used when the list has two or more entries.
     */
    public static Object getBackupEJBHome(String name) {
        
        InitialContext initial = null;
        Object objref = null;
        
        try {
            initial = getBackupInitialContext();
            objref  = initial.lookup( name );
        } catch( Exception e ) {
            objref = null;
        }
        
        return objref;
        
    }
    
    
    /**
     * Retries discovery and lookup until a lookup succeeds, and returns the found object at once.
     * Each round runs the script and waits for it, reads its output file list from the working
     * directory, and runs the script again with -k and the server in use. It then picks a new
     * server and looks the name up. After TIMEOUT + 1 failed rounds, it prints an unavailable
     * notice and returns null.
     */
    @SuppressWarnings("unused")
	protected static Object failover(String name){
        int attempt = 0;
        Object objref = null;
        
        while(attempt <= TIMEOUT){
            
            InitialContext initial = null;
            
            String pArg = "/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl";
            BufferedReader in = null;
            ArrayList<String> machines = new ArrayList<String>();
            
            try {
                // the script's output is the list file; it is read once the script has ended
                new ProcessBuilder(pArg).redirectOutput(new File("list")).start().waitFor();
            } catch (Exception e) {
                System.out.println(e);
            }
            
            try {
                in = new BufferedReader(new FileReader("list"));
                
                while (in.ready()) {
                    machines.add(in.readLine());
                }
                
            } catch (FileNotFoundException e) {
                System.out.println(e);
            } catch (IOException e) {
                System.out.println(e);
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
            
            // Built before CURRENT_SERVER is replaced below, so it passes the server that was in
            // use when this round began.
            String s = pArg + " -k " + CURRENT_SERVER;
            try {
                Runtime.getRuntime().exec(s);
            } catch (IOException e) {
                System.out.println(e);
            }
            
            
            // take the first non-null entry of the machine list
            String machine = null;
            int i = 0;
            while(machine == null && i < machines.size()){
                machine = machines.get(i);
                i++;
            }
            // An empty list leaves CURRENT_SERVER unchanged here, whereas getInitialContext falls
            // back to DEFAULT_SERVER.
            if (machine != null)
                CURRENT_SERVER = machine;
            
            try {
                
                // getInitialContext runs its own discovery and sets CURRENT_SERVER again from
                // MachineList.txt, so the host it connects to is the first entry of that file.
                initial = getInitialContext();
                objref  = initial.lookup( name );
                System.out.println("failover(): failing over to [" + name + "]");
                return objref;
            } catch( NamingException ne ) {
                System.out.println("failover(): could not bind to [" + name + "] ");
            }
            
            try {
                System.out.println("failover(): wait 5 seconds to retry...");
                // An interrupt during the pause is swallowed, and the next round still runs.
                Thread.sleep(5000);
            } catch (Exception e) {
            }
            
            attempt += 1;
        }
        
        System.out.println("Mafia Online is currently unavailable... please visit later");
        // objref is assigned only by a lookup that then returns straight away, so at this point it
        // is always null.
        return objref;
    }
    
    
    
}
