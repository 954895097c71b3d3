package edu.cmu.mafia.CommandLineClient;

import static edu.cmu.mafia.CommandLineClient.WithServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Warm passive replication: the primary on 127.0.0.1 crashes and the clients go on against the backup. */
public class FailoverTest {

	@Before
	public void start() throws Exception {
		startServers();
	}

	@After
	public void stop() throws Exception {
		stopServers();
	}

	/** Waits until the machine list is the one given. */
	static void awaitMachineList(String... machines) throws Exception {
		// Polls every 100 ms for up to 600 tries, about 60 seconds; the assertion after the loop
		// turns a timeout into a failure that shows both lists.
		for (int wait = 0; wait < 600 && !machineList().equals(Arrays.asList(machines)); wait++)
			Thread.sleep(100);
		assertEquals(Arrays.asList(machines), machineList());
	}

	/** The fd or fo rows of a finished run, checked to line up with its requests. */
	static List<String> rows(File dir, String kind, int requests) throws Exception {
		List<String> rows = null;
		for (File f : dir.listFiles()) {
			List<String> lines = Files.readAllLines(f.toPath());
			// Every file of the run must hold one row per request, and the directory must hold
			// exactly five files; the rows handed back are from the file whose name starts with
			// the given kind.
			assertEquals(f.getName(), requests, lines.size());
			if (f.getName().startsWith("DATA749_app_" + kind + "_cli_"))
				rows = lines;
		}
		assertEquals(5, dir.listFiles().length);
		return rows;
	}

	static void assertFailedOver(List<String> fd, List<String> fo, int times) {
		int failures = 0;
		for (int i = 0; i < fd.size(); i++)
			if (!fd.get(i).equals("-1")) {
				failures++;
				assertTrue(Long.parseLong(fo.get(i)) >= Long.parseLong(fd.get(i)));
			}
		assertEquals(times, failures);
	}

	@Test
	public void testClientGoesOnAgainstTheBackup() throws Exception {
		File dir = Files.createTempDirectory("failover").toFile();
		Client client = new Client(dir, "TestClient", "-c", "1", "-irt", "50", "-byt", "8", "-n", "60");
		client.expect("Primary Server:  127.0.0.1");
		// The pause lets some requests succeed against the primary before the crash, so the run
		// has rows on both sides of it.
		Thread.sleep(1000);
		crash("127.0.0.1");
		client.expect("Primary server went down...switching to  backup");
		client.expect("Primary Server:  127.0.0.2");
		client.exits();
		assertFailedOver(rows(dir, "fd", 60), rows(dir, "fo", 60), 1);
		// After the failover, the machine list must name the backup first.
		awaitMachineList("127.0.0.2", "127.0.0.1");
	}

	static void assertStops(String... args) throws Exception {
		Client client = new Client(Files.createTempDirectory("stops").toFile(), "TestClient", args);
		client.exits();
		assertTrue(client.output.toString(), client.output.toString().endsWith("Primary server went down...stopping test\n"));
	}

	@Test
	public void testClientStopsWhenEveryCallFailsOrNoServerIsLeft() throws Exception {
		assertStops("-c", "1", "-irt", "0", "-byt", "-1", "-n", "2");
		// Stopping the servers and emptying MachineList.txt leaves the client with no server to
		// reach; the @After call then runs the stop script again.
		stopServers();
		Files.write(new File(STUBS, "MachineList.txt").toPath(), new byte[0]);
		assertStops("-c", "1", "-irt", "0", "-byt", "8", "-n", "2");
	}

	@Test
	public void highPerfTestClientSwitchesToItsBackupAndGetsANewOne() throws Exception {
		File dir = Files.createTempDirectory("failover").toFile();
		Client client = new Client(dir, "HighPerfTestClient", "-c", "1", "-irt", "50", "-byt", "8", "-n", "150");
		client.expect("Backup ref set");
		Thread.sleep(1000);
		crash("127.0.0.1");
		awaitMachineList("127.0.0.2", "127.0.0.1");
		// once the new backup has its bean, the client survives the next primary's crash too
		Thread.sleep(2000);
		crash("127.0.0.2");
		client.exits();
		assertFailedOver(rows(dir, "fd", 150), rows(dir, "fo", 150), 2);
	}

	@Test
	public void theChatResumesOnTheOtherServer() throws Exception {
		int room = room();
		String user = unique();
		Client im = chatting(user, room);
		im.room("127.0.0.1");
		im.send("before");
		im.room("127.0.0.1");
		crash("127.0.0.1");
		im.send("after");
		im.expect("PLEASE WAIT... MAFIA-ONLINE WILL RESUME SHORTLY");
		assertEquals(user + ":  before\n" + user + ":  after", im.room("127.0.0.2").trim());
		im.send("again");
		assertTrue(im.room("127.0.0.2").contains(user + ":  after\n" + user + ":  again\n"));
		im.send("quit");
		im.exits();
		assertEquals("N", loggedIn(user));
		// Quitting as the room's only user logs the user out and deletes every message of the
		// room.
		assertEquals(0, query("SELECT message FROM messages WHERE group_id = ?", room).size());
	}
}
