/*
 * Local client view of the database bean, adding no methods.
 */
package edu.cmu.mafia.Server;

import javax.ejb.EJBLocalObject;

public interface MyDatabaseLocal extends EJBLocalObject {
}
