/*
 * Remote home for looking up or creating database beans over RMI; it offers the same create and
 * findByPrimaryKey methods as the local home, but returns the remote view that carries the SQL and
 * chat operations.
 */
package edu.cmu.mafia.Server;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface MyDatabaseRemoteHome extends EJBHome {
    public final static String COMP_NAME = "java:comp/env/ejb/MyDatabase";
    public final static String JNDI_NAME = "ejb/MyDatabase";

    public MyDatabaseRemote findByPrimaryKey(MyDatabasePK key) throws FinderException, RemoteException;

    public MyDatabaseRemote create() throws CreateException, RemoteException;
    public MyDatabaseRemote create(String username) throws CreateException, RemoteException;
}
