package edu.cmu.mafia.CommandLineClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the stand-in servers with the scripts in stubs/, for each test class that extends it,
 * runs the clients in JVMs of their own, and reads the chat database.
 */
public class WithServers {
	static final File STUBS = new File("../stubs");
	static final String STARS = "************************************************************>";
	static final Random RANDOM = new Random();

	@BeforeClass
	public static void startServers() throws Exception {
		script("stop-servers.sh");
		script("start-servers.sh");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		script("stop-servers.sh");
	}

	static void script(String name) throws Exception {
		Process p = new ProcessBuilder("bash", new File(STUBS, name).getPath()).inheritIO().start();
		assertEquals(name, 0, p.waitFor());
	}

	/** Kills the server on an address as a crash would. */
	static void crash(String address) throws Exception {
		String pid = new String(Files.readAllBytes(new File(STUBS, "run/" + address + ".pid").toPath())).trim();
		new ProcessBuilder("kill", "-9", pid).start().waitFor();
	}

	static List<String> machineList() throws IOException {
		return Files.readAllLines(new File(STUBS, "MachineList.txt").toPath());
	}

	static String unique() {
		return "u" + Long.toString(System.nanoTime(), 36);
	}

	static int room() {
		return 1000 + RANDOM.nextInt(1000000);
	}

	/** The first column of each row that the query returns. */
	static List<String> query(String sql, Object... params) throws Exception {
		Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1/chat_db", "DB_USER", "DB_PASSWORD");
		try {
			PreparedStatement s = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			ResultSet rs = s.executeQuery();
			List<String> rows = new ArrayList<String>();
			while (rs.next())
				rows.add(rs.getString(1));
			return rows;
		} finally {
			con.close();
		}
	}

	static String loggedIn(String user) throws Exception {
		return query("SELECT logged_in FROM users WHERE username = ?", user).get(0);
	}

	/** A client program in a JVM of its own, its output read as it comes. */
	static class Client {
		final Process process;
		final StringBuffer output = new StringBuffer();
		int seen = 0;

		Client(File dir, String program, String... args) throws IOException {
			List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
					System.getProperty("java.class.path"), "edu.cmu.mafia.CommandLineClient." + program));
			command.addAll(Arrays.asList(args));
			process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
			final InputStream in = process.getInputStream();
			new Thread() {
				public void run() {
					byte[] buffer = new byte[4096];
					try {
						for (int n; (n = in.read(buffer)) > 0;)
							output.append(new String(buffer, 0, n));
					} catch (IOException e) {
					}
				}
			}.start();
		}

		/** Waits for the text to come out after what was expected before; returns what came out up to it. */
		String expect(String text) throws Exception {
			for (int wait = 0; wait < 1200; wait++) {
				int at = output.indexOf(text, seen);
				if (at >= 0) {
					String before = output.substring(seen, at);
					seen = at + text.length();
					return before;
				}
				Thread.sleep(50);
			}
			fail("no \"" + text + "\" after:\n" + output.substring(seen));
			return null;
		}

		/** Types a line; send it only once the program asks, as each prompt reads on its own. */
		void send(String line) throws IOException {
			process.getOutputStream().write((line + "\n").getBytes());
			process.getOutputStream().flush();
		}

		/** The next showing of the chat room: its lines, under the server's name. */
		String room(String server) throws Exception {
			expect("Current Chat Server: <" + server + ">");
			return expect(STARS);
		}

		void exits() throws Exception {
			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				fail("still running:\n" + output);
			}
		}
	}

	/** InstantMessenger, past its menu: option 1 registers, 2 logs in. */
	static Client messenger(String option, String user, String password) throws Exception {
		Client im = new Client(new File("."), "InstantMessenger");
		im.expect("(3) EXIT");
		im.send(option);
		im.expect("PLEASE ENTER YOUR LOGIN NAME:");
		im.send(user);
		im.expect("AND YOUR PASSWORD:");
		im.send(password);
		return im;
	}

	/** A newly registered user in a chat room. */
	static Client chatting(String user, int room) throws Exception {
		Client im = messenger("1", user, "pw");
		im.expect("PLEASE SELECT A CHAT SESSION NUMBER");
		im.send(Integer.toString(room));
		return im;
	}
}
