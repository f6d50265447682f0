/*
 * Starts the webapp through Webapp twice against one H2 database file: the first start, from a
 * fresh file, must allow the admin log-in, and the second, keeping the file, must still know a
 * user added before. A second test hides the SQL script and expects log-in to fail and no database
 * file to remain.
 */
package quadaro.snpflow.starter.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TomcatTaskTest {

	@Test
	public void createsTheSchemaOnAFreshDatabaseAndKeepsItOnTheNextStart() throws Exception {
		Webapp.start(true);
		try {
			assertTrue(Webapp.DATABASE.exists());
			assertEquals("{success: true}", Webapp.post("AuthenticationServlet", "username", "admin", "password", "snpflow"));
			assertEquals("{success: false}", Webapp.post("AuthenticationServlet", "username", "admin", "password", "wrong"));
			Webapp.post("UserServlet", "xaction", "create", "data", "{username: 'keeper', password: 'kept', admin_value: 'Lab'}");
		} finally {
			Webapp.stop();
		}
		// Passing false keeps the database file from the first run, so the user made above is read
		// back only if the schema is not made again.
		Webapp.start(false);
		try {
			// A schema run again would have dropped the user made before the restart.
			assertEquals("{success: true}", Webapp.post("AuthenticationServlet", "username", "keeper", "password", "kept"));
			String log = new String(Files.readAllBytes(new File("webapps/snpflow/WEB-INF/snpflow.log").toPath()));
			assertTrue(log.contains("Successfully initialized WorkflowManager"));
			assertFalse(log.contains("DB connection failure"));
		} finally {
			Webapp.stop();
		}
	}

	@Test
	public void leavesNoDatabaseWithoutItsTables() throws Exception {
		File sql = new File("webapps/snpflow/WEB-INF/snpflow.sql");
		File away = new File("webapps/snpflow/WEB-INF/snpflow.sql.away");
		// renameTo gives false if the script cannot be moved, and the test stops before starting
		// the webapp.
		assertTrue(sql.renameTo(away));
		try {
			Webapp.start(true);
			assertEquals("{success: false}", Webapp.post("AuthenticationServlet", "username", "admin", "password", "snpflow"));
			Webapp.stop();
		} finally {
			// Runs even when start or the post throws, so the script is back for any test that
			// runs next.
			away.renameTo(sql);
		}
		assertFalse(Webapp.DATABASE.exists());
	}
}
