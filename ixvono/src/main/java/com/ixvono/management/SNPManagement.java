/*
 * Turns the per-well genotype calls of one SNP assay, held as ExampleHolder entries, into a stored
 * SNP record, and renders stored SNPs as tab-separated text, Excel workbooks and ZIP archives.
 * Helpers such as replaceGenoTypes, mergeList and deleteSampleIds edit an entry list in place.
 * calculate sorts and mutates such a list while it collapses repeated measurements of a sample,
 * counts agreeing and conflicting repeats, and derives call rate, minor allele frequency and
 * Hardy-Weinberg values. writeSnpToDB then persists the SnpContainer that calculate returns, and
 * the export methods read an Snp with its genotypes, discordances, hapmaps and Hwe. Besides the
 * database session reached through WorkflowDAO and DatabaseUtils, the only shared state is the
 * schema name read from InitServlet and the arrayHapmap table.
 */
package com.ixvono.management;

import com.ixvono.database.DatabaseUtils;
import com.ixvono.database.WorkflowDAO;
import com.ixvono.database.beans.Discordance;
import com.ixvono.database.beans.Genotype;
import com.ixvono.database.beans.Hapmap;
import com.ixvono.database.beans.Hwe;
import com.ixvono.database.beans.Sample;
import com.ixvono.database.beans.Snp;
import com.ixvono.database.beans.SnpContainer;
import com.ixvono.database.beans.Study;
import com.ixvono.management.beans.ExampleHolder;
import com.ixvono.management.util.CalcUtils;
import com.ixvono.servlet.InitServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.commons.math.stat.inference.TestUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Holds no instance state; every method is static and works on its arguments, the database or the
 * constants below. The unchecked warnings come from the raw lists that Hibernate SQL queries
 * return, which are assigned to typed lists.
 */
@SuppressWarnings("unchecked")
public class SNPManagement
{
	private static final Logger logger = Logger.getLogger(SNPManagement.class);

	/**
	 * Line and field separators for the tab-separated downloads; every value written there is also
	 * wrapped in double quotes.
	 */
	private static final char CARRIAGE = '\n';
	private static final char TAB = '\t';

	/**
	 * Call values that getNames leaves out when it collects detector names; they are compared
	 * ignoring case.
	 */
	private static final String ER = "ER";
	private static final String NTC = "NTC";
	/**
	 * Markers inside call strings: a call containing Both_ carries the heterozygote genotype as
	 * its third underscore-separated part, and cleanCallName and the sorting passes treat any call
	 * containing Undetermined as no call.
	 */
	private static final String BOTH = "Both";
	private static final String UNDETERMINED = "Undetermined";

	/**
	 * Population codes searched for in stored population names. Position k here is read together
	 * with checked[k] in writeExcelSummaryTotal, so the order and the length of 16 must stay in
	 * step with the checked array that callers pass. The blank entry at index 11 is contained in
	 * every name, so selecting it picks the first population in sorted order.
	 */
	private static String[] arrayHapmap = {"ASW","CEU","CHB","CHD","GIH","JPT","LWK","MEX","MKK","TSI","YRI","","AFR","AMR","ASN","EUR"};

	/**
	 * delete the snp together with its discordances, hapmaps, genotypes and hwe
	 *
	 * @param snp
	 */
	public static void deleteSNP(Snp snp)
	{
		// Read before any statement runs, because the HWE row is deleted last, after the SNP row
		// that refers to it through getHwe. A SNP without an Hwe fails here with a
		// NullPointerException, before anything is deleted.
		String idHwe = String.valueOf(snp.getHwe().getId());
		String dbSchemaname = InitServlet.dbSchemaname;
		String queryDelDisc = "DELETE FROM " + dbSchemaname + ".DISCORDANCE WHERE snp_fk = " + snp.getId();
		String queryDelHapmap = "DELETE FROM " + dbSchemaname + ".HAPMAP WHERE snp_fk = " + snp.getId();
		String queryDelGeno = "DELETE FROM " + dbSchemaname + ".GENOTYPE WHERE snp_fk = " + snp.getId();
		String queryDelSNP = "DELETE FROM " + dbSchemaname + ".SNP WHERE id = " + snp.getId();
		String queryDelHWE = "DELETE FROM " + dbSchemaname + ".HWE WHERE id = " + idHwe;

		// All five deletes share one transaction and run children first: discordances, hapmaps and
		// genotypes go before the SNP row, and the SNP row goes before its HWE row. The ids are
		// concatenated into the SQL as numbers; the schema name is taken from InitServlet.
		Session session = WorkflowDAO.beginTransaction();
		session.createSQLQuery(queryDelDisc).executeUpdate();
		session.createSQLQuery(queryDelHapmap).executeUpdate();
		session.createSQLQuery(queryDelGeno).executeUpdate();
		session.createSQLQuery(queryDelSNP).executeUpdate();
		session.createSQLQuery(queryDelHWE).executeUpdate();
		WorkflowDAO.commitTransaction();
	}

	
	/**
	 * Counts, per sample name, the uploaded entries whose sample is not registered in the study,
	 * and returns rows of [name, count] as strings. Example: entries for A, B and A, where neither
	 * belongs to the study, give [A, 2] and [B, 1]. The study id must parse as an int, or
	 * NumberFormatException is thrown.
	 */
	public static LinkedList<String[]> getDeleteOverview(LinkedList<ExampleHolder> data, String studyId)
	{
		LinkedList<String[]> deleteList = new LinkedList<String[]>();
		Study study = DatabaseUtils.get(Study.class, Integer.parseInt(studyId));
		Set<Sample> sampleIds = study.getSamples();
		HashMap<String, Integer> deleteOverview = new HashMap<String, Integer>();

		for (ExampleHolder eh : data)
		{
			String nameToCheck = eh.getSampleName();

			Sample s = new Sample();
			s.setSampleId(nameToCheck);
			// Membership is tested with a fresh Sample that has only its sample id set, so the
			// result depends on how Sample defines equality and hashing.
			if (!sampleIds.contains(s))
			{
				int value = 1;
				if (deleteOverview.containsKey(nameToCheck))
				{
					value = deleteOverview.get(nameToCheck);
					value++;
				}
				deleteOverview.put(nameToCheck, value);
			}
		}

		// HashMap iteration gives the rows in no fixed order, so a caller that needs a sorted
		// overview has to sort the list itself.
		for (String key : deleteOverview.keySet())
		{
			String[] row = new String[2];
			row[0] = key;
			row[1] = String.valueOf(deleteOverview.get(key));

			deleteList.add(row);
		}

		return deleteList;
	}

	/**
	 * Same counting as the overload above, for a study the caller has already loaded.
	 */
	public static LinkedList<String[]> getDeleteOverview(LinkedList<ExampleHolder> data, Study study)
	{
		LinkedList<String[]> deleteList = new LinkedList<String[]>();
		Set<Sample> sampleIds = study.getSamples();
		HashMap<String, Integer> deleteOverview = new HashMap<String, Integer>();

		for (ExampleHolder eh : data)
		{
			String nameToCheck = eh.getSampleName();

			Sample s = new Sample();
			s.setSampleId(nameToCheck);
			if (!sampleIds.contains(s))
			{
				int value = 1;
				if (deleteOverview.containsKey(nameToCheck))
				{
					value = deleteOverview.get(nameToCheck);
					value++;
				}
				deleteOverview.put(nameToCheck, value);
			}
		}

		for (String key : deleteOverview.keySet())
		{
			String[] row = new String[2];
			row[0] = key;
			row[1] = String.valueOf(deleteOverview.get(key));

			deleteList.add(row);
		}

		return deleteList;
	}

	/**
	 * Removes every entry whose sample name matches any of the given names, ignoring case; the
	 * file list is changed in place.
	 */
	public static void deleteSampleIds(LinkedList<ExampleHolder> files, LinkedList<String> sampleToDelete)
	{
		LinkedList<ExampleHolder> toDelete = new LinkedList<ExampleHolder>();

		for (ExampleHolder s : files)
		{
			for (String temp : sampleToDelete)
			{
				if (temp.equalsIgnoreCase(s.getSampleName()))
				{
					toDelete.add(s);
				}
			}
		}
		// Matches are collected first and removed afterwards, because removing from the list while
		// iterating over it would throw ConcurrentModificationException. removeAll then drops each
		// element that equals a collected one.
		files.removeAll(toDelete);
	}

	/**
	 * Rewrites each call in place through the alias map. A call equal to Undetermined, ignoring
	 * case, becomes empty; a call present as a key, say X_A mapped to AA, becomes AA; any other
	 * call is left as it is.
	 */
	public static void replaceGenoTypes(LinkedList<ExampleHolder> files, HashMap<String, String> genoAlias)
	{
		for (ExampleHolder s : files)
		{
			String call = s.getCall();
			String newAlleles = genoAlias.get(call);

			// The Undetermined test wins over an alias for the same key, and a null call fails
			// here with a NullPointerException.
			if (call.equalsIgnoreCase(UNDETERMINED))
				s.setCall("");
			else if (newAlleles != null)
				s.setCall(newAlleles);
		}
	}

	/**
	 * Appends one empty entry, with a blank call, file name and well, for each study sample that
	 * the list does not already contain, so that samples without a measurement later count as
	 * uncalled.
	 */
	public static void mergeList(LinkedList<ExampleHolder> files, String studyId)
	{
		Study study = DatabaseUtils.get(Study.class, Integer.parseInt(studyId));
		LinkedList<ExampleHolder> toAdd = new LinkedList<ExampleHolder>();

		for (Sample s : study.getSamples())
		{
			// List.contains calls the Sample's equals with each ExampleHolder, so whether a sample
			// counts as present depends on that equals method.
			if (!files.contains(s))
			{
				ExampleHolder eh = new ExampleHolder();
				eh.setSampleName(s.getSampleId());
				eh.setCall("");
				eh.setFileName("");
				eh.setWell("");

				toAdd.add(eh);
			}
		}

		// New entries are appended after the loop, so the contains check above only ever sees the
		// entries that were passed in.
		files.addAll(toAdd);
	}

	/**
	 * Same as above, for a study that is already loaded.
	 */
	public static void mergeList(LinkedList<ExampleHolder> files, Study study)
	{
		LinkedList<ExampleHolder> toAdd = new LinkedList<ExampleHolder>();

		for (Sample s : study.getSamples())
		{
			if (!files.contains(s))
			{
				ExampleHolder eh = new ExampleHolder();
				eh.setSampleName(s.getSampleId());
				eh.setCall("");
				eh.setFileName("");
				eh.setWell("");

				toAdd.add(eh);
			}
		}
		files.addAll(toAdd);
	}

