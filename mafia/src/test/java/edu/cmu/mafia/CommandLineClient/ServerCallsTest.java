/*
 * Calls the chat beans directly through the naming service, as no client does, and checks their
 * answers against chat_db. messageHandler() looks up and narrows the MessageHandler home, then
 * creates a bean for the test. connections() counts the database connections open under DB_USER,
 * so that a test can check none are left behind.
 */
package edu.cmu.mafia.CommandLineClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.rmi.PortableRemoteObject;

import org.junit.Test;

import edu.cmu.mafia.NamingService.EJBFactory;
import edu.cmu.mafia.Server.MessageHandler;
import edu.cmu.mafia.Server.MessageHandlerHome;
import edu.cmu.mafia.Server.MyDatabasePK;
import edu.cmu.mafia.Server.MyDatabaseRemote;
import edu.cmu.mafia.Server.MyDatabaseRemoteHome;

/** The server calls that no client makes, and the message rules that the chat rests on. */
public class ServerCallsTest extends WithServers {

	static MessageHandler messageHandler() throws Exception {
		Object ref = EJBFactory.getEJBHome("java:ejb/MessageHandler");
		return ((MessageHandlerHome) PortableRemoteObject.narrow(ref, MessageHandlerHome.class)).create();
	}

	@Test
	public void messageHandlerGivesRoomZeroToAllAndItsAddress() throws Exception {
		MessageHandler handler = messageHandler();
		String user = unique();
		// Room 0 is the room for everyone: its lines come back from getMsgToAll, and the bean
		// reports the address of the primary it runs on.
		handler.setMessage("to everybody", 0, 1, user);
		assertTrue(handler.getMsgToAll().contains(user + ":  to everybody\n"));
		assertTrue(handler.getBeanIP(), handler.getBeanIP().endsWith("/127.0.0.1"));
	}

	static int connections() throws Exception {
		// The query opens its own connection as DB_USER, so every count includes that connection;
		// because both counts are taken the same way, the comparison still holds.
		return Integer.parseInt(query("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'DB_USER'").get(0));
	}

	@Test
	public void aMessageIsStoredOnceAndTheNextNumberFollowsTheUsersLast() throws Exception {
		int connections = connections();
		MessageHandler handler = messageHandler();
		String user = unique();
		int room = room();
		assertEquals(0, handler.getNextMsgNumber(room, user));
		// A message number the user has already used is not stored again, though the call still
		// returns 1. For example, "one again" under number 1 is dropped, the room shows "one" then
		// "two", and the next number is 2.
		assertEquals(1, handler.setMessage("one", room, 1, user));
		assertEquals(1, handler.setMessage("one again", room, 1, user));
		assertEquals(1, handler.setMessage("two", room, 2, user));
		assertEquals(user + ":  one\n" + user + ":  two\n", handler.getMsgToGroup(room));
		assertEquals(2, handler.getNextMsgNumber(room, user));
		// each call closes the connection it opened
		for (int wait = 0; wait < 20 && connections() > connections; wait++)
			Thread.sleep(100);
		assertEquals(connections, connections());
	}

	@Test
	public void theDatabaseKeysOfTwoNamesDiffer() {
		assertEquals(new MyDatabasePK("game"), new MyDatabasePK("game"));
		assertEquals(new MyDatabasePK("game").hashCode(), new MyDatabasePK("game").hashCode());
		assertFalse(new MyDatabasePK("game").equals(new MyDatabasePK("other")));
	}

	@Test
	public void countuserCountsTheUsersLoggedIn() throws Exception {
		Object ref = EJBFactory.getEJBHome("java:ejb/MyDatabase");
		MyDatabaseRemote db = ((MyDatabaseRemoteHome) PortableRemoteObject.narrow(ref, MyDatabaseRemoteHome.class))
				.create("game");
		int before = db.countuser();
		// countuser must match the number of logged-in rows, and registering a new user logs it
		// in, so the count rises by one.
		assertEquals(query("SELECT COUNT(*) FROM users WHERE logged_in = 'Y'").get(0), Integer.toString(before));
		assertTrue(db.registeruser(unique(), "pw"));
		assertEquals(before + 1, db.countuser());
	}
}
