/*
 * Feeds DataImporter.processFile small in-memory uploads in each supported layout and checks the
 * ExampleHolder lists it returns for each key. The helper calls flattens a list to "sample call
 * well file;" entries, so a whole result compares as one string. The third argument picks the
 * layout: 1 TaqMan, 2 Sequenom, 4 QuantStudio. A zip is read entry by entry.
 */
package com.ixvono.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvono.management.beans.ExampleHolder;
import com.ixvono.management.beans.SexSnpHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class DataImporterTest {

	static InputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	static String calls(List<ExampleHolder> list) {
		StringBuilder sb = new StringBuilder();
		for (ExampleHolder eh : list) {
			sb.append(eh.getSampleName()).append(' ').append(eh.getCall()).append(' ').append(eh.getWell()).append(' ').append(eh.getFileName()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void readsTaqManFromTheThirteenthLine() throws Exception {
		// Line two carries the run file name given to every call. The ten meta lines that follow
		// push the first data row to line thirteen.
		StringBuilder file = new StringBuilder("Header\nFile\trun7.eds\n");
		for (int i = 2; i < 12; i++) {
			file.append("meta ").append(i).append('\n');
		}
		// Columns used: the well is first, the sample second and the call sixth. All TaqMan calls
		// go under the key "key".
		file.append("A1\tS1\tx\tx\tx\tAllele X\nA2\tS2\tx\tx\tx\tUndetermined\n");
		Map<String, List<ExampleHolder>> map = DataImporter.processFile(text(file.toString()), "text/plain", "1", "up.txt");
		assertEquals("S1 Allele X A1 run7.eds;S2 Undetermined A2 run7.eds;", calls(map.get("key")));
	}

	/**
	 * Rows are sample, description, call, assay, well. The assay, with or without an rs prefix,
	 * names the key. A two-letter call becomes Both_ and an empty one Undetermined_.
	 */
	static final String SEQUENOM = "title\nheader\nS1\t \tA\t12\tA01\nS2\t \tAG\trs12\tA02\nS3\t \t\t12\tA03\nS1\t \tC\t34\tB01\n";

	@Test
	public void readsSequenomPerSnp() throws Exception {
		Map<String, List<ExampleHolder>> map = DataImporter.processFile(text(SEQUENOM), "text/plain", "2", "plate.txt");
		assertEquals("S1 rs12_A A01 plate.txt;S2 Both_rs12_AG A02 plate.txt;S3 Undetermined_rs12 A03 plate.txt;", calls(map.get("rs12")));
		assertEquals("S1 rs34_C B01 plate.txt;", calls(map.get("rs34")));
	}

	@Test
	public void readsQuantStudioResults() throws Exception {
		// The well is in column two, the sample in four and the call in eleven. Data starts after
		// the [Results] line and its header.
		String row = "x\t%s\tx\t%s\tSNP9\tx\tx\tx\tx\tx\t%s\n";
		String file = "meta\nmeta\n[Results]\nheader\n" + String.format(row, "A1", "S1", "Homozygous G/G") + String.format(row, "A2", "S2", "Heterozygous A/G")
				+ String.format(row, "A3", "S3", "NC") + String.format(row, "A4", "S4", "Other");
		Map<String, List<ExampleHolder>> map = DataImporter.processFile(text(file), "text/plain", "4", "qs.txt");
		// A homozygous call keeps the SNP and its allele, a heterozygous one becomes Both, NC
		// becomes NTC, and an unknown call becomes Undetermined.
		assertEquals("S1 SNP9_G A1 qs.txt;S2 Both A2 qs.txt;S3 NTC A3 qs.txt;S4 Undetermined A4 qs.txt;", calls(map.get("key")));
	}

	@Test
	public void readsEveryFileOfAZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : new String[] { "a.txt", "b.txt" }) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(SEQUENOM.getBytes());
			zip.closeEntry();
		}
		zip.close();
		Map<String, List<ExampleHolder>> map = DataImporter.processFile(new ByteArrayInputStream(bytes.toByteArray()), "application/zip", "2", "all.zip");
		// Each entry's own name is used as the file name, not the zip's. The three rs12 rows of
		// each of the two entries make six.
		assertEquals("S1 rs34_C B01 a.txt;S1 rs34_C B01 b.txt;", calls(map.get("rs34")));
		assertEquals(6, map.get("rs12").size());
	}

	@Test
	public void refusesOtherContentAndReadsSexFiles() throws Exception {
		// An unknown layout number gives null, while an unsupported content type throws.
		assertNull(DataImporter.processFile(text(SEQUENOM), "text/plain", "5", "x.txt"));
		try {
			DataImporter.processFile(text(SEQUENOM), "image/png", "2", "x.png");
			throw new AssertionError("not refused");
		} catch (IllegalArgumentException expected) {
		}
		// The header row is skipped, and each holder prints as sample, tab, sex.
		List<SexSnpHolder> sex = DataImporter.processFileSexSnp(text("id\tsex\nS1\tmale\nS2\tfemale\n"), "text/plain", "s.txt").get("key");
		assertEquals("[S1\tmale, S2\tfemale]", sex.toString());
	}
}
