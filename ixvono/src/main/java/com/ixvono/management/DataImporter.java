package com.ixvono.management;

import com.ixvono.management.beans.ExampleHolder;
import com.ixvono.management.beans.SexSnpHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Imports data from either text files or zip files that contain text files
 */
public class DataImporter {

	private static final Logger logger = Logger.getLogger(DataImporter.class);
	private static final String ZIP = "application/zip";
	/**
	 * Any upload sent as octet-stream is parsed as a zip.
	 */
	private static final String ZIP_OCTET = "application/octet-stream";
	private static final String XZIP = "application/x-zip-compressed";

	private static final String TEXT = "text/plain";

	/**
	 * The primary import method. Calls the specific method that gets the
	 * appropriate information from the text/zip files
	 * 
	 * @param data
	 *            - the uploaded input stream
	 * @param contentType
	 *            - determines whether the content is zip or text
	 * @param fileType
	 *            - determines the type of file the user is uploading (i.e.
	 *            QuantStudio, TaqMan, Sequenom)
	 * @param fileName
	 *            - the name recorded on each parsed entry of a text upload
	 * @return a Map that maps a snp_id to a List of Example Holders - Each
	 *         ExampleHolder has an in-memory sample call
	 * @throws Exception
	 */
	public static ConcurrentHashMap<String, List<ExampleHolder>> processFile(
			InputStream data, final String contentType, final String fileType,
			String fileName) throws Exception {
		List<ExampleHolder> dataList = null;

		// A null content type throws NullPointerException. For text uploads, fileType "1", "2" and
		// "4" select the parser; any other code returns null.
		if (contentType.equalsIgnoreCase(TEXT)) { // uploaded .txt
			if (fileType.equals("1")) { // TaqMan
				ConcurrentHashMap<String, List<ExampleHolder>> dataMap = new ConcurrentHashMap<String, List<ExampleHolder>>();
				dataList = parseTxtFileTaqman(data);
				// TaqMan and QuantStudio results are not split by SNP, so the whole list goes
				// under the single key "key". Sequenom results get one key per SNP.
				dataMap.put("key", dataList);
				return dataMap;

			} else if (fileType.equals("2")) { // Sequenom
				ConcurrentHashMap<String, List<ExampleHolder>> dataMap = new ConcurrentHashMap<String, List<ExampleHolder>>();

				// The parser fills the given map and returns that same map.
				dataMap = parseTxtFileSequenom(data, dataMap, fileName);

				return dataMap;

			} else if (fileType.equals("4")) { // QuantStudio
				ConcurrentHashMap<String, List<ExampleHolder>> dataMap = new ConcurrentHashMap<String, List<ExampleHolder>>();
				dataList = parseTxtFileQuantStudio(data, fileName);
				dataMap.put("key", dataList);

				return dataMap;

			} else {
				return null;
			}

		} else if (contentType.equalsIgnoreCase(ZIP)
				|| contentType.equalsIgnoreCase(ZIP_OCTET)
				|| contentType.equalsIgnoreCase(XZIP)) { // uploaded zip file
															// was
			return parseZipFile(data, fileType);

		} else {
			// Reached for any content type that is neither text nor one of the three zip types.
			throw new IllegalArgumentException("Not a valid data file given");

		}

	}

	/**
	 * Imports a Sex SNP text file; other content types yield null
	 */
	public static ConcurrentHashMap<String, List<SexSnpHolder>> processFileSexSnp(
			InputStream data, String contentType, String fileType)
			throws IOException {

		// Any content type other than text gives null rather than an exception.
		if (contentType.equalsIgnoreCase(TEXT)) {

			ConcurrentHashMap<String, List<SexSnpHolder>> dataMap = new ConcurrentHashMap<String, List<SexSnpHolder>>();
			List<SexSnpHolder> dataList = parseTxtFileSexSnp(data);
			dataMap.put("key", dataList);

			return dataMap;
		}

		return null;
	}

