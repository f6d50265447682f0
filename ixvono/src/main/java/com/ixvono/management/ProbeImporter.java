/*
 * Reads uploaded text tables whose first line is a header row, through a CsvReader, and returns
 * their sample data. parseSampleIds returns the sample_id column in file order and rejects
 * duplicate and empty values. parseTxtFile reports a duplicate by storing the value in the static
 * id field and throwing a bare IOException, which parseSampleIds then turns into a message. The
 * two quality parsers map each sample ID to a two-element array holding concentration then quality
 * value. Each reads fixed zero-based column positions, one from semicolon-separated input and one
 * from tab-separated input.
 */
package com.ixvono.management;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ProbeImporter {

	private final static String SAMPLE_ID = "sample_id";

	/**
	 * Carries the duplicated value from parseTxtFile to parseSampleIds. It is shared by every
	 * call, so it is reset at the start of each parse.
	 */
	static String id = "";

	public static List<String> parseSampleIds(InputStream input,
			String archiveName) throws IOException {
		// Clearing first keeps a value left by an earlier call from making a plain read error look
		// like a duplicate.
		id = "";
		try {
			return parseTxtFile(input);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					"Not a valid data file - column [sample_id] not found");
		} catch (IOException e) {
			// An IOException with no id recorded came from the reader itself, so it is passed on
			// unchanged.
			if (id.isEmpty()) {
				// a read error, not a repeated ID
				throw e;
			}
			throw new IOException(
					"Not a valid data file given - column [" + id + "] found twice");
		}
	}

	private static List<String> parseTxtFile(InputStream input)
			throws IOException {
		// Uses semicolon separators and the platform default charset.
		CsvReader reader = new CsvReader(input, ';', Charset.defaultCharset());

		List<String> samples = new LinkedList<String>();
		Set<String> set = new HashSet<String>();

		// Reading the header lets get(SAMPLE_ID) find the column by name instead of by position.
		reader.readHeaders();

		while (reader.readRecord()) {

			String sample = reader.get(SAMPLE_ID);
			// The duplicate check uses a HashSet, so each lookup is constant time while the
			// LinkedList keeps file order.
			if (set.contains(sample)) {
				id = sample;
				System.out.println(id + " found twice");
				throw new IOException();
			}

			// An empty value stops the whole parse, and parseSampleIds reports it as the sample_id
			// column not being found.
			if (sample.isEmpty()) {
				throw new IllegalArgumentException();
			}
			samples.add(sample);
			set.add(sample);
		}

		return samples;
	}

	public static HashMap<String, String[]> parseSamplesNanodrop(
			InputStream inputStream) throws IOException {

		CsvReader reader = new CsvReader(inputStream, ';',
				Charset.defaultCharset());
		HashMap<String, String[]> samples = new HashMap<String, String[]>();
		reader.readHeaders();

		while (reader.readRecord()) {
			String[] quality = new String[2];
			// Uses zero-based columns 0, 4 and 7. A repeated sample ID overwrites the earlier
			// row's values in the map.
			String sampleId = reader.get(0);

			String concentration = reader.get(4);
			String qualityValue = reader.get(7);

			quality[0] = concentration;
			quality[1] = qualityValue;

			samples.put(sampleId, quality);
		}

		return samples;
	}

	public static HashMap<String, String[]> parseSamplesNanoquand(
			InputStream inputStream) throws IOException {
		CsvReader reader = new CsvReader(inputStream, '\t',
				Charset.defaultCharset());

		HashMap<String, String[]> samples = new HashMap<String, String[]>();
		reader.readHeaders();

		while (reader.readRecord()) {
			String[] quality = new String[2];
			// Uses tab-separated input with zero-based columns 1, 3 and 4. A repeated ID keeps
			// only the last row.
			String sampleId = reader.get(1);

			String concentration = reader.get(3);
			String qualityValue = reader.get(4);

			quality[0] = concentration;
			quality[1] = qualityValue;

			samples.put(sampleId, quality);
		}

		return samples;
	}
}
