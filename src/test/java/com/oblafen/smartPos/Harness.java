package com.oblafen.smartPos;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** The back-end stand-in as a process, the program started as the README starts it, and its windows. */
class Harness {
	static final String SERVER_URL = "http://localhost:18080/MenuAPI";
	static final String BASEDIR = System.getProperty("basedir", new File("../..").getAbsolutePath());
	/**
	 * A copy-on-write list, because the reader thread appends to it while test threads take
	 * sublists of it.
	 */
	static final List<String> standIn = new CopyOnWriteArrayList<>();
	/**
	 * Index in standIn from which await starts looking; it is moved by startStandIn, by type and
	 * by tests that set it directly.
	 */
	static int mark = 0;
	static Process server;
	static PrintWriter console;

	/** Starts the stand-in on test ports; extra lines override its data file. */
	static void startStandIn(String... dataLines) throws Exception {
		Path data = Path.of(BASEDIR, "stubs/backend/backend.properties");
		if (dataLines.length > 0) {
			List<String> lines = new ArrayList<>(Files.readAllLines(data));
			// The extra lines go after the file's lines, so when Properties loads the copy, a
			// repeated key takes the later value and overrides the original.
			lines.addAll(Arrays.asList(dataLines));
			data = Files.write(Path.of("backend.properties").toAbsolutePath(), lines);
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Ddata=" + data,
				BASEDIR + "/stubs/backend/PosServer.java", "18080", "19090").redirectErrorStream(true).start();
		console = new PrintWriter(server.getOutputStream(), true);
		Process process = server;
		// The process is destroyed when the test JVM exits, even if stopStandIn was never called.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;) {
					System.out.println("[stand-in] " + line);
					standIn.add(line);
				}
			} catch (Exception e) {
			}
		}).start();
		mark = standIn.size();
		await("API on");
	}

	static void stopStandIn() throws Exception {
		server.destroy();
		// The method waits for the process to end, so the program's socket sees the disconnect
		// before the test goes on.
		server.waitFor();
	}

	/** Types a line on the stand-in's console; later awaits look at what follows. */
	static void type(String line) {
		mark = standIn.size();
		console.println(line);
	}

	static String await(String fragment) {
		// This waits until a line after mark contains the fragment; until fails the test after 60
		// seconds.
		until(() -> standIn.subList(mark, standIn.size()).stream().anyMatch(l -> l.contains(fragment)));
		// Returns the first matching line, for example the whole "<- setOrdersResult ..." log
		// line, so tests can check its arguments.
		return standIn.subList(mark, standIn.size()).stream().filter(l -> l.contains(fragment)).findFirst().get();
	}

	static String config(String password) {
		// Main.encrypt is applied to the password here, so the file holds the same form of
		// password that the program itself writes.
		return "username=demo\npassword=" + Main.encrypt(password) + "\nserverURL=" + SERVER_URL
				+ "\nenterpriseID=1\nenterpriseName=Cafe Central\nposID=POS1\n";
	}

	/** Starts the program in the working folder, with this config (none when null). */
	static void startProgram(String config) throws Exception {
		// The old config is removed first, so that with null the program starts with no config and
		// shows its first-run login.
		Files.deleteIfExists(Path.of("config"));
		if (config != null)
			Files.writeString(Path.of("config"), config);
		Thread program = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon thread, the running program does not keep the test JVM alive.
		program.setDaemon(true);
		program.start();
	}

	static void until(BooleanSupplier condition) {
		// The condition is polled every 100 ms for at most 60000 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	static <T extends Window> T window(Class<T> type, Predicate<T> which) {
		until(() -> showing(type, which) != null);
		return showing(type, which);
	}

	/**
	 * Returns the first showing window of the type that the predicate accepts, or null if there is
	 * none.
	 */
	static <T extends Window> T showing(Class<T> type, Predicate<T> which) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w)))
				return type.cast(w);
		return null;
	}

	/**
	 * Searches depth first, testing each child before its own children, and returns null when
	 * nothing matches.
	 */
	static <T> T find(Container in, Class<T> type, Predicate<T> which) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && which.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, which);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Clicks as a user would, without waiting for what the click opens. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static void printedAtLeast(int jobs) {
		until(() -> {
			try {
				// An lpstat failure counts as "not yet", so the wait goes on until the time limit.
				return printedJobs() >= jobs;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Jobs that CUPS has printed so far. */
	static int printedJobs() throws Exception {
		Process lpstat = new ProcessBuilder("lpstat", "-W", "completed", "-o").start();
		// Counts lines: "a\nb\n" splits with limit -1 into ["a","b",""], giving 3 - 1 = 2 jobs,
		// and empty output gives [""], that is 0 jobs.
		return new String(lpstat.getInputStream().readAllBytes()).split("\n", -1).length - 1;
	}
}
