/*
 * Drives InstantMessenger through its menu, login and chat rooms in separate JVMs, and checks both
 * its screen output and the rows it leaves in chat_db. The servers start once for the whole class,
 * so each test takes a fresh name from unique() and a random room from room() to stay apart from
 * rows that other tests leave. At the end, each client is either made to exit or destroyed.
 */
package edu.cmu.mafia.CommandLineClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class InstantMessengerTest extends WithServers {

	@Test
	public void registerLogsTheNewUserInAndRefusesATakenName() throws Exception {
		String user = unique();
		Client im = messenger("1", user, "secret");
		im.expect("PLEASE SELECT A CHAT SESSION NUMBER");
		String stored = query("SELECT password FROM users WHERE username = ?", user).get(0);
		// The stored password must not contain the plain text, and registering leaves the user
		// logged in.
		assertFalse(stored, stored.contains("secret"));
		assertEquals("Y", loggedIn(user));
		im.process.destroy();

		// A second registration under the same name fails and the program ends.
		Client taken = messenger("1", user, "other");
		taken.expect("LOG IN FAILED!!");
		taken.expect("Good-bye");
		taken.exits();
	}

	@Test
	public void loginNeedsTheRightPassword() throws Exception {
		String user = unique();
		// chatting registers the user with password pw; the process is killed once the user is
		// registered.
		chatting(user, room()).process.destroy();

		Client wrong = messenger("2", user, "wrong");
		wrong.expect("LOG IN FAILED!!");
		wrong.exits();

		Client im = messenger("2", user, "pw");
		im.expect("PLEASE SELECT A CHAT SESSION NUMBER");
		assertEquals("Y", loggedIn(user));
		im.process.destroy();
	}

	@Test
	public void theChatSessionIsAskedUntilANumberIsGiven() throws Exception {
		Client im = messenger("1", unique(), "pw");
		im.expect("PLEASE SELECT A CHAT SESSION NUMBER");
		im.send("seven");
		im.expect("Invalid input, try again");
		// An empty line is rejected just like a word; only a number starts the room.
		im.send("");
		im.expect("Invalid input, try again");
		im.send("7");
		im.expect("CHATROOM STARTED");
		im.room("127.0.0.1");
		im.process.destroy();
	}

	@Test
	public void usersInOneRoomSeeEachOthersLinesOldestFirstAndNoOtherRoomDoes() throws Exception {
		int room = room();
		String ann = unique(), bob = unique(), cid = unique();
		// cid is in the next room number, so cid's view must show none of the lines from the
		// shared room.
		Client annIm = chatting(ann, room), bobIm = chatting(bob, room), cidIm = chatting(cid, room + 1);
		annIm.room("127.0.0.1");
		annIm.send("hello from ann");
		// Ann's first showing holds her own line alone, since the room number is fresh.
		assertEquals(ann + ":  hello from ann\n", annIm.room("127.0.0.1").trim() + "\n");

		bobIm.room("127.0.0.1");
		bobIm.send("hello from bob");
		assertTrue(bobIm.room("127.0.0.1").contains(ann + ":  hello from ann\n" + bob + ":  hello from bob\n"));

		cidIm.room("127.0.0.1");
		cidIm.send("elsewhere");
		assertFalse(cidIm.room("127.0.0.1").contains("hello from"));

		StringBuilder longLine = new StringBuilder();
		// A 1500-character line is stored cut to its first 1024 characters, and it is ann's only
		// row longer than 100 characters.
		for (int i = 0; i < 1500; i++)
			longLine.append((char) ('a' + i % 26));
		annIm.send(longLine.toString());
		annIm.room("127.0.0.1");
		assertEquals(Collections.singletonList(longLine.substring(0, 1024)),
				query("SELECT message FROM messages WHERE username = ? AND CHAR_LENGTH(message) > 100", ann));
		for (Client im : Arrays.asList(annIm, bobIm, cidIm))
			im.process.destroy();
	}

	@Test
	public void leavingLogsOutAndTheLastPosterToLeaveClearsTheRoom() throws Exception {
		int room = room();
		String ann = unique(), bob = unique();
		Client annIm = chatting(ann, room), bobIm = chatting(bob, room);
		annIm.room("127.0.0.1");
		annIm.send("first");
		annIm.room("127.0.0.1");
		bobIm.room("127.0.0.1");
		// Quit with a capital Q is shown as an ordinary chat line and does not end bob's session.
		bobIm.send("Quit");
		assertTrue(bobIm.room("127.0.0.1").contains(bob + ":  Quit\n"));

		annIm.send("quit");
		annIm.expect("Logging you[" + ann + "] out from [" + room + "]");
		annIm.exits();
		assertEquals("N", loggedIn(ann));
		// When ann leaves while bob stays, both lines of the room are kept; once bob leaves with
		// [QUIT], no line of the room is left.
		assertEquals(2, query("SELECT message FROM messages WHERE group_id = ?", room).size());

		bobIm.send("[QUIT]");
		bobIm.exits();
		assertEquals("N", loggedIn(bob));
		assertEquals(0, query("SELECT message FROM messages WHERE group_id = ?", room).size());
	}

	@Test
	public void exitSaysGoodbyeAndAnyOtherOptionFails() throws Exception {
		Client exit = new Client(new java.io.File("."), "InstantMessenger");
		exit.expect("(3) EXIT");
		exit.send("3");
		exit.expect("Good-bye");
		exit.exits();
		assertFalse(exit.output.toString().contains("LOG IN FAILED"));

		Client other = new Client(new java.io.File("."), "InstantMessenger");
		other.expect("(3) EXIT");
		// Option 4 is refused like a failed login and the program still says goodbye.
		other.send("4");
		other.expect("LOG IN FAILED!!");
		other.expect("Good-bye");
		other.exits();
	}
}
