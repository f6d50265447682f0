/*
 * Runs the genotype workflow against a started webapp over HTTP. start logs in, creates a study
 * with samples 1 to 8 and uploads PLATE as Sequenom. It then deletes sample 99, which is outside
 * the study, maps each assay's detectors to genotypes and calculates. The ids of rs100 and rs200
 * are then read back for the tests. All tests share this server, login cookie and study, and
 * several upload further plates into the same session.
 */
package quadaro.snpflow.starter.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quadaro.snpflow.starter.tasks.WebJobsTest.OK;
import static quadaro.snpflow.starter.tasks.WebJobsTest.find;

import java.io.ByteArrayInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Genotype uploads, their review and calculation, the SNP views, sex SNPs and the downloads.
 */
public class GenotypeJobsTest {

	/** Sequenom rows: sample, description, call, assay, well. */
	static final String PLATE = "W1/1/G012345678 (1)\nSample Id\tSample Description\tCall\tAssay Id\tWell Position\n"
			+ "1\t \tA\t100\tA01\n2\t \tA\t100\tA02\n3\t \tG\t100\tA03\n4\t \tAG\t100\tA04\n5\t \tAG\t100\tA05\n"
			// 6 twice alike, 7 twice unlike, 8 missing and then called, 99 not in the study
			+ "6\t \tA\t100\tA06\n6\t \tA\t100\tB06\n7\t \tA\t100\tA07\n7\t \tG\t100\tB07\n8\t \t\t100\tA08\n8\t \tG\t100\tB08\n"
			+ "99\t \tA\t100\tA09\n"
			+ "1\t \tT\t200\tC01\n2\t \tT\t200\tC02\n3\t \tT\t200\tC03\n4\t \tC\t200\tC04\n"
			+ "5\t \tCT\t200\tC05\n6\t \tCT\t200\tC06\n7\t \tCT\t200\tC07\n8\t \tCT\t200\tC08\n99\t \tT\t200\tC09\n";

	/**
	 * Shared with MysqlTest and PopulationsTest, which set it to their own study before calling
	 * compute.
	 */
	static String studyId;
	/**
	 * Database ids of the calculated SNPs, kept as strings taken from getAllStudies.
	 */
	static String rs100;
	static String rs200;

	@BeforeClass
	public static void start() throws Exception {
		Webapp.start(true);
		WebJobsTest.login("admin", "snpflow");
		studyId = WebJobsTest.createStudy("Genotyped", "sample_id\n1\n2\n3\n4\n5\n6\n7\n8\n");
		assertTrue(Webapp.upload("DataUploadServlet", "buttonMethod", "2", "snpDirectory", "plate1", "file", "file:plate.txt:" + PLATE).contains(OK));

		// Only 99 is reported as outside the study. Confirming its deletion drops its rows before
		// the detectors are counted.
		assertEquals("{\"data\":[{\"name\":\"99\",\"nums\":\"1\"}]}", Webapp.post("SNPDataServlet", "requestType", "getDeleteOverview", "studyId", studyId));
		assertEquals("{\"success\":true}", Webapp.post("SNPDataServlet", "requestType", "confirmDelete", "sampleIds", "[{\"name\": \"99\"}]"));
		// Which assay is offered first is not fixed, so each round handles whichever one the reply
		// names.
		for (int i = 0; i < 2; i++) {
			String detectors = Webapp.post("SNPDataServlet", "requestType", "getDetectorNames", "start", "0");
			if (detectors.contains("rs100")) {
				// G is called for 3, for 7's second row and for 8's second row, which makes 3. AG
				// is called for 4 and 5, which makes 2. The undetermined one is 8's empty first
				// row, and there are no empty wells.
				assertTrue(detectors, detectors.contains("{\"name\":\"rs100_G\",\"value\":\"GG\",\"nums\":\"3\""));
				assertTrue(detectors, detectors.contains("{\"name\":\"Both\",\"value\":\"AG\",\"nums\":\"2\""));
				assertTrue(detectors, detectors.contains("{\"name\":\"Undetermined\",\"value\":\"\",\"nums\":\"1\""));
				assertTrue(detectors, detectors.contains("{\"name\":\"Empty Wells\",\"value\":\"\",\"nums\":\"0\""));
				// replacements maps each detector key to the genotype to be stored for it.
				compute("rs100", "[{key: 'rs100_A', value: 'AA'}, {key: 'rs100_G', value: 'GG'}, {key: 'Both', value: 'AG'}]");
			} else {
				compute("rs200", "[{key: 'rs200_T', value: 'TT'}, {key: 'rs200_C', value: 'CC'}, {key: 'Both', value: 'CT'}]");
			}
		}
		// The reply carries the id of a stored SNP.
		String stored = Webapp.post("SNPDataServlet", "requestType", "calculate");
		assertTrue(stored, stored.startsWith("{\"success\":true,\"snpId\":"));
		String studies = Webapp.post("WorkflowServlet", "requestType", "getAllStudies");
		rs100 = find("\"name\":\"rs100\",\"id\":(\\d+)", studies);
		rs200 = find("\"name\":\"rs200\",\"id\":(\\d+)", studies);
	}

