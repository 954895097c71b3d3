package edu.cmu.mafia.Server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.EJBObject;

public interface MyDatabaseRemote extends EJBObject 
{
    /**
     * Connects to the My Database Database
     */
    public Connection connectDB() throws SQLException, RemoteException;

    /**
     * Logs out the user with the name "username" from the database
     */
    public int logoutuser(String username, int session) throws RemoteException;
    
    /**
     * Logs in the user with the name "username" with the password "password" in the database
     */
    public boolean loginuser(String username, String password) throws RemoteException;
    
    /**
     * registers a user with "username" and "password" to the database
     */
    public boolean registeruser(String username, String password) throws RemoteException;
    
    /**
     * counts the number of active users logged in
     */
    public int countuser() throws RemoteException;
    
    public int addMessage(MyMessage msg) throws RemoteException;
    
    /**
    * gets the messages from the messages table that match the specified group_id
    */
    public String getMessages(int group_id) throws RemoteException;
    
    /**
     * gets the highest message id of the user in a group
     */
    public int nextMsgNumber(int group_id, String username) throws RemoteException;
}
