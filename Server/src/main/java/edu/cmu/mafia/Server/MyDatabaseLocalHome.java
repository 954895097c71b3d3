/*
 * Local home through which callers in the same server create or find database beans by
 * MyDatabasePK; the two create methods match the bean's ejbCreate overloads, with or without a
 * username.
 */
package edu.cmu.mafia.Server;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface MyDatabaseLocalHome extends EJBLocalHome {
    public final static String COMP_NAME="java:comp/env/ejb/MyDatabaseLocal";
    public final static String JNDI_NAME="MyDatabaseLocal";

    public MyDatabaseLocal findByPrimaryKey(MyDatabasePK key) throws FinderException;
    public MyDatabaseLocal create() throws CreateException;
    public MyDatabaseLocal create(String username) throws CreateException;
}