	/**
	 * Uses the SNP name as its hapmap name, with a fixed comment and inserter. The reply is not
	 * checked.
	 */
	static void compute(String snp, String replacements) throws Exception {
		Webapp.post("SNPDataServlet", "requestType", "removeSNPfromHashList", "studyId", studyId, "snpName", snp,
				"hapmapName", snp, "snpComment", "test", "snpInsertedBy", "tester", "replacements", replacements);
	}

	@AfterClass
	public static void stop() {
		Webapp.stop();
	}

	@Test
	public void showsTheCalculatedSnp() throws Exception {
		String snp = Webapp.post("SNPDataServlet", "requestType", "getSnp", "snpId", rs100);
		// 8 samples: 3 AA, 2 GG, 2 AG; 7's unlike calls are cleared; 6 alike, 7 discordant, 8 missing once.
		assertTrue(snp, snp.contains("\"nameHetero\":\"AG\",\"nameHomo1\":\"AA\",\"nameHomo2\":\"GG\",\"numDisc\":1,\"sex\":0,\"numMultiple\":2,"
				+ "\"numSamples\":8,\"procCallRate\":\"87.50%\",\"procDiscRate\":\"50.00%\",\"procMaf\":\"42.86%\",\"procQc\":\"25.00\",\"procQcSamples\":\"25.00%\""));
		// A is 8 of the 14 called alleles, which is also where the 42.86% minor G share above
		// comes from. Expected counts are then AA 7 × 0.571² ≈ 2.29, GG 7 × 0.429² ≈ 1.29 and AG 7
		// × 2 × 0.571 × 0.429 ≈ 3.43.
		assertTrue(snp, snp.contains("\"hwe\":{\"heteroExpected\":\"3.43\",\"heteroObserved\":2,\"homoExpected1\":\"2.29\",\"homoObserved1\":3,"
				+ "\"homoExpected2\":\"1.29\",\"homoObserved2\":2,\"chiSquare\":\"2.7E-1\",\"exact\":\"0.4406\"}"));
		// Sample 8's uncalled first row is still listed, with an empty genotype and its own well.
		assertTrue(snp, snp.contains("[\"8\",\"\",\"A08\",\"plate.txt\",true,1]"));
		// Both of sample 7's rows remain listed, each with its own call and well.
		assertTrue(snp, snp.contains("[\"7\",\"GG\",\"B07\",\"plate.txt\",false,1]"));
		assertTrue(snp, snp.contains("[\"7\",\"AA\",\"A07\",\"plate.txt\",false,1]"));

		String current = Webapp.post("SNPDataServlet", "requestType", "getCurrentSnp");
		assertTrue(current, current.startsWith("{\"success\":true,\"data\":{\"createdWhen\""));
	}

