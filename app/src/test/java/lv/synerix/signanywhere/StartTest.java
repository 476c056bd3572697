/*
 * Launches AppDriver in a separate JVM twice per test, both times against one temporary user home,
 * and checks the markers the program prints. With "accept", the licence shows only on the first
 * start. With "decline", the program never reaches READY and shows the licence again on the next
 * start. Each start's output is written to a log file in that home and read once the process has
 * ended.
 */
package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program in a JVM of its own, as a user's first and later starts, with a fresh home.
 */
class StartTest {

	/**
	 * JUnit gives each test method a new directory, and both starts inside one test share it, so
	 * whatever the first start writes under user.home is there for the second.
	 */
	@TempDir
	Path home;

	@Test
	void firstStartOpensMainWindowAndRemembersAcceptedLicence() throws Exception {
		String first = start("accept");
		assertTrue(first.contains("MAIN_WINDOW "), first);
		// The marker must be followed by a value other than null.
		assertFalse(first.contains("MAIN_WINDOW null"), first);
		assertTrue(first.contains("LICENCE_SHOWN"), first);
		assertTrue(first.contains("READY"), first);

		String second = start("accept");
		assertTrue(second.contains("READY"), second);
		// The licence accepted on the first start is not shown again on the second start in the
		// same home.
		assertFalse(second.contains("LICENCE_SHOWN"), second);
	}

	@Test
	void decliningLicenceEndsProgram() throws Exception {
		String first = start("decline");
		assertTrue(first.contains("LICENCE_SHOWN"), first);
		assertFalse(first.contains("READY"), first);

		// A declined licence is not remembered, so the second start shows it again.
		String second = start("decline");
		assertTrue(second.contains("LICENCE_SHOWN"), second);
	}

	/** Runs AppDriver with JavaFX on the module path; returns what it printed, once it exited with 0. */
	private String start(String answer) throws Exception {
		List<String> modules = new ArrayList<>();
		List<String> classes = new ArrayList<>();
		// Class path entries under an org/openjfx directory are taken as the JavaFX jars and moved
		// to the module path; every other entry stays on the class path.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			(entry.contains("org" + File.separator + "openjfx") ? modules : classes).add(entry);
		}
		// -Dprism.order=sw selects JavaFX's software renderer, and -Duser.home points the program
		// at this test's own directory.
		List<String> command = List.of(
				System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + home, "-Dprism.order=sw",
				"--module-path", String.join(File.pathSeparator, modules),
				"--add-modules", "javafx.controls,javafx.web,javafx.swing,javafx.media",
				"-cp", String.join(File.pathSeparator, classes),
				AppDriver.class.getName(), answer);
		File log = home.resolve("driver-" + answer + ".txt").toFile();
		// Standard error goes into the same log, so the failure messages below show both streams.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// waitFor returns false when the process is still running after 120 seconds, which fails
		// the test.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not end");
		String output = Files.readString(log.toPath(), StandardCharsets.UTF_8);
		// The printed output becomes the failure message, so a non-zero exit shows what the
		// program wrote.
		assertEquals(0, process.exitValue(), output);
		return output;
	}
}
