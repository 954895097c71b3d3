/*
 * Remote interface of the message bean: store messages for a group, read a group's or everyone's
 * messages, get the next message number, and report the bean's host.
 */
package edu.cmu.mafia.Server;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise Bean: MessageHandler
 */
public interface MessageHandler extends javax.ejb.EJBObject {
	int setMessage(String message, int groupNumber, int messageID, String username) throws RemoteException;
	String getBeanIP() throws RemoteException;
	String getMsgToAll() throws RemoteException;
	String getMsgToGroup(int groupNumber) throws RemoteException;	
	int getNextMsgNumber(int groupNumber, String user) throws RemoteException;
}