	/**
	 * Parses a TaqMan Text file
	 * 
	 * @param data - the TaqMan text file inputstream
	 * 
	 * @return a List of Example Holders - Each ExampleHolder contains an
	 *         in-memory sample call
	 */
	private static List<ExampleHolder> parseTxtFileTaqman(InputStream data) {

		InputStreamReader isr = new InputStreamReader(data);
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		List<ExampleHolder> dataList = new LinkedList<ExampleHolder>();
		int i = 0;
		String id = "";
		String fileName = "";
		try {
			// The reader is never closed, so when the stream is a zip entry the zip stays open for
			// the next entry.
			while ((line = br.readLine()) != null) {
				// process the line
				System.out.println(": " + line);
				if (i == 1) { // get the file name
					// The second line holds the file name in its second tab column; a line without
					// a tab throws ArrayIndexOutOfBoundsException.
					fileName = line.split("\t")[1];

				} else if (i > 11 && line != null && line.length() > 0) { // only
																			// read
																			// the
																			// important
																			// information
					ExampleHolder holder = new ExampleHolder();
					// Data rows start at the thirteenth line and blank lines are skipped. The
					// columns read are 0 for the well, 1 for the sample and 5 for the call, so a
					// row with fewer than six columns throws.
					holder.setFileName(fileName);

					String s[] = line.split("\t");
					holder.setWell(s[0]);
					id = s[1];
					holder.setSampleName(id);
					holder.setCall(s[5]);

					dataList.add(holder);
				}

				i++;
			}

		} catch (IOException e) {
			throw new UncheckedIOException(e);

		}

		return dataList;

	}

	/**
	 * Parses a QuantStudio text file
	 * 
	 * @param data
	 *            - the QuantStudio text file inputstream
	 * 
	 * @return a list of ExampleHolders that each have an in-memory call
	 */
	private static List<ExampleHolder> parseTxtFileQuantStudio(
			InputStream data, final String name) {

		InputStreamReader isr = new InputStreamReader(data);
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		List<ExampleHolder> dataList = new LinkedList<ExampleHolder>();
		int dec = 0;
		boolean results = false;
		String id = "";
		String fileName = "";
		try {
			while ((line = br.readLine()) != null) {

				// This check comes before the marker check, so the second line is never read as
				// the marker or as data.
				if (dec == 1) { // the file name is taken from the given name
					fileName = name;

				} else if (line.contains("[Results]")) { // results start
															// after the header
															// line that follows
															// this marker
					results = true;
					// Reading the header here does not advance dec, which only matters for the
					// second-line check.
					br.readLine();

				} else if (results && line.length() > 0) {
					System.out.println(": " + line);
					ExampleHolder holder = new ExampleHolder();
					holder.setFileName(fileName);
					// The columns read are 1 for the well, 3 for the sample, 4 for the SNP name
					// and 10 for the genotype. A row with fewer than eleven columns throws
					// ArrayIndexOutOfBoundsException.
					String s[] = line.split("\t");
					holder.setWell(s[1]);
					id = s[3];
					holder.setSampleName(id);
					String geno = s[10];
					String snpName = s[4];

					// substrings hold the important call information
					if (geno.contains("Homo")) { // homozygous for one allele
						// For SNP "rs1" and genotype "Homo C/C" the call is "rs1_C". A Homo value
						// with no space throws ArrayIndexOutOfBoundsException.
						String g = geno.split(" ")[1];
						char c = g.charAt(0);
						holder.setCall(snpName + "_" + c);

					} else if (geno.contains("Hetero")) { // heterozygous for
															// both alleles
						holder.setCall("Both");

					} else if (geno.contains("NC")) { // no call
						holder.setCall("NTC");

					} else { // undetermined or null call
						holder.setCall("Undetermined");

					}

					System.out.println(holder.getCall() + "  "
							+ holder.getFileName() + "   "
							+ holder.getSampleName());
					dataList.add(holder);

				}

				dec++;
			}

		} catch (IOException e) {
			throw new UncheckedIOException(e);

		}

		return dataList;

	}