	/**
	 * get SNP by String
	 *
	 * @param snpId
	 * @return
	 */
	public static Snp getSnp(String snpId)
	{
		// The first run of digits in the string is taken as the database id, so snp-42 loads id
		// 42; a string without digits makes getInteger throw IllegalStateException.
		return DatabaseUtils.get(Snp.class, Integer.parseInt(getInteger(snpId)));
	}

	/**
	 * Calculates here everything before write it to DB
	 *
	 * @param data
	 * @param studyId
	 * @param name
	 * @param comment
	 * @param user
	 * @param directory
	 * @param genoAlias
	 * @param hapmapLookup
	 * @return
	 */
	public static SnpContainer calculate(LinkedList<ExampleHolder> data, String studyId, String name, String comment, String user,
			String directory, HashMap<String, String> genoAlias, String hapmapLookup)
	{
		// studyId must parse as an int. The study supplies numMultiple, which is stored on the SNP
		// and divided by the sample count below.
		Study study = DatabaseUtils.get(Study.class, Integer.parseInt(studyId));
		//first, get some general information
		Snp snp = new Snp();
		snp.setName(name);
		snp.setHapmapLookup(hapmapLookup);
		snp.setComment(comment);
		snp.setInsertedBy(user);
		snp.setCreatedWhen(new Date());
		snp.setStudy(study);
		snp.setNumMultiple(study.getNumMultiple());
		snp.setSex(0);
		
		// The passes below assume this ordering keeps the entries of one sample together.
		// sortOutDiffExamples pairs a conflicting call with the last called entry it has seen, and
		// that entry belongs to the same sample only when this holds.
		Collections.sort(data);
		
		// Each count runs before its matching removal, because every pass works on what the
		// previous one left. Trace for one sample with calls AA, AA, GG and empty, in that order:
		// one exact repeat is counted and removed, which leaves AA, GG and empty.
		int numEquals = getEqualExamples(data);
		sortOutEqualExamples(data);

		// Continuing the trace: GG repeats a sample that already has a call, so numDiffs is 1. GG
		// then leaves the list, listNonDisc holds GG and AA, and AA itself stays in data.
		int numDiffs = getDiffExamples(data);
		LinkedList<ExampleHolder> listNonDisc = sortOutDiffExamples(data);

		// Continuing: the empty entry repeats a sample already seen with a call, so it is removed
		// and returned in listDisc. In the traced case data now keeps one entry for the sample.
		LinkedList<ExampleHolder> listDisc = sortOutExamples(data);

		logger.debug("sizes listNonDisc " + listNonDisc.size() + " listDisc " + listDisc.size() + " data " + data.size());
		logger.debug("Diff + " + numDiffs + " equals " + numEquals);

		// Removed uncalled repeats are flagged true and the conflicting pairs false;
		// getSummaryDownload lists the true ones under its missing heading and the false ones
		// under discordance.
		HashSet<Discordance> sampleDisc = getDiscordance(listDisc, true);
		sampleDisc.addAll(getDiscordance(listNonDisc, false));

		// Any sample with conflicting calls loses its remaining call. In the trace the surviving
		// AA becomes empty, so the sample counts as uncalled in every rate below.
		resetCalls(data, listNonDisc);

		// The genotype names come from the alias values, with every empty string removed (remove
		// returns true while one is left) and then sorted. Each value needs at least two
		// characters, or the substring calls in extractHomo and getHetero throw. Example: AA, AG,
		// GG and an empty value give homo1 AA, homo2 GG and hetero AG.
		LinkedList<String> lCalle = new LinkedList<String>(genoAlias.values());
		while (lCalle.remove(""))
			;
		Collections.sort(lCalle);
		String homo1 = extractHomo(lCalle);
		lCalle.remove(homo1);
		String homo2 = extractHomo(lCalle);
		lCalle.remove(homo2);
		String hetero = getHetero(lCalle);

		// The counts use cleaned calls and also accept the reversed spelling, so GA counts for
		// hetero AG; empty calls never count.
		int countA = getNum(homo1, data);
		int countB = getNum(homo2, data);
		int countC = getNum(hetero, data);

		snp.setNumHetero(countC);
		snp.setNameHetero(hetero);

		//Percentage
		double numSamples = data.size();
		snp.setNumSamples(data.size());
		// numSamples is the number of entries left after the passes above, so each traced sample
		// counts once. The QC share is the study's numMultiple over that count, so 5 over 50 gives
		// 10.0.
		snp.setProcQcSamples((study.getNumMultiple() / numSamples) * 100);
		// QC coverage counts both agreeing and conflicting repeats: 3 equal and 1 differing over
		// 50 samples give 4 * 100 / 50 = 8.0.
		double procQcTotal = numEquals + numDiffs;
		snp.setProcQc(procQcTotal * 100 / numSamples);
		snp.setNumDisc(numDiffs);
		// The discordance rate is the share of repeats that conflict, 1 * 100 / 4 = 25.0 in that
		// example. With no repeats the division is skipped and 0 is stored.
		if (procQcTotal != 0.0d)
			snp.setProcDiscRate(numDiffs * 100 / procQcTotal);
		else
			snp.setProcDiscRate(0.0d);

		int highestCount = 0;
		int secondCount = 0;

		// The more frequent homozygote is stored first and the other second; on a tie the else
		// branch puts homo2's name first. Example: homo1 AA with 10 and homo2 GG with 30 store GG
		// with 30 first and AA with 10 second.
		if (countA > countB)
		{
			highestCount = countA;
			snp.setNameHomo1(homo1);
			snp.setNumHomo1(countA);
		}
		else
		{
			highestCount = countB;
			snp.setNameHomo1(homo2);
			snp.setNumHomo1(countB);
		}

		int thirdCount = countC;

		if (countA > countB)
		{
			secondCount = countB;
			snp.setNameHomo2(homo2);
			snp.setNumHomo2(countB);
		}
		else
		{
			secondCount = countA;
			snp.setNameHomo2(homo1);
			snp.setNumHomo2(countA);
		}

		/* Call rate: percentage of called samples */
		double procCallRate = (highestCount + thirdCount + secondCount) * 100 / numSamples;
		// The call rate is the share of samples that carry one of the three genotypes: 30 + 15 + 5
		// called out of 50 gives 100.0, and 45 out of 50 gives 90.0. With no samples the double
		// division yields NaN, which is stored as it is.
		snp.setProcCallRate(procCallRate);

		/* MAF - Minor allele frequency */
		Double maf = calcMaf(highestCount, thirdCount, secondCount);

		// calcMaf receives the highest, hetero and second counts in that order, so the minor
		// allele is the one of the second homozygote. Counts 30, 15 and 5 give (15 + 2 * 5) / 100
		// * 100 = 25.0. A NaN from zero called samples is stored as 0.
		if (!maf.isNaN())
			snp.setProcMaf(maf);
		else
			snp.setProcMaf(0.0d);

		//Now the HWE-details are stored into the snp-object.
		snp.setHwe(calcHwe(highestCount, secondCount, thirdCount));

		snp.setDirectory(directory);

		// The container keeps the mutated entry list and the discordance set unsaved; writeSnpToDB
		// persists them once the SNP has an id.
		SnpContainer container = new SnpContainer();
		container.setSnp(snp);
		container.setData(data);
		container.setDisc(sampleDisc);

		return container;
	}
	
	/**
	 * write SNP to DB
	 * 
	 * @param snpContainer
	 * @return
	 */
	public static int writeSnpToDB(SnpContainer snpContainer)
	{
		// The SNP is saved first because its generated id is needed to link every discordance and
		// genotype row written after it.
		int id = DatabaseUtils.add(snpContainer.getSnp());

		setSnpForDiscList(id, snpContainer.getDisc());
		DatabaseUtils.add(snpContainer.getDisc(), true);

		// Add genotypes
		LinkedList<Genotype> genotypes = createGenotypes(id, snpContainer.getData());
		// One genotype row is written for each entry left in data after calculate. Clearing the
		// list afterwards only drops these local references.
		DatabaseUtils.add(genotypes, true);
		genotypes.clear();
		
		return id;
	}

	/**
	 * return a snp by database id
	 * 
	 * @param snpIdAsString
	 * @return
	 */
	public static Snp getSnpById(String snpIdAsString)
	{
		Snp snp = null;
		// Accepts either a bare id or a prefixed form and uses the part after the first
		// underscore, so abc_17, _17 and abc_17_x all load id 17.
		if (snpIdAsString.contains("_"))
			snpIdAsString = snpIdAsString.split("_")[1];
		try
		{
			// Any failure, including a non-numeric id or a lookup error, is logged and null is
			// returned, so callers get null instead of an exception.
			snp = DatabaseUtils.get(Snp.class, Integer.parseInt(snpIdAsString.trim()));
		}
		catch (Exception e)
		{
			logger.error("SNP id wrong " + snpIdAsString);
		}
		return snp;
	}

	/**
	 * export genotypes for a given snp
	 * 
	 * @param snp
	 * @param locale
	 * @return
	 */
	public static byte[] getGenotypeDownload(Snp snp, Locale locale)
	{
		// Builds a tab-separated file with a header of ID and the localised genotype label, then
		// one quoted line of sample and genotype per genotype, in Genotype's natural order.
		ResourceBundle rb = ResourceBundle.getBundle("workflow", locale);
		LinkedList<Genotype> geno2Write = new LinkedList<Genotype>(snp.getGenotypes());
		Collections.sort(geno2Write);

		StringBuffer sbf = new StringBuffer();
		sbf.append("\"ID\"");
		sbf.append(TAB);
		sbf.append("\"" + rb.getString("lbGenotype") + "\"");
		sbf.append(CARRIAGE);

		for (Genotype g : geno2Write)
		{
			sbf.append("\"" + g.getSampleId() + "\"");
			sbf.append(TAB);
			sbf.append("\"" + g.getGenotype() + "\"");
			sbf.append(CARRIAGE);
		}

		// getBytes without a charset encodes with the platform default.
		return sbf.toString().getBytes();
	}

