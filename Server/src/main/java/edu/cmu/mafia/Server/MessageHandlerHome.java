/*
 * Home interface that creates MessageHandler remote objects and gives the bean's JNDI names for
 * component-local and global lookup.
 */
package edu.cmu.mafia.Server;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * EJB Home for MessageHandler
 */
public interface MessageHandlerHome extends javax.ejb.EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/MessageHandler";
    public static final String JNDI_NAME = "ejb/MessageHandler";
    
	MessageHandler create() throws CreateException, RemoteException;
}