	/**
	 * Parses a Sequenom text file
	 * 
	 * @param data
	 *            - input stream of the file we're reading
	 * 
	 * @param dataMap
	 *            - The map from snp_id to datalist (list of example holders)
	 * 
	 * @param name
	 *            - the source file's name
	 * 
	 * @return the mapping of each snp_id to their respective samples that hold
	 *         their in-memory calls
	 */
	private static ConcurrentHashMap<String, List<ExampleHolder>> parseTxtFileSequenom(
			InputStream data,
			ConcurrentHashMap<String, List<ExampleHolder>> dataMap,
			final String name) throws Exception {

		logger.debug("sequenom");
		InputStreamReader isr = new InputStreamReader(data);
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		int i = 0;
		String fileName = "";
		String higher = "";
		String lower = "";
		String ref = "";
		String qual = "";
		Integer qtotal = null;
		String well;

		while ((line = br.readLine()) != null) {
			// i counts only the header lines, so it stops at 2, and the value logged at the end is
			// at most 2.
			if (i > 1) { // skip the first two header lines of the text file

				if (line.trim().length() > 0) {
					String[] temp = line.split("\t");

					// Column 0 is the sample name, despite the variable name. The holder's file
					// name is the given name, which is the zip entry name for zips.
					fileName = temp[0];
					higher = temp[2];
					ref = temp[3];

					// normalize ref to an rs-prefixed key
					String key = "rs" + ref.replace("rs", "");

					well = temp[4];

					ExampleHolder holder = new ExampleHolder();
					holder.setFileName(name);
					holder.setSampleName(fileName);

					// For ref "123": call "A" gives "rs123_A", "AG" gives "Both_rs123_AG", and
					// anything else gives "Undetermined_rs123".
					if (higher.trim().length() == 1) {
						// homozygous call for one allele
						holder.setCall("rs" + ref.replace("rs", "") + "_"
								+ higher);
					} else if (higher.trim().length() == 2) {
						// heterozygous call for both alleles
						holder.setCall("Both_rs" + ref.replace("rs", "") + "_"
								+ higher);
					} else {
						// undetermined
						holder.setCall("Undetermined_rs"
								+ ref.replace("rs", ""));
					}

					holder.setWell(well);
					List<ExampleHolder> dummyList;

					// The same map is passed for every file of a zip, so one SNP's holders collect
					// across all files.
					dummyList = dataMap.get(key);

					if (dummyList == null) {
						// new snp id
						dummyList = new LinkedList<ExampleHolder>();
						dataMap.put(key, dummyList);
					}

					dummyList.add(holder);

				}

			} else {
				// still inside the header lines, which we don't need
				i++;
			}

		}
		logger.debug("DATAMAP.SIZE " + dataMap.size() + " " + i);
		return dataMap;

	}

	/**
	 * Parse a Sex SNP File
	 */
	private static List<SexSnpHolder> parseTxtFileSexSnp(InputStream data) {

		InputStreamReader isr = new InputStreamReader(data);
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		List<SexSnpHolder> dataList = new LinkedList<SexSnpHolder>();
		String id = "";

		try {
			// Only the first line is skipped. Every later line becomes a holder, and a line
			// without a tab, blank ones included, throws ArrayIndexOutOfBoundsException.
			br.readLine(); // read header line
			while ((line = br.readLine()) != null) {
				// process the line

				SexSnpHolder g = new SexSnpHolder();

				String s[] = line.split("\t");
				g.setSampleName(s[0]); // gets sample id
				g.setPhenotype(s[1]);

				dataList.add(g);

			}

		} catch (IOException e) {
			throw new UncheckedIOException(e);

		}

		return dataList;

	}

	/**
	 * Parses a zip file - parsing a zip file is the same as looking through ALL
	 * of the text files of that type contained in the zip
	 * 
	 * @param data
	 *            - input stream of the zip we're reading
	 * 
	 * @param fileType
	 *            - determines what kind of files we should be reading in the
	 *            zip (i.e. QuantStudio, TaqMan, Sequenom)
	 * 
	 * @return a mapping of snp_ids to lists of their respective example
	 *         holders
	 * @throws Exception
	 */
	private static ConcurrentHashMap<String, List<ExampleHolder>> parseZipFile(
			InputStream data, final String fileType) throws Exception {
		// Each parser reads from zipIn directly, which yields only the current entry's bytes. A
		// directory entry therefore parses to an empty list.
		ZipInputStream zipIn = new ZipInputStream(data);
		ZipEntry e;
		ConcurrentHashMap<String, List<ExampleHolder>> dataMap = new ConcurrentHashMap<String, List<ExampleHolder>>();

		for (e = zipIn.getNextEntry(); e != null; e = zipIn.getNextEntry()) {
			{
				// At most one of these checks matches. Any other fileType skips every entry and
				// returns an empty map.
				if (fileType.equals("1")) { // Process as TaqMan

					// Later TaqMan entries are appended to the first entry's list, so all rows end
					// up under "key".
					if (dataMap.get("key") == null) {
						// no other TaqMan text files found yet
						dataMap.put("key", parseTxtFileTaqman(zipIn));

					} else { // TaqMan text file(s) seen before - append to the
								// list
						dataMap.get("key").addAll(parseTxtFileTaqman(zipIn));

					}
				}
				if (fileType.equals("2")) { // Process as Sequenom
					dataMap = parseTxtFileSequenom(zipIn, dataMap, e.getName());
				}
				if (fileType.equals("4")) { // Process parseTxtFileQuantStudio
					if (dataMap.get("key") == null) {
						dataMap.put("key",
								parseTxtFileQuantStudio(zipIn, e.getName()));
					} else {
						dataMap.get("key").addAll(
								parseTxtFileQuantStudio(zipIn, e.getName()));
					}
				}
			}
			// Skips any bytes the parser left unread, so the next entry starts at its own header.
			zipIn.closeEntry();
		}
		// Closing the zip stream also closes the uploaded input stream.
		zipIn.close();
		return dataMap;

	}

}
