package edu.cmu.mafia.CommandLineClient;

import edu.cmu.mafia.NamingService.EJBFactory;
import edu.cmu.mafia.Server.EntryHome;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.rmi.PortableRemoteObject;

/*
 * Kill the primary server, and recreate the entry bean
 * when you are all ready with the new system.
 */
public class UpdateBeanThread extends Thread {
	/**
	 * Attempts this thread has made at the backup bean; it gives up past InstantMessenger.MAX_TRIES.
	 */
	private int tries = 0;

    @Override
    public void run()
    {
    	// Waits for the script to finish, then rebuilds the backup bean even if the script could
    	// not be run or the wait was interrupted.
    	String cmd = "/afs/ece/class/ece749/public_html/teams-06/team5/bin/ReplicationManager.pl -kp";

    	try
    	{
    		Process p = Runtime.getRuntime().exec(cmd);
    		p.waitFor();
    	}
    	catch (IOException e)
    	{
    		System.out.println("Thread could not kill primary machine");
    	}
    	catch (InterruptedException ie)
    	{
    		System.out.println("Thread was interrupted while trying to execute RepMan command");
    	}

    	// now recreate the beans
    	createBeans();
    }

    /**
     * Retrieves a reference to the backup Entry bean.
     * Trys to recreate beans if primary server crashes.
     */
    private void createBeans() {

    	// Fills HighPerfTestClient.backupEntryHome and backupEntry, calling itself without pause
    	// until create() succeeds or the attempts run out.
    	if (++tries > InstantMessenger.MAX_TRIES) {
    		System.out.println("Thread could not recreate the backup bean");
    		return;
    	}
    	try {
    		//Get reference to entry bean from factory
    		Object ref = EJBFactory.getBackupEJBHome("java:ejb/Entry");

    		// A null backup home or narrow result triggers an immediate retry.
    		if (ref == null)
    		{
    			createBeans();
    			return;
    		}

    		// there IS an alternative
    		//Create Entry bean
    		HighPerfTestClient.backupEntryHome =
    			(EntryHome) PortableRemoteObject.narrow(ref, EntryHome.class);

    		if ( HighPerfTestClient.backupEntryHome == null)
    		{
    			createBeans();
    			return;
    		}

    		HighPerfTestClient.backupEntry = HighPerfTestClient.backupEntryHome.create();

    	} catch (CreateException create_e) {
    		createBeans();
    	} catch (RemoteException remote_e) {
    		createBeans();
    	}
    }
}
