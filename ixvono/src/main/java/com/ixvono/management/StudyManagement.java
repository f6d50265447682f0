/*
 * Provides the operations on studies and their samples. Single entities go through DatabaseUtils,
 * and native SQL runs on the current Hibernate session from WorkflowDAO. Imports turn the ID lists
 * and quality maps built by ProbeImporter into Sample rows or field updates. Reads return JSON for
 * a client: a study's sample IDs, one page of samples with a total count, and a study's fields.
 * Exports produce semicolon-separated CSV bytes: a report for chosen database IDs, and plate
 * layouts of 96 wells each, optionally bundled into a zip. getSampleIds and getPlateLayout sort
 * sample IDs the same way, shorter IDs first.
 */
package com.ixvono.management;

import com.ixvono.database.DatabaseUtils;
import com.ixvono.database.WorkflowDAO;
import com.ixvono.database.beans.Sample;
import com.ixvono.database.beans.Sexsnp;
import com.ixvono.database.beans.Snp;
import com.ixvono.database.beans.Study;
import com.ixvono.servlet.InitServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class StudyManagement {
	
	private final static String CONCENTRATION = "concentration";
	private final static String SAMPLE_ID = "sampleId";
	/**
	 * One plate is 8 rows (A to H) of 12 columns.
	 */
	private final static int PLATE_SIZE = 96;

	private final static Logger logger = Logger.getLogger(StudyManagement.class);

	public static Study createStudy(Study study) {
		// Re-reads the study by its generated key so the caller gets the stored instance.
		int id = DatabaseUtils.add(study);
		return DatabaseUtils.get(Study.class, id);
	}

	public static void updateStudy(Study study) {
		DatabaseUtils.update(study);
	}

	public static void activateStudy(Study study) {
		study.setActive(true);
		DatabaseUtils.update(study);
	}

	public static void deleteStudy(Study study) {
		DatabaseUtils.delete(study);
	}

	public static void deactivateStudy(Study study) {
		study.setActive(false);
		DatabaseUtils.update(study);
	}

	public static List<Study> getAllStudies() {
		return DatabaseUtils.getList(Study.class, "name");
	}

	/**
	 * Adds samples one at a time. Any exception on one sample is logged and skipped, so the
	 * remaining IDs are still inserted.
	 */
	public static void importSampleIds(List<String> samples, int studyId) {
		Study study = DatabaseUtils.get(Study.class, studyId);
		for (String sampleId : samples) {
			Sample sample = new Sample();
			sample.setSampleId(sampleId);
			sample.setStudy(study);
			sample.setIsError(false);
			sample.setInsertedWhen(new Date());
			try {
				DatabaseUtils.add(sample);
			} catch (Exception e) {
				logger.error("Ignore constraint violation");
			}
		}
	}

	/**
	 * Builds new samples in memory and replaces the study's whole sample set. Nothing is written
	 * to the database here.
	 */
	public static void setSamples(List<String> samples, Study study) {
		Set<Sample> sampleSet = new HashSet<Sample>();
		for (String sampleId : samples) {
			Sample sample = new Sample();
			sample.setSampleId(sampleId);
			sample.setStudy(study);
			sample.setIsError(false);
			sample.setInsertedWhen(new Date());
			sampleSet.add(sample);
		}
		study.setSamples(sampleSet);
	}

	/**
	 * Only samples of the study whose ID is a key in the map are changed. Map keys with no
	 * matching sample are ignored. Index 0 is concentration and index 1 is quality value, as
	 * ProbeImporter builds them. All changed samples are saved in one update call.
	 */
	public static void importSamples(String studyId,
			HashMap<String, String[]> samplequality) {
		Study study = DatabaseUtils.get(Study.class, Integer.parseInt(studyId));
		Set<Sample> samples = study.getSamples();
		List<Sample> sampleList = new LinkedList<Sample>();
		for (Sample curSample : samples) {
			String curSampleId = curSample.getSampleId();
			if (samplequality.containsKey(curSampleId)) {
				String concentration = samplequality.get(curSampleId)[0];
				String qualityValue = samplequality.get(curSampleId)[1];
				curSample.setConcentration(concentration);
				curSample.setQualityValue(qualityValue);
				sampleList.add(curSample);
			}
		}
		DatabaseUtils.update(sampleList);
	}

	public static String getSampleIds(String studyId) {
		// A study holds each sample ID once; H2 refuses DISTINCT with this ORDER BY, which H2 and
		// MySQL both run on any ID: shorter IDs first, as in getPlateLayout, so 1, 2 … 10.
		String sql = "SELECT s.sample_id FROM SAMPLE s WHERE s.study_fk = :studyId"
				+ " ORDER BY LENGTH(sample_id), sample_id ASC";
		Session session = WorkflowDAO.getCurrentSession();
		LinkedList<String> samples = new LinkedList<String>(session
				.createSQLQuery(sql).setString("studyId", studyId).list());

		// Produces {"data":[{"sampleId":...},...]}.
		JSONObject result = new JSONObject();

		JSONArray sampleIds = new JSONArray();
		for (String sample : samples) {
			JSONObject jsonSample = new JSONObject();
			jsonSample.element(SAMPLE_ID, sample);
			sampleIds.add(jsonSample);
		}

		result.element("data", sampleIds);

		return result.toString();
	}

	public static Sample getSampleById(String sampleId) {
		return DatabaseUtils.get(Sample.class, Integer.parseInt(sampleId));
	}

	public static String updateSample(Sample sample) {
		// These results are JavaScript-style object literals with unquoted keys, not strict JSON.
		// Any exception from the update gives the failure text.
		String result = "{success: true, message: \"Sample updated succesfully\"}";
		try {
			DatabaseUtils.update(sample);
		} catch (Exception e) {
			result = "{success: false, message: \"Failure during sample update\"}";
		}
		return result;
	}

	public static JSONObject getSamplesFromStudyFetch(String id, String start,
			String limit) {
		String schema = InitServlet.dbSchemaname;
		Session session = WorkflowDAO.getCurrentSession();
		// The count query runs separately from the paged query, so totalCount covers every sample
		// of the study while data holds only one page.
		String queryCount = "SELECT COUNT(*) FROM " + schema
				+ ".SAMPLE WHERE study_fk = :studyId";
		String query = "SELECT {SAMPLE.*} FROM " + schema
				+ ".SAMPLE WHERE study_fk = :studyId";

		BigInteger numSamples = (BigInteger) session.createSQLQuery(queryCount)
				.setString("studyId", id).uniqueResult();

		System.out.println("MAX" + id);
		// start is the row offset and limit is the page size. Both must parse as integers or a
		// NumberFormatException is thrown.
		List<Sample> samples = session.createSQLQuery(query)
				.addEntity("SAMPLE", Sample.class)
				.setString("studyId", id)
				.setFirstResult(Integer.parseInt(start))
				.setMaxResults(Integer.parseInt(limit)).list();

		JSONObject result = new JSONObject();

		JSONArray sampleArray = new JSONArray();
		for (Sample sample : samples) {
			JSONObject jsonSample = new JSONObject();
			jsonSample.element("id", sample.getId());
			jsonSample.element(SAMPLE_ID, sample.getSampleId());
			jsonSample.element(CONCENTRATION, sample.getConcentration());
			jsonSample.element("qualityValue", sample.getQualityValue());
			// Formats the insertion time as day.month.year with a 24-hour clock.
			jsonSample.element(
					"insertedWhen",
					new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(sample
							.getInsertedWhen()));
			jsonSample.element("isError", sample.getIsError());
			sampleArray.add(jsonSample);
		}
		logger.info("totalcount " + numSamples);

		result.element("totalCount", numSamples);
		result.element("data", sampleArray);

		return result;
	}

	public static JSONObject getStudy(String id) {
		Study study = DatabaseUtils.get(Study.class, Integer.parseInt(id));

		JSONObject result = new JSONObject();
		result.element("numMultiple", study.getNumMultiple());
		result.element("name", study.getName());
		result.element("description", study.getDescription());
		result.element("identifier", study.getIdentifier());
		result.element("id", study.getId());

		return result;
	}

	public static Study getStudyById(String id) {
		return DatabaseUtils.get(Study.class, Integer.parseInt(id));
	}

	public static int importSexSnp(List<Sexsnp> failureSexSnp, String id) {
		System.out.println("Import " + id);
		// Marks the variant with sex 1 and links each given Sexsnp to it before inserting.
		Snp sexSnp = DatabaseUtils.get(Snp.class, Integer.valueOf(id));
		sexSnp.setSex(1);
		System.out.println("snip: " + sexSnp.getName() + " : "
				+ sexSnp.getSexsnp() + " failure.size "
				+ failureSexSnp.size() + " sex " + sexSnp.getSex());

		for (Sexsnp curSample : failureSexSnp) {
			try {
				System.out.println("id " + curSample.getSampleId() + " "
						+ curSample.getGenotype() + " "
						+ curSample.getPhenotype() + " "
						+ curSample.getSampleId() + " ");
				curSample.setSnp(sexSnp);
				DatabaseUtils.add(curSample);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Ignore constraint violation");
				// The first failing insert returns 0 at once. Rows already added stay in place,
				// and the variant update below is not made. A return of 1 means every row was
				// added.
				return 0;
			}
		}
		DatabaseUtils.update(sexSnp);
		return 1;
	}

	/**
	 * IDs arrive joined by underscores, e.g. "12_15_20".
	 */
	public static byte[] getReport(String sampleIds) {
		// The pieces of "12_15_20" become "12", "15" and "20". Blank pieces are dropped in
		// getSamplesFromList.
		List<Sample> samples = getSamplesFromList(sampleIds.split("_"));

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("\"SampleID\"");
		stringBuffer.append(';');
		stringBuffer.append("\"DNA Konzentration [ng/\u00b5l]\"");
		stringBuffer.append(';');
		stringBuffer.append("\"Ratio A260/280\"");
		stringBuffer.append(';');
		stringBuffer.append("\"Layout Positionen\"");
		stringBuffer.append(';');
		stringBuffer.append("\"Is Error\"");
		stringBuffer.append(';');
		stringBuffer.append('\n');

		// The query has no ORDER BY, so rows follow the database's order rather than the order of
		// the requested IDs.
		for (Sample curSample : samples) {
			stringBuffer.append("\"" + curSample.getSampleId() + "\"");
			stringBuffer.append(';');
			stringBuffer.append("\"" + curSample.getConcentration() + "\"");
			stringBuffer.append(';');
			stringBuffer.append("\"" + curSample.getQualityValue() + "\"");
			stringBuffer.append(';');
			// The layout-position column is always written empty.
			stringBuffer.append("\"\"");
			stringBuffer.append(';');
			String isError = curSample.getIsError() ? "Ja" : "Nein";
			stringBuffer.append("\"" + isError + "\"");
			stringBuffer.append(';');
			stringBuffer.append('\n');
		}
		// Encodes with the platform default charset.
		return stringBuffer.toString().getBytes();
	}

	/**
	 * The robot's plate layout: the study's samples in sample-ID order, 96 to a plate, one well
	 * (A01, A02 … H12) and its sample ID a row; plate 1 is the first.
	 */
	public static byte[] getPlateLayout(Study study, int plate) {
		List<String> ids = new LinkedList<String>();
		for (Sample sample : study.getSamples()) {
			ids.add(sample.getSampleId());
		}
		// Shorter IDs first, so numbered samples go 1, 2 … 10.
		Collections.sort(ids, new Comparator<String>() {
			public int compare(String id1, String id2) {
				// Compares length first, then lexicographically. "10", "9", "2" sort to "2", "9",
				// "10".
				return id1.length() != id2.length() ? id1.length() - id2.length() : id1.compareTo(id2);
			}
		});

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("\"Well\";\"SampleID\";\n");
		// Covers indexes (plate-1)*96 up to, but not including, min(plate*96, count). With 150
		// samples, plate 2 writes indexes 96 to 149, which is 54 rows. A plate past the end writes
		// only the header.
		for (int i = (plate - 1) * PLATE_SIZE; i < Math.min(plate * PLATE_SIZE, ids.size()); i++) {
			int well = i % PLATE_SIZE;
			// The row letter is 'A' + well/12 and the column is well%12+1, zero-padded. Index 109
			// gives well 13, which becomes "B02".
			stringBuffer.append("\"" + (char) ('A' + well / 12) + String.format("%02d", well % 12 + 1) + "\";");
			stringBuffer.append("\"" + ids.get(i) + "\";\n");
		}
		return stringBuffer.toString().getBytes();
	}

	/**
	 * Every plate layout of the study in one zip.
	 */
	public static byte[] getPlateLayoutZip(Study study) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Rounds up: 150 samples give (150+95)/96 = 2 plates. No samples give a zip with no
		// entries.
		int plates = (study.getSamples().size() + PLATE_SIZE - 1) / PLATE_SIZE;
		for (int plate = 1; plate <= plates; plate++) {
			zip.putNextEntry(new ZipEntry(study.getIdentifier() + "_" + study.getName() + "_" + plate + ".csv"));
			zip.write(getPlateLayout(study, plate));
			zip.closeEntry();
		}
		// Closing the stream writes the zip's central directory, so it must come before
		// toByteArray.
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Trims each ID and skips blanks, then binds the rest as one list into IN on the primary key
	 * column.
	 */
	private static List<Sample> getSamplesFromList(String[] ids) {
		String schema = InitServlet.dbSchemaname;
		List<String> idList = new LinkedList<String>();
		for (String id : ids) {
			String trimmedId = id.trim();
			if (trimmedId.length() > 0) {
				idList.add(trimmedId);
			}
		}

		String query = "SELECT {SAMPLE.*} FROM " + schema
				+ ".SAMPLE WHERE id IN (:ids)";

		Session session = WorkflowDAO.getCurrentSession();
		return session.createSQLQuery(query)
				.addEntity("SAMPLE", Sample.class)
				.setParameterList("ids", idList).list();
	}

	public static void deleteSamplesFromStudy(String id) {
		// Deletes each sample through the session, then runs a bulk delete by study key. Both run
		// in one transaction that is committed at the end.
		Session session = WorkflowDAO.beginTransaction();
		for (Sample sample : getStudyById(id).getSamples()) {
			session.delete(sample);
		}
		session.createQuery("delete from Sample where STUDY_FK = :studyId")
				.setString("studyId", id).executeUpdate();
		WorkflowDAO.commitTransaction();
	}
}
