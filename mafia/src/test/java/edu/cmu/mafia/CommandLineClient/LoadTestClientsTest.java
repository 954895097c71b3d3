/*
 * Runs the two load clients for seven requests against the running servers, and checks the DATA749
 * files that they and the primary server write. run() gives each run a fresh temporary directory.
 * rows() builds a file name from the run's settings and the local host name. assertClientFiles()
 * checks the rows that each such run leaves.
 */
package edu.cmu.mafia.CommandLineClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LoadTestClientsTest extends WithServers {

	static File run(String program, String replySize) throws Exception {
		File dir = Files.createTempDirectory(program).toFile();
		Client client = new Client(dir, program, "-c", "1", "-irt", "0", "-byt", replySize, "-n", "7");
		client.exits();
		// A run whose output reports a null backup reference fails here, even if the process exits
		// normally.
		assertFalse(client.output.toString(), client.output.toString().contains("backup reference is null"));
		return dir;
	}

	/** The rows of a DATA749_app_KIND file of the run's settings, in dir. */
	static List<String> rows(File dir, String kind, String replySize) throws Exception {
		// For kind msg_cli and replySize 17 on a host named h, the name is
		// DATA749_app_msg_cli_WARM_PASSIVE_2srv_1cli_0us_17req_h_team5.txt.
		String name = "DATA749_app_" + kind + "_WARM_PASSIVE_2srv_1cli_0us_" + replySize + "req_"
				+ InetAddress.getLocalHost().getHostName() + "_team5.txt";
		return Files.readAllLines(new File(dir, name).toPath());
	}

	static void assertClientFiles(File dir, String replySize) throws Exception {
		// A run with -n 7 leaves six rows, three login/logout pairs. fd and fo rows that are -1
		// throughout mean no failure was seen, and guest ends logged out.
		assertEquals(Arrays.asList("login()", "logout()", "login()", "logout()", "login()", "logout()"),
				rows(dir, "msg_cli", replySize));
		assertEquals(6, rows(dir, "out_cli", replySize).size());
		assertEquals(6, rows(dir, "in_cli", replySize).size());
		assertEquals(Collections.nCopies(6, "-1"), rows(dir, "fd_cli", replySize));
		assertEquals(Collections.nCopies(6, "-1"), rows(dir, "fo_cli", replySize));
		assertEquals("N", loggedIn("guest"));
	}

	@Test
	public void testClientLogsInAndOutAndBothSidesWriteTheirFiles() throws Exception {
		File server = new File(STUBS, "run/127.0.0.1");
		// Clearing the primary's files and then running twice is what lets the check below show
		// that the second run replaced the rows of the first.
		for (File f : server.listFiles())
			f.delete();
		run("TestClient", "17");
		File dir = run("TestClient", "17");
		assertClientFiles(dir, "17");
		// the server's files hold the rows of the last test alone
		assertEquals(rows(dir, "msg_cli", "17"), rows(server, "msg_srv", "17"));
		for (String kind : Arrays.asList("in_srv", "out_srv", "source_in_srv", "source_out_srv"))
			assertEquals(6, rows(server, kind, "17").size());
	}

	@Test
	public void highPerfTestClientDoesTheSameWithItsBackupBean() throws Exception {
		File dir = run("HighPerfTestClient", "18");
		assertClientFiles(dir, "18");
		// with one server listed, that server is the backup too
		File list = new File(STUBS, "MachineList.txt");
		Files.write(list.toPath(), "127.0.0.1\n".getBytes());
		try {
			assertClientFiles(run("HighPerfTestClient", "19"), "19");
		} finally {
			// The two-server list is written back even when the check fails, since the other tests
			// need both servers listed.
			Files.write(list.toPath(), "127.0.0.1\n127.0.0.2\n".getBytes());
		}
	}

	@Test
	public void otherArgumentsGetTheUsageLine() throws Exception {
		// Too few options and an unknown -x option both get the usage line.
		for (String[] args : new String[][] { { "-c", "1" }, { "-c", "1", "-irt", "0", "-byt", "1", "-x", "1" } }) {
			Client client = new Client(new File("."), "TestClient", args);
			client.exits();
			assertTrue(client.output.toString().startsWith("Usage:  InstantMessenger [-c numClients]"));
		}
	}
}
