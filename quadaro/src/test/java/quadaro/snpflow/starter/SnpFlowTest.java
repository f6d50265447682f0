/*
 * Drives the SnpFlow starter the way a user meets it, both in this JVM and in child JVMs through
 * run. welcome polls up to 300 times at 100 ms, about 30 s, for a showing frame titled SnpFlow.
 * run builds a java command on DialogWatcher, optionally replaces PATH, and returns the exit code
 * with the merged output. In that output the first dialog's message appears after DIALOG.
 */
package quadaro.snpflow.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import quadaro.snpflow.starter.tasks.Webapp;

/**
 * The starter as a user meets it: the progress dialog, the welcome window, a taken port, Open
 * Browser and stopping Tomcat.
 */
public class SnpFlowTest {

	static Frame welcome() throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && frame.getTitle().equals("SnpFlow")) {
					return frame;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no welcome window");
	}

	/** Runs DialogWatcher in its own JVM from the starter's folder; gives its exit code and output. */
	static Object[] run(String path, String... args) throws Exception {
		String[] command = new String[4 + args.length];
		command[0] = "java";
		command[1] = "-cp";
		command[2] = "../classes:../test-classes:lib/*";
		command[3] = DialogWatcher.class.getName();
		// Arguments are passed on to DialogWatcher: start runs the starter, and browser with a URL
		// opens a browser.
		System.arraycopy(args, 0, command, 4, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (path != null) {
			builder.environment().put("PATH", path);
		}
		Process process = builder.start();
		// All output is read before waitFor, so a full pipe cannot stall the child.
		String output = new String(process.getInputStream().readAllBytes());
		return new Object[] { process.waitFor(), output };
	}

	@Test
	public void startsToTheWelcomeWindowAndStopsTomcat() throws Exception {
		SnpFlow.main(new String[0]);
		Frame frame = welcome();
		assertTrue(new String(Webapp.get("")).contains("<h1>SNPflow</h1>"));

		SnpFlow.getInstance().stopTomcat();
		frame.dispose();
		// Binding 8085 succeeds only once Tomcat has released it; otherwise this throws and fails
		// the test.
		new ServerSocket(8085).close();
		// The absent lock file shows the database was shut down together with Tomcat.
		assertFalse("the database is still open", new File("webapps/snpflow/WEB-INF/snpflow.lock.db").exists());
	}

	@Test
	public void failsWithExitCodeOneWhenThePortIsTaken() throws Exception {
		// With 8085 held here, the child's Tomcat cannot bind, and the starter must show the error
		// and exit with 1.
		try (ServerSocket taken = new ServerSocket(8085)) {
			Object[] result = run(null, "start");
			assertEquals(1, result[0]);
			assertTrue((String) result[1], ((String) result[1]).contains("DIALOG Tomcat start failed:\n\nFailed to initialize connector [Connector[HTTP/1.1-8085]]"));
		}
	}

	@Test
	public void opensTheFirstBrowserOnThePathOrSaysItFoundNone() throws Exception {
		File bin = Files.createTempDirectory("bin").toFile();
		File opened = new File(bin, "opened");
		// The temporary folder becomes the whole PATH and holds only which, so no browser can be
		// found there.
		Files.createSymbolicLink(new File(bin, "which").toPath(), new File("/usr/bin/which").toPath());
		Object[] none = run(bin.getPath(), "browser", "http://localhost:8085/snpflow");
		assertTrue((String) none[1], ((String) none[1]).contains("DIALOG Error in opening browser:"));

		File epiphany = new File(bin, "epiphany");
		// The fake epiphany writes its arguments into opened, which proves it got the URL. The
		// loop below waits up to 5 s for that file.
		Files.write(epiphany.toPath(), ("#!/bin/sh\necho \"$@\" > " + opened + "\n").getBytes());
		epiphany.setExecutable(true);
		Object[] found = run(bin.getPath(), "browser", "http://localhost:8085/snpflow");
		assertFalse((String) found[1], ((String) found[1]).contains("DIALOG"));
		for (int i = 0; i < 50 && !opened.exists(); i++) {
			Thread.sleep(100);
		}
		assertEquals("http://localhost:8085/snpflow\n", new String(Files.readAllBytes(opened.toPath())));
	}
}
