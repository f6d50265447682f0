/*
 * Runs the webapp once for the whole class on a fresh database and drives its servlets over HTTP
 * through Webapp, covering log-in, users, studies, samples and the sample report. All tests share
 * one server and one cookie session, so a log-in made in one test can still hold in the next, and
 * each test works on studies and users under its own names. createStudy uploads a study with a
 * sample file and looks its id up by name, and later calls pass that id on. Answers are checked as
 * raw strings, so the assertions depend on the servlets' exact key order and spacing.
 */
package quadaro.snpflow.starter.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page's jobs: log-in and users, studies, samples and the sample report.
 */
public class WebJobsTest {

	/**
	 * The answer to a successful multipart upload: JSON in a textarea with an empty message,
	 * checked with contains so text around it is allowed.
	 */
	static final String OK = "<textarea>{\"response\":{\"message\":\"\"},\"success\":true}</textarea>";

	@BeforeClass
	public static void start() {
		// true deletes the database file before TomcatTask starts, so the tests see only what the
		// start creates and what they add.
		Webapp.start(true);
	}

	@AfterClass
	public static void stop() {
		Webapp.stop();
	}

	static String login(String user, String password) throws Exception {
		return Webapp.post("AuthenticationServlet", "username", user, "password", password);
	}

	/**
	 * Gives the first capture group of the first match, or fails with the pattern and the text;
	 * for example "id":(\d+) on {"id":7} gives 7.
	 */
	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	static String createStudy(String name, String sampleFile) throws Exception {
		String answer = Webapp.upload("WorkflowServlet", "study.name", name, "study.identifier", "ID-" + name,
				"study.description", "about " + name, "study.numMultiple", "2", "file", "file:samples.txt:" + sampleFile);
		assertTrue(answer, answer.contains(OK));
		// The id is matched as "id":N directly before "name":NAME in getAllStudies, so a name used
		// twice would give the first study listed.
		return find("\"id\":(\\d+),\"name\":\"" + name + "\"", Webapp.post("WorkflowServlet", "requestType", "getAllStudies"));
	}

	@Test
	public void logsInAndOut() throws Exception {
		assertEquals("{success: true}", login("admin", "snpflow"));
		String user = Webapp.post("UserServlet", "xaction", "getUser");
		// The answer must name admin with admin 1 and carry no password field at all.
		assertTrue(user, user.contains("\"username\":\"admin\",\"admin\":1") && !user.contains("password"));
		Webapp.post("AuthenticationServlet", "logout", "true");
		// After logout the session no longer holds a user, so getUser answers {success: false}.
		assertEquals("{success: false}", Webapp.post("UserServlet", "xaction", "getUser"));
	}

	@Test
	public void managesUsers() throws Exception {
		Webapp.post("UserServlet", "xaction", "create", "data", "{username: 'ann', password: 'first', admin_value: 'Analyst'}");
		assertEquals("{success: true}", login("ann", "first"));
		// admin_value Analyst is expected to come back as admin_id 0.
		String id = find("\"id\":(\\d+),\"username\":\"ann\",\"admin_id\":0,\"admin_value\":\"Analyst\"", Webapp.post("UserServlet", "xaction", "read"));

		Webapp.post("UserServlet", "xaction", "update", "data", "{id: " + id + ", username: 'ann', password: 'second', admin_value: 'Lab'}");
		assertEquals("{success: false}", login("ann", "first"));
		assertEquals("{success: true}", login("ann", "second"));
		// An empty password keeps the stored one.
		Webapp.post("UserServlet", "xaction", "update", "data", "{id: " + id + ", username: 'ann', password: '', admin_value: 'Admin'}");
		assertEquals("{success: true}", login("ann", "second"));
		// admin_value Admin comes back as admin_id 1.
		assertTrue(Webapp.post("UserServlet", "xaction", "read").contains("\"username\":\"ann\",\"admin_id\":1,\"admin_value\":\"Admin\""));

		// destroy takes the bare id as its data, not a JSON object.
		Webapp.post("UserServlet", "xaction", "destroy", "data", id);
		assertEquals("{success: false}", login("ann", "second"));
	}

