package quadaro.snpflow.starter.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quadaro.snpflow.starter.tasks.WebJobsTest.find;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * calculate with the population stand-in (stubs/PopulationServer.java) serving HapMap and 1000
 * Genomes: rs100 is in its data file, rs200 is not.
 */
public class PopulationsTest {

	static Process stub;

	@BeforeClass
	public static void start() throws Exception {
		stub = new ProcessBuilder("java", "../../../stubs/PopulationServer.java", "8091", "../../../stubs/populations.tsv").inheritIO().start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", 8091)) {
				break;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		System.setProperty("snpflow.hapmap.url", "http://localhost:8091/biomart/martservice");
		System.setProperty("snpflow.ensembl.url", "http://localhost:8091");
		Webapp.start(true);
		WebJobsTest.login("admin", "snpflow");
		GenotypeJobsTest.studyId = WebJobsTest.createStudy("Populations", "sample_id\n1\n2\n3\n4\n5\n6\n7\n8\n");
		Webapp.upload("DataUploadServlet", "buttonMethod", "2", "snpDirectory", "p", "file", "file:plate.txt:" + GenotypeJobsTest.PLATE);
		Webapp.post("SNPDataServlet", "requestType", "confirmDelete", "sampleIds", "[{\"name\": \"99\"}]");
		for (int i = 0; i < 2; i++) {
			if (Webapp.post("SNPDataServlet", "requestType", "getDetectorNames", "start", "0").contains("rs100")) {
				GenotypeJobsTest.compute("rs100", "[{key: 'rs100_A', value: 'AA'}, {key: 'rs100_G', value: 'GG'}, {key: 'Both', value: 'AG'}]");
			} else {
				GenotypeJobsTest.compute("rs200", "[{key: 'rs200_T', value: 'TT'}, {key: 'rs200_C', value: 'CC'}, {key: 'Both', value: 'CT'}]");
			}
		}
		Webapp.post("SNPDataServlet", "requestType", "calculate");
	}

	@AfterClass
	public static void stop() {
		Webapp.stop();
		System.clearProperty("snpflow.hapmap.url");
		System.clearProperty("snpflow.ensembl.url");
		stub.destroy();
	}

	/** Whether a workbook holds the text, which jxl writes as UTF-16. */
	static boolean holds(byte[] xls, String text) {
		return new String(xls, StandardCharsets.ISO_8859_1).contains(text.replaceAll("(.)", "$1\u0000"));
	}

	@Test
	public void storesThePopulationsWithTheirPValues() throws Exception {
		String studies = Webapp.post("WorkflowServlet", "requestType", "getAllStudies");
		String rs100 = find("\"name\":\"rs100\",\"id\":(\\d+)", studies);
		String snp = Webapp.post("SNPDataServlet", "requestType", "getSnp", "snpId", rs100);
		// Own counts 3 AA, 2 AG, 2 GG against each population's, chi-square with 2 degrees of freedom.
		assertTrue(snp, snp.contains("[\"HapMap CEU\",30,0.3,20,0.2,50,0.5,100,\"5.48E-1\"]"));
		assertTrue(snp, snp.contains("[\"1000GENOMES:phase_3:AFR\",300,0.3,200,0.2,500,0.5,1000,\"5.28E-1\"]"));
		// FIN has no AA: its only homozygote, GG, is the study's second.
		assertTrue(snp, snp.contains("[\"1000GENOMES:phase_3:FIN\",0,0,60,0.6,40,0.4,100,"));
		assertEquals(12, snp.split("\"HapMap |\"1000GENOMES:").length);

		String download = "DownloadServlet?downloadType=genotypes&snpId=" + rs100;
		String tsv = new String(Webapp.get(download + "&multi=null&hapmap=on"));
		assertTrue(tsv, tsv.contains("\"HapMap YRI\"\t\"0.6 | 60.0\"\t\"0.3 | 30.0\"\t\"0.1 | 10.0\"\t\"3.1E-1\""));
		assertTrue(holds(Webapp.get(download + "&multi=null&excel=on"), "1000GENOMES:phase_3:EUR"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Webapp.get(download + "&multi=yes&excel=on&export=all&cb2=on")));
		while (!zip.getNextEntry().getName().equals("all_summaryTotal.xls")) {
		}
		assertTrue(holds(zip.readAllBytes(), "1000GENOMES:phase_3:CEU (p-value)"));

		String rs200 = find("\"name\":\"rs200\",\"id\":(\\d+)", studies);
		assertTrue(Webapp.post("SNPDataServlet", "requestType", "getSnp", "snpId", rs200).contains("\"hapmaps\":[[\"OWN DATA\",3,\"0.375\",1,\"0.125\",4,\"0.500\",8,\"\"]]"));
	}

	@Test
	public void printsThePopulationTableOfASnpThePageHasNoRowsFor() throws Exception {
		Process main = new ProcessBuilder("java", "-Dsnpflow.ensembl.url=http://localhost:8091", "-cp", "webapps/snpflow/WEB-INF/classes"
				+ File.pathSeparator + "webapps/snpflow/WEB-INF/lib/*", "com.ixvono.management.KGenomesManagement").inheritIO().start();
		assertEquals(0, main.waitFor());
	}
}