	/**
	 * export hapmap comparison for a given snp
	 * 
	 * @param snp
	 * @param locale
	 * @return
	 */
	public static byte[] getHapmapDownload(Snp snp, Locale locale)
	{
		// Produces a table with one column per genotype in homo1, hetero, homo2 order and the
		// lbPValue label last. The first data row holds the SNP's own counts, and the remaining
		// rows hold its stored populations sorted by name, ignoring case.
		ResourceBundle rb = ResourceBundle.getBundle("workflow", locale);
		Collections.sort(new LinkedList<Genotype>(snp.getGenotypes()));
		StringBuffer sbf = new StringBuffer();

		sbf.append("\"" + rb.getString("lbPopulation") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getNameHomo1() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getNameHetero() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getNameHomo2() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + rb.getString("lbPValue") + "\"");
		sbf.append(CARRIAGE);

		List<Hapmap> hapmaps = new LinkedList<Hapmap>(snp.getHapmaps());
		Collections.sort(hapmaps, new Comparator<Hapmap>()
		{
			@Override
            public int compare(Hapmap h1, Hapmap h2)
			{
				return h1.getPopulation().compareToIgnoreCase(h2.getPopulation());
			}
		});

		DecimalFormat dfRelFreq = new DecimalFormat("#0.000");

		sbf.append("\"OWN DATA\"");
		sbf.append(TAB);
		// Own-data cells show the share of all samples with three decimals, followed by the raw
		// count: 30 homo1 samples out of 50 print 0.600 | 30. The share divides by all samples,
		// whether called or not.
		sbf.append("\"" + dfRelFreq.format((double) snp.getNumHomo1() / snp.getNumSamples()) + " | " + snp.getNumHomo1() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + dfRelFreq.format((double) snp.getNumHetero() / snp.getNumSamples()) + " | " + snp.getNumHetero() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + dfRelFreq.format((double) snp.getNumHomo2() / snp.getNumSamples()) + " | " + snp.getNumHomo2() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + "" + "\"");
		sbf.append(CARRIAGE);

		// Write data
		DecimalFormat df = new DecimalFormat("0.##E0");
		// Population cells print the stored frequency and count as they are, without formatting.
		for (Hapmap hapmap : hapmaps)
		{
			sbf.append("\"" + hapmap.getPopulation() + "\"");
			sbf.append(TAB);
			sbf.append("\"" + hapmap.getHomoFreq1() + " | " + hapmap.getHomo1() + "\"");
			sbf.append(TAB);
			sbf.append("\"" + hapmap.getHeteroFreq() + " | " + hapmap.getHetero() + "\"");
			sbf.append(TAB);
			sbf.append("\"" + hapmap.getHomoFreq2() + " | " + hapmap.getHomo2() + "\"");
			sbf.append(TAB);

			// A stored value of exactly 0 is printed as the fixed text <2.06E-9; any other value
			// uses the 0.##E0 pattern, so 0.000123 prints 1.23E-4.
			if (hapmap.getChi() == 0.0d)
			{
				sbf.append("\"<2.06E-9\"");
				sbf.append(CARRIAGE);
			}
			else
			{
				sbf.append("\"" + df.format(hapmap.getChi()) + "\"");
				sbf.append(CARRIAGE);
			}
		}

		return sbf.toString().getBytes();
	}