	@Test
	public void managesStudies() throws Exception {
		String id = createStudy("Alpha", "sample_id\nP-101\n3\n10\n2\n");
		// The ids come back sorted, not in file order: numbers in numeric order (2, 3, 10), then
		// the text id P-101.
		assertEquals("{\"data\":[{\"sampleId\":\"2\"},{\"sampleId\":\"3\"},{\"sampleId\":\"10\"},{\"sampleId\":\"P-101\"}]}",
				Webapp.post("WorkflowServlet", "requestType", "getSampleIds", "study.id", id));

		Webapp.post("WorkflowServlet", "requestType", "editStudy", "id", id, "study.name", "Beta", "study.identifier", "B1",
				"study.description", "renamed", "study.numMultiple", "4");
		// The whole getStudy answer is compared, so the key order numMultiple, name, description,
		// identifier, id must hold.
		assertEquals("{\"numMultiple\":4,\"name\":\"Beta\",\"description\":\"renamed\",\"identifier\":\"B1\",\"id\":" + id + "}",
				Webapp.post("WorkflowServlet", "requestType", "getStudy", "studyId", id));
		// An empty numMultiple is 0, as when the study is made.
		Webapp.post("WorkflowServlet", "requestType", "editStudy", "id", id, "study.name", "Beta", "study.identifier", "B1",
				"study.description", "renamed", "study.numMultiple", "");
		assertTrue(Webapp.post("WorkflowServlet", "requestType", "getStudy", "studyId", id).startsWith("{\"numMultiple\":0,"));

		// Deactivating keeps the study in getAllStudies with active false; activating turns it
		// back to true.
		Webapp.post("WorkflowServlet", "requestType", "deactivateStudy", "studyId", id);
		assertTrue(Webapp.post("WorkflowServlet", "requestType", "getAllStudies").contains("\"id\":" + id + ",\"name\":\"Beta\",\"active\":false"));
		Webapp.post("WorkflowServlet", "requestType", "activateStudy", "studyId", id);
		assertTrue(Webapp.post("WorkflowServlet", "requestType", "getAllStudies").contains("\"id\":" + id + ",\"name\":\"Beta\",\"active\":true"));

		// insertStudyMin makes a study without any sample file and answers a plain {success:
		// true}.
		assertEquals("{success: true}", Webapp.post("WorkflowServlet", "requestType", "insertStudyMin", "study.name", "Minimal",
				"study.identifier", "M", "study.description", "no samples"));
		assertTrue(Webapp.post("WorkflowServlet", "requestType", "getAllStudies").contains("\"name\":\"Minimal\""));

		Webapp.post("WorkflowServlet", "requestType", "deleteStudy", "studyId", id);
		assertFalse(Webapp.post("WorkflowServlet", "requestType", "getAllStudies").contains("\"name\":\"Beta\""));
		// The study's samples go with it: getSampleIds for the old id gives an empty list.
		assertEquals("{\"data\":[]}", Webapp.post("WorkflowServlet", "requestType", "getSampleIds", "study.id", id));
	}