	/**
	 * Lists the entry names in stored order without reading their contents.
	 */
	static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			names.add(e.getName());
		}
		return names;
	}

	@Test
	public void downloadsEachFormat() throws Exception {
		// multi=null downloads a single SNP, and each flag set to on adds one part.
		String one = "DownloadServlet?downloadType=genotypes&multi=null&snpId=" + rs100;
		// Genotypes come quoted and tab-separated, one sample per line.
		assertTrue(new String(Webapp.get(one + "&genotypes=on")).startsWith("\"ID\"\t\"Genotype\"\n\"1\"\t\"AA\"\n\"2\"\t\"AA\"\n"));
		String summary = new String(Webapp.get(one + "&summary=on"));
		assertTrue(summary, summary.startsWith("\"General\"\t\n\"SNP name\"\t\"rs100\"\n"));
		assertTrue(summary, summary.contains("\"QC samples total\"\t\"25.0\"\n") && summary.contains("\"Discordance rate\"\t\"50.0\"\n"));
		// Own data shows a share and a count over all 8 samples: 3 AA is 0.375 and 2 of each other
		// genotype is 0.250.
		assertTrue(new String(Webapp.get(one + "&hapmap=on")).contains("\"OWN DATA\"\t\"0.375 | 3\"\t\"0.250 | 2\"\t\"0.250 | 2\""));
		byte[] excel = Webapp.get(one + "&excel=on");
		// 0xD0 is the first byte of an OLE2 compound file, the container of an .xls workbook.
		assertEquals((byte) 0xD0, excel[0]);
		// Asking for two parts at once yields a zip instead of a single file.
		assertEquals(List.of("rs100_QC.tsv", "rs100.tsv"), entries(Webapp.get(one + "&genotypes=on&summary=on")));
		// An unknown SNP id gives a 404 page.
		assertTrue(new String(Webapp.get("DownloadServlet?downloadType=genotypes&multi=null&genotypes=on&snpId=99999")).contains("HTTP Status 404"));

		// Ids are separated by spaces; undefined and x add no entry of their own.
		byte[] several = Webapp.get("DownloadServlet?downloadType=genotypes&multi=yes&excel=on&export=both&cb13=on&snpId=" + rs100 + "%20" + rs200 + "%20undefined%20x");
		// Each workbook name joins the SNP name with the plate folder given at upload.
		assertEquals(List.of("rs100_plate1.xls", "rs200_plate1.xls", "both_genotypesOverview.xls", "both_summaryTotal.xls"), entries(several));
	}

	@Test
	public void laysOutThePlatesForTheRobot() throws Exception {
		// The robot layout is semicolon-separated and quoted, with one well per study sample from
		// A01 to A08.
		String plate = new String(Webapp.get("DownloadServlet?downloadType=roboter-csv&type=csv&layoutNr=1&studyId=" + studyId));
		assertTrue(plate, plate.startsWith("\"Well\";\"SampleID\";\n\"A01\";\"1\";\n\"A02\";\"2\";\n"));
		assertTrue(plate, plate.endsWith("\"A08\";\"8\";\n"));
		// type=zip packs the layout files, and this study needs only one.
		assertEquals(List.of("ID-Genotyped_Genotyped_1.csv"), entries(Webapp.get("DownloadServlet?downloadType=roboter-csv&type=zip&studyId=" + studyId)));
	}

	@Test
	public void marksASexSnp() throws Exception {
		// 9 has no genotype and is passed over
		assertTrue(Webapp.upload("SexSnpDataUploadServlet", "file", "file:sex.txt:sample\tsex\n1\tM\n2\tM\n3\tM\n4\tM\n5\tF\n6\tF\n7\tF\n8\tF\n9\tM\n").contains(OK));
		// In rs200, TT is male, CC is male (sample 4) and CT is female. With three genotypes, no
		// phenotype is paired; compare rs400 below.
		assertEquals("{\"data\":[{\"genotype\":\"TT\"},{\"genotype\":\"CT\"},{\"genotype\":\"CC\"}]}",
				Webapp.post("SNPDataServlet", "requestType", "getSex", "snpId", rs200));
		// Declaring TT male and CT female leaves sample 4, which is CC but recorded M, as the one
		// mismatch.
		assertEquals("{\"success\":true,\"snpId\":\"" + rs200 + "\"}", Webapp.post("SNPDataServlet", "requestType", "calculateSexSnp",
				"snpId", rs200, "maleG", "TT", "maleP", "M", "femaleG", "CT", "femaleP", "F"));
		String snp = Webapp.post("SNPDataServlet", "requestType", "getSnp", "snpId", rs200);
		assertTrue(snp, snp.contains("\"sex\":1,") && snp.contains("\"sexsnp\":[[\"4\",\"CC (female)\",\"M (male)\"]]"));

		// two genotypes, every sample called: the first is the file's first sex, the second its second
		Webapp.upload("DataUploadServlet", "buttonMethod", "2", "snpDirectory", "plate3", "file", "file:plate.txt:"
				+ "W1\nSample Id\tSample Description\tCall\tAssay Id\tWell Position\n1\t \tG\t400\tA01\n2\t \tG\t400\tA02\n3\t \tG\t400\tA03\n"
				+ "4\t \tG\t400\tA04\n5\t \tAG\t400\tA05\n6\t \tAG\t400\tA06\n7\t \tAG\t400\tA07\n8\t \tAG\t400\tA08\n");
		// An empty list still confirms the upload, so compute can follow.
		Webapp.post("SNPDataServlet", "requestType", "confirmDelete", "sampleIds", "[]");
		compute("rs400", "[{key: 'rs400_G', value: 'GG'}, {key: 'Both', value: 'AG'}]");
		// another user's uploads in between change neither this session's SNPs nor its sexes
		CookieHandler mine = CookieHandler.getDefault();
		CookieHandler.setDefault(new CookieManager());
		WebJobsTest.login("admin", "snpflow");
		Webapp.upload("SexSnpDataUploadServlet", "file", "file:sex.txt:sample\tsex\n1\tF\n2\tM\n");
		Webapp.upload("DataUploadServlet", "buttonMethod", "2", "snpDirectory", "other", "file", "file:plate.txt:" + PLATE);
		Webapp.post("SNPDataServlet", "requestType", "confirmDelete", "sampleIds", "[]");
		CookieHandler.setDefault(mine);
		// Back in the first session, calculate stores rs400 from plate3, not the other session's
		// plate.
		String rs400 = find("\"snpId\":(\\d+)", Webapp.post("SNPDataServlet", "requestType", "calculate"));
		// Each genotype is carried by one sex only in the first session's file, so GG pairs with M
		// and AG with F.
		assertEquals("{\"data\":[{\"genotype\":\"GG\",\"phenotype\":\"M\"},{\"genotype\":\"AG\",\"phenotype\":\"F\"}]}",
				Webapp.post("SNPDataServlet", "requestType", "getSex", "snpId", rs400));
		assertEquals("{\"success\":true,\"snpId\":\"" + rs400 + "\"}", Webapp.post("SNPDataServlet", "requestType", "calculateSexSnp",
				"snpId", rs400, "maleG", "GG", "maleP", "M", "femaleG", "AG", "femaleP", "F"));
	}

	@Test
	public void findsTheStudysSamplesInAnyCase() throws Exception {
		// The plate names s-1 while the study holds S-1. An empty overview means the sample was
		// matched despite the case.
		String cased = WebJobsTest.createStudy("Cased", "sample_id\nS-1\n");
		Webapp.upload("DataUploadServlet", "buttonMethod", "2", "snpDirectory", "c", "file", "file:plate.txt:"
				+ "W1\nSample Id\tSample Description\tCall\tAssay Id\tWell Position\ns-1\t \tA\t500\tA01\n");
		assertEquals("{\"data\":[]}", Webapp.post("SNPDataServlet", "requestType", "getDeleteOverview", "studyId", cased));
	}

	@Test
	public void deletesSnps() throws Exception {
		// A second copy of the plate, computed under new names, provides SNPs to delete while
		// rs100 stays.
		Webapp.upload("DataUploadServlet", "buttonMethod", "2", "snpDirectory", "plate2", "file", "file:plate.txt:" + PLATE);
		Webapp.post("SNPDataServlet", "requestType", "confirmDelete", "sampleIds", "[{\"name\": \"99\"}]");
		compute("rs300", "[{key: 'rs100_A', value: 'AA'}, {key: 'rs100_G', value: 'GG'}, {key: 'rs200_T', value: 'TT'}]");
		compute("rs301", "[{key: 'rs100_A', value: 'AA'}, {key: 'rs100_G', value: 'GG'}, {key: 'rs200_T', value: 'TT'}]");
		Webapp.post("SNPDataServlet", "requestType", "calculate");
		String studies = Webapp.post("WorkflowServlet", "requestType", "getAllStudies");
		String one = find("\"name\":\"rs300\",\"id\":(\\d+)", studies);
		String two = find("\"name\":\"rs301\",\"id\":(\\d+)", studies);
		// deleteSNP takes several ids separated by spaces.
		assertTrue(Webapp.post("SNPDataServlet", "requestType", "deleteSNP", "snpId", one + " " + two).contains("\"success\":true"));
		studies = Webapp.post("WorkflowServlet", "requestType", "getAllStudies");
		assertFalse(studies.contains("rs300") || studies.contains("rs301"));
		assertTrue(studies.contains("rs100"));
	}

	@Test
	public void refusesBadUploadsAndRequests() throws Exception {
		// An upload with an empty file name and content is refused, and so is this plate sent as
		// layout 3.
		assertTrue(Webapp.upload("DataUploadServlet", "buttonMethod", "2", "file", "file::").contains("\"success\":false"));
		assertTrue(Webapp.upload("DataUploadServlet", "buttonMethod", "3", "file", "file:plate.txt:" + PLATE).contains("\"success\":false"));
		// An unknown requestType gives a page saying it is not supported.
		assertTrue(new String(Webapp.get("SNPDataServlet?requestType=noSuchRequest")).contains("is not supported"));
	}
}
