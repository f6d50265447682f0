/*
 * Runs a short workflow on MySQL or MariaDB instead of H2. start probes port 3306 and skips the
 * class through Assume when nothing answers. Otherwise it saves snpflow.conf, writes a MySQL
 * configuration and starts the webapp. stop acts only when the saved copy exists, so a skipped run
 * leaves the configuration untouched; it stops the webapp and restores the saved file. The test
 * reuses GenotypeJobsTest's plate and compute, setting its studyId first.
 */
package quadaro.snpflow.starter.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quadaro.snpflow.starter.tasks.WebJobsTest.find;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webapp on MySQL/MariaDB: a server on localhost:3306 with the database from snpflow.sql and
 * the user snpflow/snpflow, as .ci/run sets it up; skipped where no server answers.
 */
public class MysqlTest {

	static final File CONF = new File("webapps/snpflow/WEB-INF/snpflow.conf");

	static byte[] h2Conf;

	@BeforeClass
	public static void start() throws Exception {
		// Only a TCP connect is tried here; the database, user and schema are not checked.
		try (Socket s = new Socket("localhost", 3306)) {
		} catch (Exception e) {
			Assume.assumeNoException("no MySQL/MariaDB server on localhost", e);
		}
		// The saved bytes are what stop writes back, and their being set is what tells stop that
		// the server was started.
		h2Conf = Files.readAllBytes(CONF.toPath());
		Files.write(CONF.toPath(), "db=mysql\nhostname=localhost\nschemaname=snpflow\nusername=snpflow\npassword=snpflow\nshowSQL=false\n".getBytes());
		Webapp.start(false);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (h2Conf != null) {
			Webapp.stop();
			Files.write(CONF.toPath(), h2Conf);
		}
	}

	@Test
	public void doesTheJobsOnMysql() throws Exception {
		String log = new String(Files.readAllBytes(new File("webapps/snpflow/WEB-INF/snpflow.log").toPath()));
		// InitServlet's connection test, logged since this start's log header
		assertFalse(log.substring(log.lastIndexOf("WorkflowManager Logfile")).contains("Error in testDBConnection"));
		assertEquals("{success: true}", WebJobsTest.login("admin", "snpflow"));

		// A time-based name still creates a new study when the database keeps data from earlier
		// runs.
		String name = "My" + System.currentTimeMillis();
		GenotypeJobsTest.studyId = WebJobsTest.createStudy(name, "sample_id\n1\n2\n3\n4\n5\n6\n7\n8\n");
		String id = GenotypeJobsTest.studyId;
		// start 2 with limit 5 asks for samples 3 to 7 of 8. totalCount still reports all 8, and
		// splitting on sampleId gives those 5 plus the leading piece.
		String page = Webapp.post("WorkflowServlet", "requestType", "getSamplesFromStudy", "study.id", id, "start", "2", "limit", "5");
		assertTrue(page, page.startsWith("{\"totalCount\":8,") && page.split("\"sampleId\"").length == 6);
		assertTrue(Webapp.post("WorkflowServlet", "requestType", "getSampleIds", "study.id", id).startsWith(
				"{\"data\":[{\"sampleId\":\"1\"},{\"sampleId\":\"2\"},{\"sampleId\":\"3\"}"));

		Webapp.upload("DataUploadServlet", "buttonMethod", "2", "snpDirectory", "m", "file", "file:plate.txt:" + GenotypeJobsTest.PLATE);
		Webapp.post("SNPDataServlet", "requestType", "confirmDelete", "sampleIds", "[{\"name\": \"99\"}]");
		GenotypeJobsTest.compute("rs100", "[{key: 'rs100_A', value: 'AA'}, {key: 'rs100_G', value: 'GG'}, {key: 'rs200_T', value: 'TT'}]");
		String snpId = find("\"snpId\":(\\d+)", Webapp.post("SNPDataServlet", "requestType", "calculate"));
		String snp = Webapp.post("SNPDataServlet", "requestType", "getSnp", "snpId", snpId);
		assertTrue(snp, snp.contains("\"name\":\"rs100\"") && snp.contains("\"numSamples\":8"));

		Webapp.post("WorkflowServlet", "requestType", "deleteStudy", "studyId", id);
		assertFalse(Webapp.post("WorkflowServlet", "requestType", "getAllStudies").contains(name));
		// The study's SNP goes with it, so asking for that SNP now fails with a 500 page.
		assertTrue(Webapp.post("SNPDataServlet", "requestType", "getSnp", "snpId", snpId).contains("HTTP Status 500"));
	}
}