	@Test
	public void managesSamplesAndTheirReport() throws Exception {
		String id = createStudy("Gamma", "sample_id\n10\n11\n");
		// 11 is in the study already and is skipped.
		assertTrue(Webapp.upload("AddSampleServlet", "study.id", id, "file", "file:more.txt:sample_id\n11\n12\n").contains(OK));
		// start 1 and limit 2 ask for two of the three samples 10, 11 and 12; totalCount still
		// counts all three.
		String page = Webapp.post("WorkflowServlet", "requestType", "getSamplesFromStudy", "study.id", id, "start", "1", "limit", "2");
		assertTrue(page, page.startsWith("{\"totalCount\":3,"));
		// Splitting on "sampleId" gives one piece more than there are matches, so 2 means two
		// samples on the page.
		assertEquals(2, page.split("\"sampleId\"").length - 1);

		// The file may come before the datatype.
		Webapp.upload("SampleServlet", "study.id", id, "file", "file:nanodrop.txt:Sample ID;a;b;c;ng/ul;e;f;260/280\n10;x;x;x;55.5;x;x;1.8\n",
				"datatype", "nanodrop");
		// With datatype default the file is tab-separated; sample 11 is expected to get 20.1 and
		// 2.0 from the Conc and Ratio columns.
		Webapp.upload("SampleServlet", "study.id", id, "datatype", "default", "file",
				"file:quality.txt:Nr\tSample\tx\tConc\tRatio\n1\t11\tx\t20.1\t2.0\n");
		String samples = Webapp.post("WorkflowServlet", "requestType", "getSamplesFromStudy", "study.id", id, "start", "0", "limit", "10");
		String id12 = find("\"id\":(\\d+),\"sampleId\":\"12\"", samples);
		// The sample is addressed by its database id, found above from the sample list.
		assertEquals("{success: true, message: \"Sample updated succesfully\"}", Webapp.post("WorkflowServlet", "requestType",
				"updateSample", "id", id12, "concentration", "7", "qualityValue", "1.1", "isError", "true"));

		// sampleIds joins the three database ids with underscores, as in 4_5_6.
		String ids = find("\"id\":(\\d+),\"sampleId\":\"10\"", samples) + "_" + find("\"id\":(\\d+),\"sampleId\":\"11\"", samples) + "_" + id12;
		String report = new String(Webapp.get("DownloadServlet?downloadType=report&studyId=" + id + "&sampleIds=" + ids), "UTF-8");
		// Each report row is quoted and ended by a semicolon: sample, concentration, quality, an
		// empty field, then the error flag as Nein, or Ja for sample 12 after isError true.
		assertTrue(report, report.contains("\"10\";\"55.5\";\"1.8\";\"\";\"Nein\";\n"));
		assertTrue(report, report.contains("\"11\";\"20.1\";\"2.0\";\"\";\"Nein\";\n"));
		assertTrue(report, report.contains("\"12\";\"7\";\"1.1\";\"\";\"Ja\";\n"));

		// A multipart body cut off with no closing boundary must give HTTP 400, which Webapp.send
		// reads from the error stream.
		String cut = new String(Webapp.send("SampleServlet", "multipart/form-data; boundary=XyZ",
				"--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"q.txt\"\r\n\r\n10;x".getBytes()));
		assertTrue(cut, cut.contains("HTTP Status 400"));
	}

	@Test
	public void refusesBadSampleFilesAndUnknownRequests() throws Exception {
		// Sample id 1 appears twice in the file.
		String twice = Webapp.upload("WorkflowServlet", "study.name", "Twice", "file", "file:s.txt:sample_id\n1\n1\n");
		assertTrue(twice, twice.contains("found twice") && twice.contains("\"success\":false"));
		// The header has no sample_id column.
		String noColumn = Webapp.upload("WorkflowServlet", "study.name", "NoColumn", "file", "file:s.txt:id\n1\n");
		assertTrue(noColumn, noColumn.contains("\"success\":false"));
		String notANumber = Webapp.upload("WorkflowServlet", "study.name", "NaN", "study.numMultiple", "two", "file", "file:s.txt:sample_id\n1\n");
		// The exception text for numMultiple two is expected inside the JSON message, with its
		// quotes escaped.
		assertTrue(notANumber, notANumber.contains("{\"message\":\"java.lang.NumberFormatException: For input string: \\\"two\\\"\"}"));
		String studies = Webapp.post("WorkflowServlet", "requestType", "getAllStudies");
		// A refused upload must leave no study behind.
		assertFalse(studies.contains("Twice") || studies.contains("NoColumn"));
		assertTrue(Webapp.post("WorkflowServlet", "requestType", "noSuchRequest").contains("is not supported"));
	}
}
