/*
 * Remote interface clients call on the entry session bean: login, logout and registration,
 * instrumented login and logout variants that return a reply of a requested size, and
 * test_start/test_end calls that bracket a measured test run.
 */
package edu.cmu.mafia.Server;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/* Remote interface of the Entry Bean
 */

public interface Entry extends EJBObject{
	
	int login(String username, String password) throws RemoteException;
	int logout(String username, int userID) throws RemoteException;
	byte[] testLogin(String username, String password, String clientName, int replySize) throws RemoteException;
	boolean register(String username, String password) throws RemoteException;
	byte[] testLogout(String username, int userID, String clientName, int replySize) throws RemoteException;
	void test_start(int numClients, long inter_request_time, int replySize) throws RemoteException;
	void test_end() throws RemoteException;
}