	/**
	 * export summary for a given snp
	 * 
	 * @param snp
	 * @param locale
	 * @return
	 */
	public static byte[] getSummaryDownload(Snp snp, Locale locale)
	{
		// Writes a key-value summary in blocks: general details, sample statistics, quality
		// control, the table of observed and expected HWE counts with the test value, then the
		// discordance and missing sample lists. Values print in their default string form, so the
		// creation date uses Date.toString and the rates appear as unrounded doubles.
		ResourceBundle rb = ResourceBundle.getBundle("workflow", locale);
		Collections.sort(new LinkedList<Genotype>(snp.getGenotypes()));
		StringBuffer sbf = new StringBuffer();

		Hwe hwe = snp.getHwe();

		sbf.append("\"" + rb.getString("lbGeneral") + "\"");
		sbf.append(TAB);
		sbf.append("");
		sbf.append(CARRIAGE);

		sbf.append("\"" + rb.getString("lbNameSnp") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getName() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbDateSnp") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getCreatedWhen() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbCreator") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getInsertedBy() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbComment") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getComment() + "\"");
		sbf.append(CARRIAGE);

		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbSampleCount") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getNumSamples() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbQcSampleTotal") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getProcQcSamples() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbCallrate") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getProcCallRate() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbMaf") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getProcMaf() + "\"");
		sbf.append(CARRIAGE);

		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbQualityControl") + "\"");
		sbf.append(TAB);
		sbf.append("");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbDiscordanceRate") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getProcDiscRate() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbDiscordance") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getNumDisc() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbQcSamplesCalled") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + snp.getProcQc() + "\"");
		sbf.append(CARRIAGE);

		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbHwe") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + rb.getString("lbObserved") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + rb.getString("lbExpected") + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + snp.getNameHomo1() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + hwe.getHomoObserved1() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + hwe.getHomoExpected1() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + snp.getNameHetero() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + hwe.getHeteroObserved() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + hwe.getHeteroExpected() + "\"");
		sbf.append(CARRIAGE);
		sbf.append("\"" + snp.getNameHomo2() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + hwe.getHomoObserved2() + "\"");
		sbf.append(TAB);
		sbf.append("\"" + hwe.getHomoExpected2() + "\"");
		sbf.append(CARRIAGE);
		sbf.append(CARRIAGE);

		DecimalFormat df = new DecimalFormat("0.##E0");
		sbf.append("\"" + rb.getString("lbHweTest") + "\"");
		sbf.append(TAB);
		sbf.append("\"" + df.format(hwe.getChiSquare()) + "\"");
		sbf.append(CARRIAGE);

		//Discordance
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbDiscordance") + "\"");
		sbf.append(TAB);
		sbf.append("");
		sbf.append(CARRIAGE);

		// Each discordance adds one line, but the sample id is written only for unflagged entries
		// with a non-empty id; flagged entries leave a line that holds just a tab. The order of
		// the collection decides the order of the lines.
		for (Discordance discordance : snp.getDiscordances())
		{
			if (!discordance.isDiscordant() && discordance.getSampleId() != null && !discordance.getSampleId().isEmpty())
				sbf.append("\"" + discordance.getSampleId() + "\"");
			sbf.append(TAB);
			sbf.append("");
			sbf.append(CARRIAGE);
		}

		//Missing
		sbf.append(CARRIAGE);
		sbf.append("\"" + rb.getString("lbMissing") + "\"");
		sbf.append(TAB);
		sbf.append("");
		sbf.append(CARRIAGE);

		// Same walk over all discordances, this time writing the ids of the flagged entries, which
		// calculate creates from removed uncalled repeats.
		for (Discordance discordance : snp.getDiscordances())
		{
			if (discordance.isDiscordant())
				sbf.append("\"" + discordance.getSampleId() + "\"");
			sbf.append(TAB);
			sbf.append("");
			sbf.append(CARRIAGE);
		}

		sbf.append(CARRIAGE);

		return sbf.toString().getBytes();
	}

	public static void writeExcelSummary(Snp snp, OutputStream output, Locale locale) throws IOException
	{
		// Builds a four-sheet workbook with JExcelAPI: summary figures, genotypes, discordances
		// and the population comparison. IOException and WriteException raised while building are
		// printed and not rethrown. The stream is closed in every case, and only an IOException
		// from that close reaches the caller.
		ResourceBundle rb = ResourceBundle.getBundle("workflow", locale);
		WritableWorkbook workbook;
		WritableCellFormat aceIntCellFormat = new WritableCellFormat(NumberFormats.INTEGER);
		WritableCellFormat aceFloatCellFormat = new WritableCellFormat(NumberFormats.FLOAT);
		WritableCellFormat aceExponential = new WritableCellFormat(NumberFormats.EXPONENTIAL);

		try
		{
			workbook = Workbook.createWorkbook(output);

			//First sheet
			WritableSheet sheet = workbook.createSheet(rb.getString("lbSummary"), 0);

			// Column widths are given in characters: 30 for the labels and 15 for each of the two
			// value columns.
			sheet.setColumnView(0, 30);
			sheet.setColumnView(1, 15);
			sheet.setColumnView(2, 15);

			//General Details
			Label nameLabel = new Label(0, 0, rb.getString("lbGeneral"));
			sheet.addCell(nameLabel);

			nameLabel = new Label(0, 1, rb.getString("lbNameSnp"));
			sheet.addCell(nameLabel);
			nameLabel = new Label(1, 1, snp.getName());
			sheet.addCell(nameLabel);

			nameLabel = new Label(0, 2, rb.getString("lbDateSnp"));
			sheet.addCell(nameLabel);
			DateTime dateTime = new DateTime(1, 2, snp.getCreatedWhen());
			sheet.addCell(dateTime);

			nameLabel = new Label(0, 3, rb.getString("lbCreator"));
			sheet.addCell(nameLabel);
			nameLabel = new Label(1, 3, snp.getInsertedBy());
			sheet.addCell(nameLabel);

			nameLabel = new Label(0, 4, rb.getString("lbComment"));
			sheet.addCell(nameLabel);
			nameLabel = new Label(1, 4, snp.getComment());
			sheet.addCell(nameLabel);

			//Samples Details
			nameLabel = new Label(0, 6, rb.getString("lbSampleCount") + " [n]");
			sheet.addCell(nameLabel);
			jxl.write.Number numberCell = new jxl.write.Number(1, 6, snp.getNumSamples(), aceIntCellFormat);
			sheet.addCell(numberCell);

			nameLabel = new Label(0, 7, rb.getString("lbQcSampleTotal2"));
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 7, snp.getProcQcSamples(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			nameLabel = new Label(0, 8, rb.getString("lbCallrate") + " [%]");
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 8, snp.getProcCallRate(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			nameLabel = new Label(0, 9, rb.getString("lbMaf") + " [%]");
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 9, snp.getProcMaf(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			// The sex row is written only when sex is above zero; calculate stores 0, so SNPs
			// created there leave row 10 empty.
			if (snp.getSex() > 0)
			{
				nameLabel = new Label(0, 10, rb.getString("lbSexSnpDiscordant") + " [n]");
				sheet.addCell(nameLabel);
				numberCell = new jxl.write.Number(1, 10, snp.getSexsnp().size(), aceIntCellFormat);
				sheet.addCell(numberCell);
			}

			//QC
			nameLabel = new Label(0, 11, rb.getString("lbQualityControl"));
			sheet.addCell(nameLabel);

			nameLabel = new Label(0, 12, rb.getString("lbDiscordanceRate") + " [%]");
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 12, snp.getProcDiscRate(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			nameLabel = new Label(0, 13, rb.getString("lbDiscordance") + " [n]");
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 13, snp.getNumDisc(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			nameLabel = new Label(0, 14, rb.getString("lbQcSamplesCalled2") + " [%]");
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 14, snp.getProcQc(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			//HWE
			nameLabel = new Label(0, 16, rb.getString("lbHwe"));
			sheet.addCell(nameLabel);
			nameLabel = new Label(1, 16, rb.getString("lbObserved2") + " [n]");
			sheet.addCell(nameLabel);
			nameLabel = new Label(2, 16, rb.getString("lbExpected2") + " [n]");
			sheet.addCell(nameLabel);

			Hwe hwe = snp.getHwe();

			nameLabel = new Label(0, 17, snp.getNameHomo1());
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 17, hwe.getHomoObserved1(), aceIntCellFormat);
			sheet.addCell(numberCell);
			numberCell = new jxl.write.Number(2, 17, hwe.getHomoExpected1(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			nameLabel = new Label(0, 18, snp.getNameHetero());
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 18, hwe.getHeteroObserved(), aceIntCellFormat);
			sheet.addCell(numberCell);
			numberCell = new jxl.write.Number(2, 18, hwe.getHeteroExpected(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			nameLabel = new Label(0, 19, snp.getNameHomo2());
			sheet.addCell(nameLabel);
			numberCell = new jxl.write.Number(1, 19, hwe.getHomoObserved2(), aceIntCellFormat);
			sheet.addCell(numberCell);
			numberCell = new jxl.write.Number(2, 19, hwe.getHomoExpected2(), aceFloatCellFormat);
			sheet.addCell(numberCell);

			nameLabel = new Label(0, 21, rb.getString("lbHweTest"));
			sheet.addCell(nameLabel);
			DecimalFormat df = new DecimalFormat("0.##E0");
			// The HWE test value goes into column 2, under the expected header, in exponential
			// format. The df created just above is used only on the population sheet.
			numberCell = new jxl.write.Number(2, 21, hwe.getChiSquare(), aceExponential);
			sheet.addCell(numberCell);

			//Second Sheet
			sheet = workbook.createSheet(rb.getString("lbGenotypes"), 1);

			// Genotypes are written in Genotype's natural order, one row per sample, below a
			// header of ID and the SNP name.
			LinkedList<Genotype> geno2Write = new LinkedList<Genotype>(snp.getGenotypes());
			Collections.sort(geno2Write);

			Label labelSampleId = new Label(0, 0, "ID");
			sheet.addCell(labelSampleId);
			Label labelName = new Label(1, 0, snp.getName());
			sheet.addCell(labelName);

			int i = 1;

			for (Genotype g : geno2Write)
			{
				labelSampleId = new Label(0, i, g.getSampleId());
				labelName = new Label(1, i, g.getGenotype());
				sheet.addCell(labelSampleId);
				sheet.addCell(labelName);
				i++;
			}

			//Third sheet

			sheet = workbook.createSheet(rb.getString("lbDiscordance"), 2);

			LinkedList<Discordance> disc2Write = new LinkedList<Discordance>(snp.getDiscordances());
			Collections.sort(disc2Write);

			Label sampleId = new Label(0, 0, "ID");
			sheet.addCell(sampleId);
			Label callId = new Label(1, 0, "Genotype");
			sheet.addCell(callId);
			Label wellId = new Label(2, 0, "Well");
			sheet.addCell(wellId);
			Label filenameId = new Label(3, 0, "Filename");
			sheet.addCell(filenameId);

			i = 1;
			for (Discordance d : disc2Write)
			{

				sampleId = new Label(0, i, d.getSampleId());
				String name = d.getCallName();

				// Discordances built from uncalled entries carry an empty call name after
				// cleanCallName, so the genotype column shows the fixed text for them instead.
				if (name.length() == 0)
				{
					//If is Disc but has no name, then called only once
					name = "Called only once";
				}
				callId = new Label(1, i, name);
				wellId = new Label(2, i, d.getWell());
				filenameId = new Label(3, i, d.getFileName());
				sheet.addCell(sampleId);
				sheet.addCell(callId);
				sheet.addCell(wellId);
				sheet.addCell(filenameId);
				i++;
			}

			//Hapmap
			sheet = workbook.createSheet("HapMap|1000G comparison", 3);
			sheet.addCell(new Label(0, 0, rb.getString("lbPopulation")));
			sheet.addCell(new Label(1, 0, snp.getNameHomo1()));
			sheet.addCell(new Label(2, 0, snp.getNameHetero()));
			sheet.addCell(new Label(3, 0, snp.getNameHomo2()));
			sheet.addCell(new Label(4, 0, rb.getString("lbPValue")));

			// Rows follow getHapmapDownload: the SNP's own counts in row 1, then the populations
			// sorted by name, ignoring case, from row 2.
			List<Hapmap> hapmaps = new LinkedList<Hapmap>(snp.getHapmaps());
			Collections.sort(hapmaps, new Comparator<Hapmap>()
			{
				@Override
                public int compare(Hapmap h1, Hapmap h2)
				{
					return h1.getPopulation().compareToIgnoreCase(h2.getPopulation());
				}

			});

			DecimalFormat dfRelFreq = new DecimalFormat("#0.000");

			sheet.addCell(new Label(0, 1, "OWN DATA"));
			sheet.addCell(new Label(1, 1, dfRelFreq.format((double) snp.getNumHomo1() / snp.getNumSamples()) + " | " + String.valueOf(snp.getNumHomo1())));
			sheet.addCell(new Label(2, 1, dfRelFreq.format((double) snp.getNumHetero() / snp.getNumSamples()) + " | " + String.valueOf(snp.getNumHetero())));
			sheet.addCell(new Label(3, 1, dfRelFreq.format((double) snp.getNumHomo2() / snp.getNumSamples()) + " | " + String.valueOf(snp.getNumHomo2())));
			sheet.addCell(new Label(4, 1, ""));

			//Write data
			int k = 2;
			for (Hapmap hapmap : hapmaps)
			{
				sheet.addCell(new Label(0, k, hapmap.getPopulation()));
				sheet.addCell(new Label(1, k, String.valueOf(hapmap.getHomoFreq1()) + " | " + String.valueOf(hapmap.getHomo1())));
				sheet.addCell(new Label(2, k, String.valueOf(hapmap.getHeteroFreq()) + " | " + String.valueOf(hapmap.getHetero())));
				sheet.addCell(new Label(3, k, String.valueOf(hapmap.getHomoFreq2()) + " | " + String.valueOf(hapmap.getHomo2())));
				// The test value is written as a text cell, not a number: exactly 0 becomes
				// <2.06E-9, and any other value takes the 0.##E0 form.
				sheet.addCell(new Label(4, k, hapmap.getChi() == 0 ? "<2.06E-9" : df.format(hapmap.getChi())));
				k++;
			}

			workbook.write();
			workbook.close();
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
		}
		catch (WriteException we)
		{
			we.printStackTrace();
		}
		finally
		{
			// The caller's stream is closed here even after a failure, so nothing more can be
			// written to it afterwards.
			if (output != null)
			{
				output.close();
			}
		}
	}

	/**
	 * Builds one sheet with a column per SNP, in the order of snpIds, and fills column 0 with
	 * sample ids from the first SNP only. Each column follows its own sorted genotype list, so
	 * rows line up across SNPs only when every SNP has the same samples.
	 */
	public static void writeExcelGenotypesOverview(Vector<String> snpIds, OutputStream output, Locale locale) throws IOException
	{
		ResourceBundle rb = ResourceBundle.getBundle("workflow", locale);
		WritableWorkbook workbook;

		try
		{
			workbook = Workbook.createWorkbook(output);
			WritableSheet sheet = workbook.createSheet(rb.getString("lbGenotypes"), 1);
			sheet.addCell(new Label(0, 0, "ID"));

			for (int i = 0; i < snpIds.size(); i++)
			{
				Snp snp = getSnpById(snpIds.get(i));
				LinkedList<Genotype> geno2Write = new LinkedList<Genotype>(snp.getGenotypes());
				Collections.sort(geno2Write);

				sheet.addCell(new Label(1 + i, 0, snp.getName()));

				int j = 1;

				for (Genotype g : geno2Write)
				{
					// Sample ids are written once, while the first SNP's column is being filled.
					if (i == 0)
					{
						sheet.addCell(new Label(0, j, g.getSampleId()));
					}
					sheet.addCell(new Label(1 + i, j, g.getGenotype()));
					j++;
				}
			}

			workbook.write();
			workbook.close();
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
		}
		catch (WriteException we)
		{
			we.printStackTrace();
		}
		finally
		{
			if (output != null)
			{
				output.close();
			}
		}
	}

	/**
	 * Builds one summary sheet with a column per SNP: labelled rows 0 to 22, a population heading
	 * in row 23, and from row 24 one four-row block per checked population. checked is read at
	 * every index of arrayHapmap, so it needs at least 16 entries. Call rates below 95 and
	 * non-zero discordance or sex-discordance counts are coloured yellow; test values below 0.05
	 * are coloured gold, and those below 0.000001 orange.
	 */
	public static void writeExcelSummaryTotal(Vector<String> snpIds, OutputStream output, Locale locale, boolean[] checked) throws IOException
	{
		ResourceBundle rb = ResourceBundle.getBundle("workflow", locale);
		WritableWorkbook workbook;
		WritableCellFormat aceExponential = new WritableCellFormat(NumberFormats.EXPONENTIAL);
		WritableCellFormat aceIntCellFormat = new WritableCellFormat(NumberFormats.INTEGER);
		WritableCellFormat aceFloatCellFormat = new WritableCellFormat(NumberFormats.FLOAT);
		WritableCellFormat cellFormatDate = new WritableCellFormat(new DateFormat("dd.MM.yyyy"));

		try
		{
			workbook = Workbook.createWorkbook(output);

			//First sheet
			WritableSheet sheet = workbook.createSheet(rb.getString("lbSummary"), 0);

			sheet.setColumnView(0, 30);

			//Cell formats
			WritableCellFormat colouredCellFloat = new WritableCellFormat(NumberFormats.FLOAT);
			colouredCellFloat.setBackground(Colour.YELLOW);
			WritableCellFormat colouredCellInt = new WritableCellFormat(NumberFormats.INTEGER);
			colouredCellInt.setBackground(Colour.YELLOW);
			WritableCellFormat cellFormatCenter = new WritableCellFormat();
			cellFormatCenter.setAlignment(Alignment.CENTRE);
			WritableCellFormat colouredCellExpGold = new WritableCellFormat(NumberFormats.EXPONENTIAL);
			colouredCellExpGold.setBackground(Colour.GOLD);
			WritableCellFormat colouredCellExpOrange = new WritableCellFormat(NumberFormats.EXPONENTIAL);
			colouredCellExpOrange.setBackground(Colour.ORANGE);

			//General Details
			sheet.addCell(new Label(0, 0, rb.getString("lbNameSnp")));
			sheet.addCell(new Label(0, 1, rb.getString("lbStudy")));

			sheet.addCell(new Label(0, 2, rb.getString("lbDateSnp")));
			sheet.addCell(new Label(0, 3, rb.getString("lbCreator")));
			sheet.addCell(new Label(0, 4, rb.getString("lbComment")));

			//Samples Details
			sheet.addCell(new Label(0, 5, rb.getString("lbSampleCount") + " [n]"));
			sheet.addCell(new Label(0, 6, rb.getString("lbQcSampleTotal2")));
			sheet.addCell(new Label(0, 7, rb.getString("lbCallrate") + " [%]"));
			sheet.addCell(new Label(0, 8, rb.getString("lbMaf") + " [%]"));
			sheet.addCell(new Label(0, 9, rb.getString("lbSexSnpDiscordant") + " [n]"));

			//QC
			sheet.addCell(new Label(0, 10, rb.getString("lbDiscordanceRate") + " [%]"));
			sheet.addCell(new Label(0, 11, rb.getString("lbDiscordance") + " [n]"));
			sheet.addCell(new Label(0, 12, rb.getString("lbQcSamplesCalled2") + " [%]"));

			//HWE
			sheet.addCell(new Label(0, 13, rb.getString("lbHweTest")));

			sheet.addCell(new Label(0, 14, "Genotype_AA"));
			sheet.addCell(new Label(0, 15, "Genotype_Aa"));
			sheet.addCell(new Label(0, 16, "Genotype_aa"));
			sheet.addCell(new Label(0, 17, "Genotype_AA (observed)"));
			sheet.addCell(new Label(0, 18, "Genotype_Aa (observed)"));
			sheet.addCell(new Label(0, 19, "Genotype_aa (observed)"));
			sheet.addCell(new Label(0, 20, "Genotype_AA (expected)"));
			sheet.addCell(new Label(0, 21, "Genotype_Aa (expected)"));
			sheet.addCell(new Label(0, 22, "Genotype_aa (expected)"));

			//HapMap
			sheet.addCell(new Label(0, 23, rb.getString("lbHapMap")));

			// Alignment is set on the shared formats before any cell uses them, so every cell that
			// takes one of these formats is centred.
			cellFormatCenter.setAlignment(Alignment.CENTRE);
			colouredCellExpGold.setAlignment(Alignment.CENTRE);
			colouredCellFloat.setAlignment(Alignment.CENTRE);
			colouredCellInt.setAlignment(Alignment.CENTRE);
			colouredCellExpOrange.setAlignment(Alignment.CENTRE);
			cellFormatDate.setAlignment(Alignment.CENTRE);
			aceIntCellFormat.setAlignment(Alignment.CENTRE);
			aceFloatCellFormat.setAlignment(Alignment.CENTRE);
			aceExponential.setAlignment(Alignment.CENTRE);

			for (int i = 0; i < snpIds.size(); i++)
			{
				Snp snp = getSnpById(snpIds.get(i));

				// Each SNP's column header joins its name and directory with an underscore.
				sheet.addCell(new Label(1 + i, 0, snp.getName() + "_" + snp.getDirectory(), cellFormatCenter));
				sheet.addCell(new Label(1 + i, 1, snp.getStudy().getName(), cellFormatCenter));
				DateTime dateTime = new DateTime(1 + i, 2, snp.getCreatedWhen(), cellFormatDate);
				sheet.addCell(dateTime);
				sheet.addCell(new Label(1 + i, 3, snp.getInsertedBy(), cellFormatCenter));
				sheet.addCell(new Label(1 + i, 4, snp.getComment()));
				//Samples
				jxl.write.Number numberCell = new jxl.write.Number(1 + i, 5, snp.getNumSamples(), aceIntCellFormat);
				sheet.addCell(numberCell);
				numberCell = new jxl.write.Number(1 + i, 6, snp.getProcQcSamples(), aceFloatCellFormat);
				sheet.addCell(numberCell);
				numberCell = new jxl.write.Number(1 + i, 7, snp.getProcCallRate(), aceFloatCellFormat);
				// A call rate under 95 switches the cell to the yellow float format before it is
				// added.
				if (snp.getProcCallRate() < 95)
					numberCell.setCellFormat(colouredCellFloat);
				sheet.addCell(numberCell);
				numberCell = new jxl.write.Number(1 + i, 8, snp.getProcMaf(), aceFloatCellFormat);
				sheet.addCell(numberCell);
				// Row 9 gets the sex-discordant count only when sex is above zero, coloured when
				// that count is non-zero; otherwise an empty centred label fills the cell.
				if (snp.getSex() > 0)
				{
					numberCell = new jxl.write.Number(1 + i, 9, snp.getSexsnp().size(), aceIntCellFormat);
					if (snp.getSexsnp().size() > 0)
					{
						numberCell.setCellFormat(colouredCellInt);
					}
					sheet.addCell(numberCell);
				}
				else
				{
					sheet.addCell(new Label(1 + i, 9, "", cellFormatCenter));
				}

				//QC
				numberCell = new jxl.write.Number(1 + i, 10, snp.getProcDiscRate(), aceFloatCellFormat);
				sheet.addCell(numberCell);
				numberCell = new jxl.write.Number(1 + i, 11, snp.getNumDisc(), aceFloatCellFormat);
				// Any discordance at all switches the count to the yellow integer format, so a
				// non-zero count shows as an integer, while zero keeps the float format.
				if (snp.getNumDisc() > 0)
				{
					numberCell.setCellFormat(colouredCellInt);
				}
				sheet.addCell(numberCell);

				numberCell = new jxl.write.Number(1 + i, 12, snp.getProcQc(), aceFloatCellFormat);
				sheet.addCell(numberCell);

				//HWE
				Hwe hwe = snp.getHwe();
				jxl.write.Number numberCellCold = new jxl.write.Number(1 + i, 13, hwe.getChiSquare(), aceExponential);
				// The thresholds nest: a value below 0.05 is coloured gold unless it is also below
				// 0.000001, which makes it orange. Example: 0.01 is gold, 1.0E-8 is orange, and
				// 0.05 itself stays uncoloured.
				if (hwe.getChiSquare() < 0.05)
				{
					if (hwe.getChiSquare() < 0.000001)
					{
						numberCellCold.setCellFormat(colouredCellExpOrange);
					}
					else
					{
						numberCellCold.setCellFormat(colouredCellExpGold);
					}
				}
				sheet.addCell(numberCellCold);

				sheet.addCell(new Label(1 + i, 14, snp.getNameHomo1(), cellFormatCenter));
				sheet.addCell(new Label(1 + i, 15, snp.getNameHetero(), cellFormatCenter));
				sheet.addCell(new Label(1 + i, 16, snp.getNameHomo2(), cellFormatCenter));

				numberCell = new jxl.write.Number(1 + i, 17, hwe.getHomoObserved1(), aceIntCellFormat);
				sheet.addCell(numberCell);
				numberCell = new jxl.write.Number(1 + i, 18, hwe.getHeteroObserved(), aceIntCellFormat);
				sheet.addCell(numberCell);
				numberCell = new jxl.write.Number(1 + i, 19, hwe.getHomoObserved2(), aceIntCellFormat);
				sheet.addCell(numberCell);

				numberCell = new jxl.write.Number(1 + i, 20, hwe.getHomoExpected1(), aceFloatCellFormat);
				sheet.addCell(numberCell);
				numberCell = new jxl.write.Number(1 + i, 21, hwe.getHeteroExpected(), aceFloatCellFormat);
				sheet.addCell(numberCell);
				numberCell = new jxl.write.Number(1 + i, 22, hwe.getHomoExpected2(), aceFloatCellFormat);
				sheet.addCell(numberCell);

				// Each SNP column is sized to its content; column 0 keeps the width of 30 set
				// above.
				CellView cell = new CellView();
				cell.setAutosize(true);
				sheet.setColumnView(i + 1, cell);

				List<Hapmap> hapmaps = new LinkedList<Hapmap>(snp.getHapmaps());
				Collections.sort(hapmaps, new Comparator<Hapmap>()
				{
					@Override
                    public int compare(Hapmap h1, Hapmap h2)
					{
						return h1.getPopulation().compareToIgnoreCase(h2.getPopulation());
					}

				});

				int indexHapmap = 0;
				// Blocks are placed by counting checked populations, not matches. A checked
				// population that a SNP lacks therefore leaves its block empty in that column, and
				// the later blocks stay aligned across SNPs. Example: with indices 1 and 4
				// checked, the second block starts at row 24 + 4 = 28.
				for (int k = 0; k < arrayHapmap.length; k++)
				{
					if (checked[k])
					{
						String name = arrayHapmap[k];
						for (Hapmap h : hapmaps)
						{
							// Matching is by substring of the population name; the first match in
							// sorted order wins, and break ends the search.
							if (h.getPopulation().contains(name))
							{
								// Row labels come from the first SNP only, so if it has no
								// population for a checked code, that block has no labels.
								if (i == 0)
								{
									Label labelName = new Label(0, 24 + (indexHapmap * 4), h.getPopulation() + " (" + rb.getString("lbPValue1") + ")");
									sheet.addCell(new Label(0, 24 + (indexHapmap * 4) + 1, "AA"));
									sheet.addCell(new Label(0, 24 + (indexHapmap * 4) + 2, "Aa"));
									sheet.addCell(new Label(0, 24 + (indexHapmap * 4) + 3, "aa"));
									sheet.addCell(labelName);
								}

								//Fill values
								jxl.write.Number currentCell;
								// Test values of -1 or below are shown as the text undefined.
								// Other values are written as numbers and coloured by the same
								// thresholds as the HWE row.
								if (h.getChi() > -1)
								{
									currentCell = new jxl.write.Number(1 + i, 24 + (indexHapmap * 4), h.getChi(), aceFloatCellFormat);
									if (h.getChi() < 0.05 && h.getChi() > -1)
									{
										if (h.getChi() < 0.000001)
										{
											currentCell.setCellFormat(colouredCellExpOrange);
										}
										else
										{
											currentCell.setCellFormat(colouredCellExpGold);
										}
									}
									sheet.addCell(currentCell);
								}
								else
								{
									sheet.addCell(new Label(1 + i, 24 + (indexHapmap * 4), "undefined", cellFormatCenter));
								}

								// The three rows below the value hold the frequency and count for
								// each genotype, printed as stored.
								sheet.addCell(new Label(1 + i, 24 + (indexHapmap * 4) + 1, String.valueOf(h.getHomoFreq1()) + " | "
										+ String.valueOf(h.getHomo1()), cellFormatCenter));
								sheet.addCell(new Label(1 + i, 24 + (indexHapmap * 4) + 2, String.valueOf(h.getHeteroFreq()) + " | "
										+ String.valueOf(h.getHetero()), cellFormatCenter));
								sheet.addCell(new Label(1 + i, 24 + (indexHapmap * 4) + 3, String.valueOf(h.getHomoFreq2()) + " | "
										+ String.valueOf(h.getHomo2()), cellFormatCenter));

								break;
							}
						}
						indexHapmap++;
					}
				}
			}

			workbook.write();
			workbook.close();
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
		}
		catch (WriteException we)
		{
			we.printStackTrace();
		}
		finally
		{
			if (output != null)
			{
				output.close();
			}
		}
	}

	/**
	 * write all selected files zipped into the given output stream
	 * 
	 * @param locale
	 */
	public static void getAllZipDownload(OutputStream output, Snp snp, boolean excel, boolean geno, boolean summary, boolean hapmap,
			Locale locale) throws IOException
	{
		// Adds up to four entries, one per flag, in the order summary, Excel, genotypes and
		// population table, named after the SNP as name_QC.tsv, name.xls, name.tsv and
		// name_HapMap.tsv.
		ZipOutputStream zipped = new ZipOutputStream(output);
		try
		{
			if (summary)
			{
				byte[] summaryData = getSummaryDownload(snp, locale);

				ZipEntry summaryEntry = new ZipEntry(snp.getName() + "_QC.tsv");
				zipped.putNextEntry(summaryEntry);
				zipped.write(summaryData);
				zipped.closeEntry();
			}

			if (excel)
			{
				// The workbook goes to a byte buffer first, because writeExcelSummary closes
				// whatever stream it is given, and closing the ZIP stream there would end the
				// archive. Closing a ByteArrayOutputStream has no effect, so its bytes can still
				// be copied into the entry.
				ByteArrayOutputStream excelOutput = new ByteArrayOutputStream();
				writeExcelSummary(snp, excelOutput, locale);
				ZipEntry excelEntry = new ZipEntry(snp.getName() + ".xls");
				zipped.putNextEntry(excelEntry);
				zipped.write(excelOutput.toByteArray());
				zipped.closeEntry();
			}

			if (geno)
			{
				byte[] genoData = getGenotypeDownload(snp, locale);
				ZipEntry genoEntry = new ZipEntry(snp.getName() + ".tsv");
				zipped.putNextEntry(genoEntry);
				zipped.write(genoData);
				zipped.closeEntry();
			}

			if (hapmap)
			{
				byte[] hapmapData = getHapmapDownload(snp, locale);
				ZipEntry hapmapEntry = new ZipEntry(snp.getName() + "_HapMap.tsv");
				zipped.putNextEntry(hapmapEntry);
				zipped.write(hapmapData);
				zipped.closeEntry();
			}

		}
		finally
		{
			try
			{
				// Closing the ZIP stream writes the archive's central directory and also closes
				// the caller's output; a failure there is printed rather than thrown.
				zipped.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * create a genotypes-list object out of the given example holder
	 * 
	 * @param id
	 * @param file
	 * @return Genotypes-list
	 */
	private static LinkedList<Genotype> createGenotypes(int id, LinkedList<ExampleHolder> file)
	{
		// Builds one unsaved genotype per entry from the cleaned call, so Both_X_AG is stored as
		// AG and an undetermined call as an empty string.
		LinkedList<Genotype> returnGenotype = new LinkedList<Genotype>();

		// One Snp object that holds only the new id is shared by every genotype as its reference.
		Snp snp = new Snp();
		snp.setId(id);

		for (ExampleHolder eh : file)
		{
			Genotype genotype = new Genotype();
			genotype.setSampleId(eh.getSampleName());
			genotype.setGenotype(cleanCallName(eh.getCall()));
			genotype.setSnp(snp);
			returnGenotype.add(genotype);
		}
		return returnGenotype;
	}

	/**
	 * get the homozygote allele out of the list of calls
	 * 
	 * @param lCalle
	 * @return
	 */
	private static String extractHomo(LinkedList<String> lCalle)
	{
		// Returns the first value whose first two characters are equal, for example GG in [AG,
		// GG], or an empty string when none is. Values shorter than two characters throw
		// StringIndexOutOfBoundsException.
		for (String t : lCalle)
		{
			if ((t.substring(0, 1).equals(t.substring(1, 2))))
				return t;
		}
		return "";
	}

	/**
	 * get the heterozygote allele out of the list of calls
	 * 
	 * @param lCalle
	 * @return
	 */

	private static String getHetero(LinkedList<String> lCalle)
	{
		// Counterpart of extractHomo: returns the first value whose first two characters differ,
		// or an empty string.
		for (String t : lCalle)
		{
			if (!(t.substring(0, 1).equals(t.substring(1, 2))))
				return t;
		}
		return "";
	}

	/**
	 * set the snpId to all discordance objects
	 * 
	 * @param id
	 * @param sampleDisc
	 */
	private static void setSnpForDiscList(int id, HashSet<Discordance> sampleDisc)
	{
		// Points every discordance at the same Snp object, which carries only the saved id, before
		// they are written.
		Snp snp = new Snp();
		snp.setId(id);

		for (Discordance d : sampleDisc)
		{
			d.setSnp(snp);
		}
	}

	/**
	 * get the discordance / missing entries for a list of examples
	 * 
	 * @param disc
	 * @param isDiscordance
	 *            Discordance or Missing
	 * @return A list of discordances/missings
	 */
	private static HashSet<Discordance> getDiscordance(LinkedList<ExampleHolder> disc, boolean isDiscordance)
	{
		// Turns each entry into a discordance with its cleaned call, well, file name and sample,
		// plus the given flag. Equal discordances collapse in the set according to how Discordance
		// defines equality.
		HashSet<Discordance> returnDiscordance = new HashSet<Discordance>();

		for (ExampleHolder eh : disc)
		{
			Discordance discordance = new Discordance();

			discordance.setCallName(cleanCallName(eh.getCall()));

			discordance.setDiscordant(isDiscordance);
			discordance.setFileName(eh.getFileName());
			discordance.setSampleId(eh.getSampleName());
			discordance.setWell(eh.getWell());

			returnDiscordance.add(discordance);
		}
		return returnDiscordance;

	}

	/**
	 * clean the call name
	 * 
	 * @param call
	 * @return
	 */
	private static String cleanCallName(String call)
	{
		// Reduces a call to a genotype. Anything containing Both_ yields its third
		// underscore-separated part, so Both_X_AG gives AG; anything containing Undetermined gives
		// an empty string; all other calls pass through. A Both_ call with fewer than three parts
		// throws ArrayIndexOutOfBoundsException.
		if (call.contains(BOTH + "_"))
		{
			String[] nameArray = call.split("_");
			return nameArray[2];
		}
		else if (call.contains(UNDETERMINED))
		{
			return "";
		}
		else
		{
			return call;
		}
	}

	/**
	 * return the number of calls with the given name for the given list of data
	 * 
	 * @param toTest
	 * @param data
	 * @return number of calls
	 */
	private static int getNum(String toTest, LinkedList<ExampleHolder> data)
	{
		// Counts the entries whose cleaned call names the given genotype in either allele order.
		// With toTest empty the result is 0, because empty calls are skipped.
		int count = 0;
		for (ExampleHolder eh : data)
		{
			String currentName = cleanCallName(eh.getCall());
			String currentNameRev = new StringBuffer(currentName).reverse().toString();

			if (currentName.equalsIgnoreCase(toTest) || currentNameRev.equals(toTest))
				if (!currentName.equals(""))
					count++;
		}

		return count;
	}

	/**
	 * return the number of identical entries (same sample and same call)
	 * 
	 * @param dataNongeno
	 * @return
	 */
	private static int getEqualExamples(LinkedList<ExampleHolder> dataNongeno)
	{
		// Counts the entries whose sample and call were both seen before, so three identical
		// entries count 2; the first of each group is never counted.
		int count = 0;
		HashSet<String> previous = new HashSet<String>();
		HashSet<String> samples = new HashSet<String>();

		for (ExampleHolder curr : dataNongeno)
		{
			String currentSample = curr.getSampleName();
			String currentCall = curr.getCall();

			// The key joins sample and call, so the same call on two different samples is not a
			// repeat.
			String currentTemp = currentSample + currentCall;

			if (previous.contains(currentTemp))
			{
				count++;
				samples.add(currentSample);
			}
			else
			{
				previous.add(currentTemp);
			}
		}
		return count;
	}

	/**
	 * remove all equal entries (same sample and same call) from the list passed
	 * 
	 * @param dataList
	 */
	private static void sortOutEqualExamples(LinkedList<ExampleHolder> dataList)
	{
		// Removes the same entries that getEqualExamples counted and keeps the first of each
		// identical group; both methods must build the key the same way so that the count and the
		// removal agree.
		LinkedList<ExampleHolder> toDelete = new LinkedList<ExampleHolder>();
		HashSet<String> previous = new HashSet<String>();

		for (ExampleHolder curr : dataList)
		{
			String currentSample = curr.getSampleName();
			String currentCall = curr.getCall();

			String currentTemp = currentSample + currentCall;

			if (previous.contains(currentTemp))
				toDelete.add(curr);
			else
				previous.add(currentTemp);
		}
		dataList.removeAll(toDelete);
	}

	/**
	 * remove the missing duplicates of a sample from the list
	 * 
	 * @param dataList
	 * @return the removed entries
	 */
	private static LinkedList<ExampleHolder> sortOutExamples(LinkedList<ExampleHolder> dataList)
	{
		// For samples already seen, drops uncalled repeats, and also drops an uncalled first entry
		// once a called entry for the same sample follows. Example: empty then AA drops the empty
		// one, AA then empty drops the empty one too, and empty then empty drops the second. The
		// dropped entries are returned.
		HashSet<String> previous = new HashSet<String>();
		LinkedList<ExampleHolder> toDelete = new LinkedList<ExampleHolder>();
		LinkedList<ExampleHolder> listDisc = new LinkedList<ExampleHolder>();

		for (ExampleHolder curr : dataList)
		{
			String currentSample = curr.getSampleName();
			String currentCall = curr.getCall();

			if (previous.contains(currentSample))
			{
				ExampleHolder previousExampleHolder = getBySampleName(listDisc, currentSample);
				if (currentCall == null || currentCall.isEmpty() || currentCall.contains(UNDETERMINED))
				{
					toDelete.add(curr);
				}
				else
				{
					if (previousExampleHolder != null)
					{
						toDelete.add(previousExampleHolder);
					}
				}
			}
			else
			{
				// Only an uncalled first entry is remembered in listDisc, since only that entry is
				// dropped when a later call for the sample arrives.
				if (currentCall == null || currentCall.isEmpty() || currentCall.contains(UNDETERMINED))
				{
					listDisc.add(curr);
				}
				previous.add(currentSample);
			}
		}

		dataList.removeAll(toDelete);
		return toDelete;
	}

	/**
	 * get a example-holder-object by given sample id
	 * 
	 * @param searchList
	 * @param sampleName
	 * @return example-holder-object
	 */
	private static ExampleHolder getBySampleName(LinkedList<ExampleHolder> searchList, String sampleName)
	{
		// Exact, case-sensitive match on the sample name; returns the first hit, or null when
		// there is none.
		ExampleHolder returnValue = null;

		for (ExampleHolder eh : searchList)
		{
			if (eh.getSampleName().equals(sampleName))
			{
				returnValue = eh;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * return the number of calls with differences for the given examples
	 * 
	 * @param dataNongeno
	 * @return number of calls
	 */

	private static int getDiffExamples(LinkedList<ExampleHolder> dataNongeno)
	{
		// Counts called entries whose sample already had a called entry; uncalled entries are
		// ignored and never mark a sample as seen. Example: AA, AG and GG for one sample count 2,
		// while empty then AA counts 0.
		int count = 0;
		HashSet<String> previous = new HashSet<String>();

		for (ExampleHolder curr : dataNongeno)
		{
			String currentSample = curr.getSampleName();
			String currentCall = curr.getCall();

			if (currentCall != null && !currentCall.isEmpty() && !currentCall.contains(UNDETERMINED) && previous.contains(currentSample))
			{
				previous.add(currentSample);
				count++;
			}
			else if (currentCall != null && !currentCall.isEmpty() && !currentCall.contains(UNDETERMINED))
			{
				previous.add(currentSample);
			}
		}
		return count;
	}

	/**
	 * remove all examples with differences for a given list of examples
	 * 
	 * @param dataList
	 * @return the differing entries together with their previous entries
	 */
	private static LinkedList<ExampleHolder> sortOutDiffExamples(LinkedList<ExampleHolder> dataList)
	{
		// Removes every called entry that repeats a called sample and returns each one together
		// with the last called entry recorded before it. For AA, AG and GG of one sample, AG and
		// GG leave the list and the result is AG, AA, GG, AA: prev is updated only by first calls,
		// so it stays AA.
		HashSet<String> previous = new HashSet<String>();

		LinkedList<ExampleHolder> listNonDisc = new LinkedList<ExampleHolder>();
		LinkedList<ExampleHolder> toDelete = new LinkedList<ExampleHolder>();
		ExampleHolder prev = null;

		for (ExampleHolder curr : dataList)
		{
			String currentSample = curr.getSampleName();
			String currentCall = curr.getCall();

			if (currentCall != null && !currentCall.isEmpty() && !currentCall.contains(UNDETERMINED) && previous.contains(currentSample))
			{
				previous.add(currentSample);
				listNonDisc.add(curr);
				// prev is non-null here, because a sample can only be in previous after the else
				// branch has set prev.
				listNonDisc.add(prev);

				toDelete.add(curr);
			}
			else if (currentCall != null && !currentCall.isEmpty() && !currentCall.contains(UNDETERMINED))
			{
				previous.add(currentSample);
				prev = curr;
			}
		}

		dataList.removeAll(toDelete);

		return listNonDisc;
	}

	private static void resetCalls(LinkedList<ExampleHolder> dataList, LinkedList<ExampleHolder> listNonDisc)
	{
		// Blanks the call of every remaining entry whose sample, ignoring case, appears among the
		// conflicting entries, so a sample with disagreeing repeats counts as uncalled.
		for (ExampleHolder curr : dataList)
		{
			String currentSample = curr.getSampleName();

			for (ExampleHolder curr2 : listNonDisc)
			{
				if (currentSample.equalsIgnoreCase(curr2.getSampleName()))
				{
					curr.setCall("");
					break;
				}
			}
		}
	}

	/**
	 * try to extract the snp name by using the call names. The name is the part
	 * of a call name before the last underscore
	 * 
	 * @param data
	 * @return
	 */
	public static String getSnpName(LinkedList<ExampleHolder> data)
	{
		// Derives the name from the set of plain call names and falls back to undetermined calls
		// when no plain call exists. X_C gives X, A_B_C gives A_B, and Undetermined_X_C gives X.
		HashSet<String> names = getNames(data);

		/*
		 * If it is a low quality SNP (all are undetermined), then use the undetermined call names
		 */
		if (names.size() == 0)
		{
			names = getNamesUndet(data);
		}

		String name = "";
		// Later matches overwrite earlier ones and the set has no fixed order, so names with
		// different prefixes give any one of those prefixes; the empty entry that getNames adds is
		// skipped.
		for (String s : names)
		{
			if (!s.isEmpty() && s.contains("_") && !s.contains("Undet"))
			{
				name = s.substring(0, s.lastIndexOf("_"));
			}

			if (!s.isEmpty() && s.contains(UNDETERMINED + "_"))
			{
				name = s.split("_")[1];
			}
		}

		return name;
	}

	/**
	 * return a list of the detectors and number of occurence for the given examples
	 * 
	 * @param dataList
	 * @return
	 */
	public static LinkedList<String[]> getDetectors(LinkedList<ExampleHolder> dataList, Locale locale)
	{
		// Returns five rows of [label, genotype, count]: the two detector names, the Both row with
		// the combined genotype, the undetermined row and the empty-wells row. Example: detectors
		// X_A and X_G give the genotypes AA and GG and a Both genotype of AG.
		ResourceBundle rb = ResourceBundle.getBundle("workflow", locale);
		LinkedList<String[]> returnValue = new LinkedList<String[]>();

		int undetCount = 0;
		int bothCount = 0;
		int detCount1 = 0;
		int detCount2 = 0;
		int emptyCount = 0;
		String detName1 = "";
		String detName2 = "";

		// The list is locked while it is read; getNames locks it again, which Java allows because
		// monitors are reentrant.
		synchronized (dataList)
		{
			Set<String> box = getNames(dataList);
			Object[] list = box.toArray();

			// The first two names of an unordered set become the detectors, so which one comes
			// first is not fixed. With a single plain name, getNames has added an empty string,
			// which leaves one detector name empty for the Both_ call to fill.
			if (list.length > 1)
			{
				detName1 = (String) list[0];
				detName2 = (String) list[1];
			}

			boolean indicator = false;
			for (ExampleHolder curr : dataList)
			{
				String currentCall = curr.getCall();
				if (currentCall.contains(UNDETERMINED))
					undetCount++;
				else if (currentCall.equals(BOTH))
					bothCount++;
				else if (currentCall.contains(BOTH + "_"))
				{
					bothCount++;

					if (!indicator)
					{
						// derive missing detector names from the first "Both_" call
						String nameFromBoth = currentCall.split("_")[2];
						// Only the first Both_ call is used. Its third part holds the two alleles,
						// so for Both_X_AG nameFromBoth is AG and tempName1 is A.
						String tempName1 = nameFromBoth.charAt(0) + "";

						// If the known detector is detName2 = X_A, its allele matches A, so
						// detName1 becomes X_G; had the known detector been X_G, detName1 would
						// become X_A.
						if (detName1.length() == 0 && detName2.length() > 0)
						{
							if (tempName1.equals(detName2.split("_")[1]))
							{
								detName1 = detName2.split("_")[0] + "_" + nameFromBoth.charAt(1);
							}
							else
							{
								detName1 = detName2.split("_")[0] + "_" + nameFromBoth.charAt(0);
							}
						}
						else if (detName2.length() == 0 && detName1.length() > 0)
						{
							if (tempName1.equals(detName1.split("_")[1]))
							{
								detName2 = detName1.split("_")[0] + "_" + nameFromBoth.charAt(1);
							}
							else
							{
								detName2 = detName1.split("_")[0] + "_" + nameFromBoth.charAt(0);
							}
						}
						else if (detName1.length() == 0 && detName2.length() == 0)
						{
							// With no plain names at all, both detectors are built from the call:
							// Both_X_AG gives X_A and X_G.
							detName1 = currentCall.split("_")[1] + "_" + nameFromBoth.charAt(0);
							detName2 = currentCall.split("_")[1] + "_" + nameFromBoth.charAt(1);
						}

						indicator = true;
					}
				}
				else
				{
					// Other calls count toward a detector only when they equal its name, ignoring
					// case. An empty call counts as an empty well, and NTC, ER or any third name
					// is not counted.
					if (currentCall.equalsIgnoreCase(detName1))
						detCount1++;
					else if (currentCall.equalsIgnoreCase(detName2))
						detCount2++;
					else if (currentCall.equalsIgnoreCase(""))
						emptyCount++;
				}
			}
		}

		//Fill arrays
		String gen1 = getValue(detName1);
		String gen2 = getValue(detName2);

		String[] info1 = new String[3];
		info1[0] = detName1;
		info1[1] = gen1;
		info1[2] = String.valueOf(detCount1);

		String[] info2 = new String[3];
		info2[0] = detName2;
		info2[1] = gen2;
		info2[2] = String.valueOf(detCount2);

		String[] info3 = new String[3];
		info3[0] = BOTH + "_" + detName1;
		// The Both genotype joins the first allele of each detector genotype in alphabetical
		// order; when either detector genotype is empty, it stays empty.
		if (!gen1.isEmpty() && !gen2.isEmpty())
		{
			info3[1] = getSortedBoth(gen1.substring(0, 1), gen2.substring(0, 1));
		}
		else
		{
			info3[1] = "";
		}
		info3[2] = String.valueOf(bothCount);

		String[] info4 = new String[3];
		// The undetermined and empty-well rows take detName1 as their suffix and carry no
		// genotype.
		info4[0] = UNDETERMINED + "_" + detName1;
		info4[1] = "";
		info4[2] = String.valueOf(undetCount);

		String[] info5 = new String[3];
		info5[0] = rb.getString("lbEmptyWells") + "_" + detName1;
		info5[1] = "";
		info5[2] = String.valueOf(emptyCount);

		returnValue.add(info1);
		returnValue.add(info2);
		returnValue.add(info3);
		returnValue.add(info4);
		returnValue.add(info5);

		return returnValue;
	}

	private static String getSortedBoth(String str1, String str2)
	{
		// Orders the two alleles alphabetically, so G and A give AG and the heterozygote spelling
		// does not depend on detector order.
		String[] alleles = {str1, str2};

		Arrays.sort(alleles);

		return alleles[0] + alleles[1];
	}

	private static HashSet<String> getNames(List<ExampleHolder> data)
	{
		// Collects distinct plain call names, skipping calls that are empty, contain Undetermined
		// or Both, or equal NTC or ER. A single name is padded with an empty string so that
		// callers reading two elements find two; an empty result stays empty.
		HashSet<String> names = new HashSet<String>();

		synchronized (data)
		{
			for (ExampleHolder eh : data)
			{
				String curr = eh.getCall();
				if (!curr.contains(UNDETERMINED) && !curr.contains(BOTH) && !curr.equalsIgnoreCase(NTC) && !curr.equalsIgnoreCase(ER)
						&& !curr.isEmpty())
					names.add(curr);
			}
			if (names.size() == 1)
				names.add("");
		}
		return names;
	}

	private static HashSet<String> getNamesUndet(LinkedList<ExampleHolder> data)
	{
		// Collects distinct calls containing Undetermined, with the same one-name padding as
		// getNames.
		HashSet<String> names = new HashSet<String>();

		for (ExampleHolder eh : data)
		{
			String curr = eh.getCall();
			if (curr.contains(UNDETERMINED))
				names.add(curr);
		}
		if (names.size() == 1)
			names.add("");

		return names;
	}

	/**
	 * calculate the maf for the given homo/hetero-counts
	 * 
	 * @param countA
	 * @param countC
	 * @param countB
	 * @return
	 */

	private static double calcMaf(int countA, int countC, int countB)
	{
		// Share, in percent, of the allele carried by the countB homozygote among all called
		// alleles: each heterozygote adds one copy and each countB homozygote two. All-zero counts
		// give 0.0 / 0, which is NaN.
		return (double) (countC + 2 * countB) / (2 * (countA + countC + countB)) * 100.0;
	}

	/**
	 * calc the hwe for here given homo/hetero-counts
	 * 
	 * @param countA
	 * @param countB
	 * @param countC
	 * @return
	 */
	private static Hwe calcHwe(int countA, int countB, int countC)
	{
		// Builds observed and expected genotype counts under Hardy-Weinberg from the second
		// homozygote's allele share p, then applies the chi-square and exact tests. Example:
		// counts 30, 5 and 15 give p 0.25, expected counts 28.125, 3.125 and 18.75, and a
		// statistic of 0.125 + 1.125 + 0.75 = 2.0.
		Hwe hwe = new Hwe();
		hwe.setHomoObserved1(countA);
		hwe.setHomoObserved2(countB);
		hwe.setHeteroObserved(countC);

		int totalCount = countA + countB + countC;

		// A NaN share, which comes from zero counts, becomes 0 so that the expected counts come
		// out as 0 rather than NaN.
		Double p = getAlleleFreq(countA, countB, countC);
		if (p.isNaN())
			p = 0.0d;

		Double homo1 = getHomoExpected1(p, totalCount);
		if (homo1.isNaN())
			homo1 = 0.0d;

		hwe.setHomoExpected1(homo1);

		Double homo2 = getHomoExpected2(p, totalCount);
		if (homo2.isNaN())
			homo2 = 0.0d;
		hwe.setHomoExpected2(homo2);

		Double hetero = getHeteroExpected(p, totalCount);
		if (hetero.isNaN())
			hetero = 0.0d;
		hwe.setHeteroExpected(hetero);

		// Expected and observed values must follow the same genotype order, homo1, hetero, homo2;
		// countC is the heterozygote count here.
		double[] expected =
		{homo1, hetero, homo2};
		long[] observed =
		{countA, countC, countB};

		Double chi = 0.0d;

		// With no calls the statistic stays 0 and no test is run.
		if (totalCount > 0)
		{
			chi = getChiSquare(expected, observed);
		}
		if (chi.isNaN())
		{
			hwe.setChiSquare(0.0d);
		}
		else
		{
			// The statistic is passed with 1.0 to CalcUtils.calc_x_df, and that result, not the
			// raw statistic, is what the exports print and colour.
			hwe.setChiSquare(CalcUtils.calc_x_df(chi, 1.0d));
		}

		// The exact test runs on the same three counts and is stored alongside the chi-square
		// result.
		hwe.setExact(getFisherExact(countA, countB, countC));

		return hwe;
	}

	/**
	 * wrapper for the chi^2 calculation
	 * 
	 * @param expected
	 * @param observed
	 * @return
	 */
	private static double getChiSquare(double[] expected, long[] observed)
	{
		// commons-math rejects expected counts that are not positive, which happens when p is 0
		// and the second homozygote expects 0. The exception is logged and 0 is returned, as it is
		// for a NaN result.
		Double chi = 0.0d;

		try
		{
			chi = TestUtils.chiSquare(expected, observed);
		}
		catch (Exception e)
		{
			logger.error("Detector empty", e);
		}
		if (chi.isNaN())
		{
			return 0d;
		}
		else
		{
			return chi;
		}
	}

	public static double getChiSquare1(Snp snp, double[] expected)
	{
		// Chi-square statistic for the SNP's stored observed counts against expected counts
		// supplied by the caller, which must follow the order homo1, hetero, homo2. Failures are
		// printed and give 0, and so does NaN.
		Double chi = 0.0d;
		Hwe hwe = snp.getHwe();

		long[] observed =
		{hwe.getHomoObserved1(), hwe.getHeteroObserved(), hwe.getHomoObserved2()};

		try
		{
			chi = TestUtils.chiSquare(expected, observed);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (chi.isNaN())
		{
			return 0;
		}
		else
		{
			return chi;
		}
	}

	/**
	 * Exact test of Hardy-Weinberg equilibrium (Wigginton, Cutler and Abecasis 2005) for the two
	 * homozygote counts and the heterozygote count: the summed probability of every heterozygote
	 * count, at the same allele counts, that is no more likely than the observed one. Example:
	 * homo1 3, homo2 2, hetero 2 gives 0.4406. With zero calls the test is skipped and gives 0.
	 */
	private static double getFisherExact(int countA, int countB, int countC)
	{
		int total = countA + countB + countC;
		if (total == 0)
			return 0.0d;

		// Rare allele copies: each homozygote of the smaller group counts twice and each
		// heterozygote once, so 3, 2 and 2 give 6. probs is indexed by heterozygote count, from 0
		// to rare.
		int rare = 2 * Math.min(countA, countB) + countC;
		double[] probs = new double[rare + 1];

		// Start at the most likely heterozygote count, which has the rare count's parity.
		int mid = (int) ((long) rare * (2L * total - rare) / (2L * total));
		if (mid % 2 != rare % 2)
			mid++;
		// Probabilities start relative to 1 here and are divided by their sum at the end, which
		// avoids computing factorials.
		probs[mid] = 1.0d;
		double sum = 1.0d;

		// Homozygote counts implied by mid heterozygotes at fixed totals: for mid 4 that is 1 rare
		// and 2 common homozygotes, and 4 + 1 + 2 = 7.
		int homR = (rare - mid) / 2;
		int homC = total - mid - homR;
		// Each step down removes two heterozygotes and adds one homozygote of each kind, scaling
		// by het(het - 1) / 4(homR + 1)(homC + 1); the condition het > 1 keeps the index het - 2
		// from going below 0.
		for (int het = mid; het > 1; het -= 2)
		{
			probs[het - 2] = probs[het] * het * (het - 1.0d) / (4.0d * (homR + 1.0d) * (homC + 1.0d));
			sum += probs[het - 2];
			homR++;
			homC++;
		}

		homR = (rare - mid) / 2;
		homC = total - mid - homR;
		// Stepping up is the inverse: two more heterozygotes and one fewer homozygote of each
		// kind. homR and homC are reset first because the loop above moved them. The condition het
		// <= rare - 2 keeps the index in range, and once homR reaches 0 the remaining
		// probabilities become 0.
		for (int het = mid; het <= rare - 2; het += 2)
		{
			probs[het + 2] = probs[het] * 4.0d * homR * homC / ((het + 2.0d) * (het + 1.0d));
			sum += probs[het + 2];
			homR--;
			homC--;
		}

		double p = 0.0d;
		// Entries of the wrong parity stay 0 and add nothing, since 0 is never above the observed
		// probability.
		for (double prob : probs)
		{
			if (prob <= probs[countC])
				p += prob;
		}
		// Dividing by the sum normalises the result; the cap at 1 only absorbs rounding.
		return Math.min(1.0d, p / sum);
	}

	private static double getAlleleFreq(int countA, int countB, int countC)
	{
		// Share of the allele of the countB homozygote: counts 30, 5 and 15 give (5 + 0.5 * 15) /
		// 50 = 0.25.
		return (countB + 0.5 * countC) / (countA + countB + countC);
	}

	private static double getHomoExpected1(double allele1, int countAll)
	{
		// The first homozygote is expected (1 - p)^2 n times and the second p^2 n times, and the
		// heterozygote 2p(1 - p) n times, so the three add up to n.
		return Math.pow((1 - allele1), 2) * countAll;
	}

	private static double getHomoExpected2(double allele2, int countAll)
	{
		return Math.pow(allele2, 2) * countAll;
	}

	private static double getHeteroExpected(double allele, int countAll)
	{
		return 2 * allele * (1 - allele) * countAll;
	}

	/**
	 * get the allele name from a detector name: the part after the last
	 * underscore, doubled, e.g. X_C -> CC
	 * 
	 * @param name
	 * @return
	 */
	private static String getValue(String name)
	{
		String gen1 = "";
		if (!name.isEmpty() && name.contains("_"))
		{
			// A name that ends in an underscore yields an empty string.
			String end = name.substring((name.lastIndexOf("_") + 1), name.length());
			gen1 = end + end;
		}
		return gen1;
	}

	public static LinkedList<String> getSexSnps(String snpId)
	{
		// Returns each distinct genotype stored for the SNP, in descending text order; a null id
		// gives an empty list. The id is bound as a parameter and must parse as an int after
		// trimming.
		if (snpId == null)
			return new LinkedList<String>();

		String dbSchema = InitServlet.dbSchemaname;
		String query = "SELECT distinct genotype FROM " + dbSchema + ".GENOTYPE g WHERE g.snp_fk = :snpId order by genotype desc";

		List<String> sexSnps = WorkflowDAO.getCurrentSession().createSQLQuery(query)
				.setInteger("snpId", Integer.parseInt(snpId.trim())).list();

		return new LinkedList<String>(sexSnps);
	}

	public static HashMap<String, String> getGenotypes(String snpId)
	{
		// Maps sample id to genotype for one SNP, built from two queries that both order by
		// sample_id and are paired by position. A later row with the same sample id replaces the
		// earlier one.
		if (snpId == null)
			return new HashMap<String, String>();

		String dbSchema = InitServlet.dbSchemaname;
		int snpFk = Integer.parseInt(snpId.trim());

		String sampleIdQuery = "select sample_id from " + dbSchema + ".GENOTYPE where snp_fk = :snpId order by sample_id";

		String genotypeQuery = "select genotype from " + dbSchema + ".GENOTYPE where snp_fk = :snpId order by sample_id";

		LinkedList<String> sampleIds = new LinkedList<String>(WorkflowDAO.getCurrentSession().createSQLQuery(sampleIdQuery)
				.setInteger("snpId", snpFk).list());
		LinkedList<String> dnaIds = new LinkedList<String>(WorkflowDAO.getCurrentSession().createSQLQuery(genotypeQuery)
				.setInteger("snpId", snpFk).list());

		HashMap<String, String> genotypes = new HashMap<String, String>();

		for (int i = 0; i < sampleIds.size(); i++)
		{
			genotypes.put(sampleIds.get(i), dnaIds.get(i));
		}

		return genotypes;
	}

	/**
	 * get containing int from string
	 * 
	 * @param param
	 * @return
	 */
	public static String getInteger(String param)
	{
		// Returns the first run of digits, so abc12x34 gives 12. Without any digit, find fails and
		// group throws IllegalStateException.
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(param);
		m.find();
		return m.group();
	}
}
