/*
 * Home interface that creates Entry remote objects, with the bean's JNDI names for component-local
 * and global lookup.
 */
package edu.cmu.mafia.Server;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * EJB Home for Entry
 */
public interface EntryHome extends javax.ejb.EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/Entry";
    public static final String JNDI_NAME = "ejb/Entry";
    
	Entry create() throws CreateException, RemoteException;
}
