/*
 * Answers AJAX calls for a per-session SNP upload workflow: the "requestType" parameter picks one
 * branch of processRequest, and each branch replies with a JSON string through setResponse. The
 * branches share session state: the upload map under NEW_DATA_LIST, the SnpContainer list under
 * SNPC_LIST, the "start" index, and the "result" Snp. The expected order is getDetectorNames to
 * choose an index, then removeSNPfromHashList to turn that upload entry into a SnpContainer, then
 * calculate to store every container, fetch HapMap and 1000G data, and keep the last SNP for
 * getCurrentSnp. SnpToJson turns a stored Snp, with its HWE, discordance, sex-mismatch and
 * population rows, into the JSON the client displays.
 */
package com.ixvono.servlet;

import com.ixvono.database.beans.Discordance;
import com.ixvono.database.beans.Hapmap;
import com.ixvono.database.beans.Hwe;
import com.ixvono.database.beans.Sexsnp;
import com.ixvono.database.beans.Snp;
import com.ixvono.database.beans.SnpContainer;
import com.ixvono.management.HapMapManagement;
import com.ixvono.management.SNPManagement;
import com.ixvono.management.StudyManagement;
import com.ixvono.management.Thread1000G;
import com.ixvono.management.beans.ExampleHolder;
import com.ixvono.management.beans.SexSnpHolder;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class SNPDataServlet extends AbstractServlet {

	/**
	 * Logger instance.
	 */
	private static final Logger logger = Logger
			.getLogger(SNPDataServlet.class);

	/**
	 * Request type enum.
	 */
	private enum RequestType {
		/**
		 * byValue compares against the stored string, and each constant's string equals its own
		 * name, so the client sends the constant name.
		 */
		getDeleteOverview("getDeleteOverview"), calculate("calculate"), calculateSexSnp(
				"calculateSexSnp"), confirmDelete("confirmDelete"), getSnp(
				"getSnp"), getCurrentSnp("getCurrentSnp"), getDetectorNames(
				"getDetectorNames"), getSex("getSex"), deleteSNP("deleteSNP"), removeSNPfromHashList(
				"removeSNPfromHashList");

		private final String requestType;

		private RequestType(String requestType) {
			this.requestType = requestType;
		}

		private String getRequestType() {
			return requestType;
		}

		/**
		 * Get Enum by value
		 * 
		 * @param requestType
		 * @return the matching request type
		 */
		public static RequestType byValue(String requestType) {
			// A linear search over all constants; a missing parameter (null) matches none, because
			// equals(null) is false, so it ends in the IllegalArgumentException below.
			for (RequestType type : RequestType.values()) {
				if (type.getRequestType().equals(requestType)) {
					return type;
				}
			}
			throw new IllegalArgumentException("RequestType \"" + requestType
					+ "\" is not supported");
		}
	}

	/**
	 * Session key for a ConcurrentHashMap from upload entry names to their LinkedList of
	 * ExampleHolder rows; this class reads it, removes entries from it, and drops it in calculate.
	 */
	private static final String NEW_DATA_LIST = "newDataList";

	/**
	 * Session key for the LinkedList of SnpContainer that removeSNPfromHashList appends to,
	 * calculate writes out, and confirmDelete clears.
	 */
	private static final String SNPC_LIST = "snpcList";

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// GET takes the same path as POST but without the wrapping, so runtime exceptions such as
		// an unknown request type reach the container unchanged.
		processRequest(request, response);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Any exception, including the IllegalArgumentException for an unknown requestType, is
		// logged and rethrown as a ServletException.
		try {
		    processRequest(request,response);
		}catch (Exception e){
			   logger.error("Could not process the request:: ", e);
			   throw new ServletException(e);
		}

	}

	/**
	 * Processes the request.
	 * 
	 * @param request
	 *            ServletRequest
	 * @param response
	 *            ServletResponse
	 */
	private void processRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Resolved before the session is touched, so an unsupported type throws before any session
		// attribute is created.
		RequestType requestType = getRequestType(request);
		Locale loc = request.getLocale();
		// Each user's upload steps keep their reviewed SNPs and the upload shown in their session.
		HttpSession session = request.getSession(false);
		// On the first request of an existing session this seeds an empty container list and start
		// index 0; with no session both locals fall back to null and 0, and the branches that use
		// the session expect one to exist.
		if (session != null && session.getAttribute(SNPC_LIST) == null) {
			session.setAttribute(SNPC_LIST, new LinkedList<SnpContainer>());
			session.setAttribute("start", 0);
		}
		LinkedList<SnpContainer> snpcList = session == null ? null : (LinkedList<SnpContainer>) session.getAttribute(SNPC_LIST);
		int start = session == null ? 0 : (Integer) session.getAttribute("start");

		// Loads the SNP named by the "snpId" parameter and wraps it as {success: true, data: ...}.
		if (requestType.equals(RequestType.getSnp)) {
			// get Snp
			JSONObject snpJson = SnpToJson(SNPManagement.getSnp(request
					.getParameter("snpId")));
			JSONObject success = new JSONObject();
			success.element("success", true);
			success.element("data", snpJson);
			setResponse(response, success.toString());

		} else if (requestType.equals(RequestType.getCurrentSnp)) {

			// Reads the Snp that calculate stored under "result", so this only has data after a
			// calculate call in the same session.
			JSONObject snpJson = SnpToJson((Snp) request.getSession(false)
					.getAttribute("result"));
			JSONObject success = new JSONObject();
			success.element("success", true);
			success.element("data", snpJson);
			setResponse(response, success.toString());

		} else if (requestType.equals(RequestType.calculate)) {
			logger.debug("calculate " + snpcList.size());
			// write every collected snp to db and start the 1000G threads
			int snpId = 0;
			// One slot per container; a slot stays null when writeHapMap or the thread
			// construction throws, and the join loop skips those slots.
			Thread1000G[] gs = new Thread1000G[snpcList.size()];
			for (int i = 0; i < snpcList.size(); i++) {
				// writeSnpToDB returns the new id, and the SNP is read back by that id so that
				// writeHapMap and the thread receive the stored entity.
				snpId = SNPManagement.writeSnpToDB(snpcList.get(i));
				Snp snp = SNPManagement.getSnp(String.valueOf(snpId));
				try {
					HapMapManagement.writeHapMap(snp);
					gs[i] = new Thread1000G(snp);
					gs[i].start();
				} catch (Exception e) {
					logger.error("Could not create HapMap:: ", e);
				}
				// Runs once per container, so with an empty snpcList the upload map stays in the
				// session and snpId stays 0.
				request.getSession(false).removeAttribute(NEW_DATA_LIST);
			}
			// Waits for every started 1000G thread before "result" is read back, so that the
			// stored SNP can include their populations; an interrupt is swallowed and the loop
			// moves on to the next thread.
			for (int i = 0; i < gs.length; i++) {
				if (gs[i] == null) {
					continue;
				}
				try {
					gs[i].join();
				} catch (InterruptedException e) {
				}
			}

			// the last stored snp, with its populations, for getCurrentSnp
			request.getSession(false).setAttribute("result", SNPManagement.getSnp(String.valueOf(snpId)));

			JSONObject success = new JSONObject();
			success.element("success", true);
			// The id of the last container written, or 0 when the list was empty.
			success.element("snpId", snpId);
			setResponse(response, success.toString());
		} else if (requestType.equals(RequestType.calculateSexSnp)) {
			logger.debug("calculateSexSnp " + snpcList.size());

			String snpId = request.getParameter("snpId");
			// Keeps only the first run of digits in the parameter; for example "snp42" becomes
			// "42", and that value is used for every lookup below.
			String snpName = getInteger(snpId);
			Snp snp = SNPManagement.getSnp("" + snpName);

			int success = 0;
			String maleGT = request.getParameter("maleG");
			String male = request.getParameter("maleP");
			String femaleGT = request.getParameter("femaleG");
			String female = request.getParameter("femaleP");

			// Per-sample phenotypes held in the session under "sexSnpData", checked against
			// genoTypes, which maps sample names to this SNP's genotype strings.
			List<SexSnpHolder> dataList = (List<SexSnpHolder>) session
					.getAttribute("sexSnpData");
			HashMap<String, String> genoTypes = SNPManagement
					.getGenotypes(snpName);

			List<Sexsnp> sexSnPdata = new LinkedList<Sexsnp>();
			// calculate and import the InvalidSexData
			for (int i = 0; i < dataList.size(); i++) {

				// Only samples with a non-empty genotype are checked; a sample whose phenotype
				// equals the male value but whose genotype differs, ignoring case, from maleG is
				// recorded. For example, with maleG "AA", genotype "ag" becomes "ag (female)",
				// while "aa" is not recorded.
				if (genoTypes.containsKey(dataList.get(i).getSampleName())
						&& genoTypes.get(dataList.get(i).getSampleName()).length() > 0) {
					// male

					if (dataList.get(i).getPhenotype().equals(male)) {

						if (!genoTypes.get(dataList.get(i).getSampleName())
								.toUpperCase().equals(maleGT.toUpperCase())) {
							Sexsnp data = new Sexsnp();

							data.setGenotype((genoTypes.get(dataList.get(i)
									.getSampleName()))
									+ " (female)");
							data.setPhenotype(dataList.get(i).getPhenotype()
									+ " (male)");
							data.setSampleId(dataList.get(i).getSampleName());
							data.setSnp(snp);
							sexSnPdata.add(data);
						}
					}
					// female
					if (dataList.get(i).getPhenotype().equals(female)) {
						logger.debug(" IF Pheno = FEMALEP " + female + " "
								+ femaleGT);
						if (!genoTypes.get(dataList.get(i).getSampleName())
								.toUpperCase().equals(femaleGT.toUpperCase())) {
							Sexsnp data = new Sexsnp();

							data.setGenotype((genoTypes.get(dataList.get(i)
									.getSampleName()))
									+ " (male)");
							data.setPhenotype(dataList.get(i).getPhenotype()
									+ " (female)");
							data.setSampleId(dataList.get(i).getSampleName());
							data.setSnp(SNPManagement.getSnp(snpName));
							sexSnPdata.add(data);
						}

					}

				}

			}

			// Mismatches are stored only when they number fewer than half of the samples, using
			// integer division: with 10 samples, 4 mismatches import and 5 do not; with 1 sample
			// the limit is 0, so nothing imports and the reply is false.
			if (sexSnPdata.size() < (dataList.size() / 2)) {
				success = StudyManagement.importSexSnp(sexSnPdata, snpName);
			}

			// Only a return value of 1 from importSexSnp counts as success; any other value, or a
			// skipped import, answers success false with the numeric snpId.
			if (success == 1) {
				JSONObject message = new JSONObject();
				message.element("success", true);
				message.element("snpId", getInteger(snpId));
				setResponse(response, message.toString());
			} else {
				JSONObject message = new JSONObject();
				message.element("success", false);
				message.element("snpId", getInteger(snpId));
				setResponse(response, message.toString());

			}

		} else if (requestType.equals(RequestType.removeSNPfromHashList)) {
			String storeProgectId = request.getParameter("studyId");
			String snpName = request.getParameter("snpName");
			String hapmapName = request.getParameter("hapmapName");
			String storeSnpComment = request.getParameter("snpComment");
			String storeSnpInsertedBy = request.getParameter("snpInsertedBy");
			// A JSON array of {key, value} objects that getRepMap turns into a genotype
			// replacement map.
			String replacements = request.getParameter("replacements");
			logger.info("REMOVE from Project" + storeProgectId + "  "
					+ snpName + " ");

			JSONArray array = JSONArray.fromObject(replacements);
			HashMap<String, String> repList = getRepMap(array);
			ConcurrentHashMap<String, LinkedList<ExampleHolder>> nme = (ConcurrentHashMap<String, LinkedList<ExampleHolder>>) request
					.getSession(false).getAttribute(NEW_DATA_LIST);
			String labelfolder = (String) request.getSession(false)
					.getAttribute("labelfolder");

			// Picks the entry at position start of the key array saved by getDetectorNames;
			// ConcurrentHashMap does not keep insertion order, and start must be below the map
			// size.
			LinkedList<ExampleHolder> tmp = nme
					.get(nme.keySet().toArray()[start]);

			// The entry is merged with the study before the genotype replacements are applied, and
			// both happen before calculate, which also receives repList.
			SNPManagement.mergeList(tmp, storeProgectId);
			SNPManagement.replaceGenoTypes(tmp, repList);
			SnpContainer snpc = SNPManagement.calculate(tmp, storeProgectId, snpName,
					storeSnpComment, storeSnpInsertedBy, labelfolder, repList,
					hapmapName);
			snpcList.add(snpc);
			// Removing the processed entry shrinks the map, so the next getDetectorNames reports a
			// totalCount one lower.
			nme.remove(nme.keySet().toArray()[start]);

		} else if (requestType.equals(RequestType.confirmDelete)) {
			// The "sampleIds" array holds objects whose "name" values are the sample ids removed
			// from every upload entry.
			JSONArray array = JSONArray.fromObject(request
					.getParameter("sampleIds"));
			ConcurrentHashMap<String, LinkedList<ExampleHolder>> nme = (ConcurrentHashMap<String, LinkedList<ExampleHolder>>) request
					.getSession(false).getAttribute(NEW_DATA_LIST);
			logger.info("confirmDelete " + nme.size() + "  " + nme.keySet());
			for (int i = 0; i < nme.size(); i++) {
				SNPManagement.deleteSampleIds(
						nme.get(nme.keySet().toArray()[i]), jsonToList(array));
			}
			JSONObject data = new JSONObject();
			data.element("success", true);
			// Containers already built from the data before these deletions are dropped.
			snpcList.clear();
			setResponse(response, data.toString());
		} else if (requestType.equals(RequestType.getDeleteOverview)) {
			// This branch always uses the first entry in key order, not the session's start index.
			int current = 0;
			String db = request.getParameter("studyId");
			ConcurrentHashMap<String, LinkedList<ExampleHolder>> nme = (ConcurrentHashMap<String, LinkedList<ExampleHolder>>) request
					.getSession(false).getAttribute(NEW_DATA_LIST);
			System.out.println("HM, was is da drin " + nme.size());
			LinkedList<ExampleHolder> tmp = nme
					.get(nme.keySet().toArray()[current]);
			LinkedList<String[]> overview = SNPManagement.getDeleteOverview(
					tmp, db);
			// The overview is computed from the list before it is merged with the study.
			SNPManagement.mergeList(tmp, db);

			JSONObject data = new JSONObject();
			JSONArray array = new JSONArray();
			// Each overview row gives its first two strings as name and nums.
			for (String[] name : overview) {
				JSONObject item = new JSONObject();
				item.element("name", name[0]);
				item.element("nums", name[1]);
				array.add(item);
			}
			data.element("data", array);
			setResponse(response, data.toString());
		} else if (requestType.equals(RequestType.getDetectorNames)) {
			// The chosen index is stored in the session for removeSNPfromHashList; a non-numeric
			// value makes Integer.valueOf throw a NumberFormatException.
			if (request.getParameter("start") != null) {
				start = Integer.valueOf(request.getParameter("start"));
			} else {
				start = 0;
			}
			session.setAttribute("start", start);
			logger.debug("Detector + " + start);

			ConcurrentHashMap<String, LinkedList<ExampleHolder>> nme = (ConcurrentHashMap<String, LinkedList<ExampleHolder>>) request
					.getSession(false).getAttribute(NEW_DATA_LIST);

			JSONObject data = new JSONObject();
			JSONArray array = new JSONArray();

			// Only the entry at position start is listed; if start is not below the map size, the
			// reply carries totalCount and no "data" key.
			for (int i = 0; i < nme.size(); i++) {
				if (i == start) {
					LinkedList<String[]> h = SNPManagement.getDetectors(
							nme.get(nme.keySet().toArray()[i]), loc);
					Iterator<String[]> it = h.iterator();
					while (it.hasNext()) {
						String[] name = it.next();
						JSONObject item = new JSONObject();
						// Labels are normalized in this order: any label containing "Both" becomes
						// "Both", any containing "Undetermined" becomes "Undetermined", and any
						// containing "Wells" keeps its text before the first underscore (for
						// example "X_Wells" becomes "X"). After the first replacement, "Both" no
						// longer contains "Wells".
						String named = "" + name[0];
						if (named.contains("Both")) {
							named = "Both";
						}

						if (named.contains("Undetermined")) {
							named = "Undetermined";
						}
						if (named.contains("Wells")) {
							named = name[0].split("_")[0];
						}

						item.element("name", named);
						item.element("value", name[1]);
						item.element("nums", name[2]);
						// snpName is the normalized label up to its first underscore, so "abc_def"
						// gives "abc"; isOk starts at 0 for every row.
						item.element("snpName", named.split("_")[0]);
						item.element("isOk", 0);
						array.add(item);
					}
					data.element("data", array);
				}
			}
			// The total number of upload entries, which the client uses to page through them with
			// start.
			data.element("totalCount", nme.size());
			setResponse(response, data.toString());
		} else if (requestType.equals(RequestType.getSex)) {
			JSONObject data = new JSONObject();
			JSONArray array = new JSONArray();
			logger.debug("getSex ");
			LinkedList<String> discstats = SNPManagement.getSexSnps(getInteger(request
					.getParameter("snpId")));

			// The size check runs first, so get(2) is only evaluated when a third entry exists;
			// two genotypes are paired with the session's "firstSex" and "secondSex" labels, while
			// three genotypes are sent without phenotypes.
			if (discstats.size() == 2 || discstats.get(2).length() == 0) {
				JSONObject newitem = new JSONObject();
				newitem.element("genotype", discstats.get(0).toUpperCase());
				newitem.element("phenotype",
						session.getAttribute("firstSex"));
				array.add(newitem);
				newitem.element("genotype", discstats.get(1).toUpperCase());

				newitem.element("phenotype",
						session.getAttribute("secondSex"));
				array.add(newitem);
				data.element("data", array);
			} else {

				JSONObject newitem = new JSONObject();
				newitem.element("genotype", discstats.get(0).toUpperCase());
				array.add(newitem);
				newitem.element("genotype", discstats.get(1).toUpperCase());
				array.add(newitem);
				newitem.element("genotype", discstats.get(2).toUpperCase());
				array.add(newitem);
				data.element("data", array);
			}
			setResponse(response, data.toString());
		} else if (requestType.equals(RequestType.deleteSNP)) {
			String ids = request.getParameter("snpId");

			JSONArray array = null;
			// The parameter may hold several ids separated by whitespace, for example "3 7", which
			// deletes two SNPs; an empty value deletes nothing but still reports success.
			StringTokenizer snpToken = new StringTokenizer(ids);
			while (snpToken.hasMoreTokens()) {
				String name = snpToken.nextToken();
				Snp snp = SNPManagement.getSnpById(name);
				SNPManagement.deleteSNP(snp);
			}
			JSONObject message = new JSONObject();
			message.element("success", true);
			message.element("message", "lbDeleteSnpSuccess");
			setResponse(response, message.toString());

		} else {
			throw new IllegalArgumentException("Request Type \"" + requestType
					+ "\" is not supported");
		}

	}

	/**
	 * Get Integer out of string
	 * 
	 * @param id
	 * @return String with a integer
	 */
	private String getInteger(String id) {
		// Returns the first run of digits, so "snp_12a34" gives "12"; with no digit, find() fails
		// and group() throws an IllegalStateException.
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(id);
		m.find();
		return m.group();
	}

	/**
	 * Convert a snp to json
	 * 
	 * @param snp
	 * @return JSONObject with Snp information
	 */
	private JSONObject SnpToJson(Snp snp) {

		// US symbols keep a decimal point whatever the server locale; the pattern "0.##E0" renders
		// 0.000123 as "1.23E-4", and "#0.00" renders 97.1 as "97.10".
		DecimalFormatSymbols us = DecimalFormatSymbols.getInstance(Locale.US);
		JSONObject jsonSNP = new JSONObject();
		DecimalFormat formatter_e = new DecimalFormat("0.##E0", us);
		DecimalFormat formatter_p = new DecimalFormat("#0.00", us);
		DecimalFormat formatter_l = new DecimalFormat("#0.000", us);
		DecimalFormat formatter = new DecimalFormat("#0.0000", us);

		// Fill in Basic SNP Data
		jsonSNP.element("createdWhen", new SimpleDateFormat("dd.MM.yyyy")
				.format(snp.getCreatedWhen()));
		jsonSNP.element("name", snp.getName());
		jsonSNP.element("insertedBy", snp.getInsertedBy());
		jsonSNP.element("comment", snp.getComment());
		jsonSNP.element("nameHetero", snp.getNameHetero());
		jsonSNP.element("nameHomo1", snp.getNameHomo1());
		jsonSNP.element("nameHomo2", snp.getNameHomo2());
		jsonSNP.element("numDisc", snp.getNumDisc());
		jsonSNP.element("sex", snp.getSex());
		jsonSNP.element("numMultiple", snp.getNumMultiple());
		jsonSNP.element("numSamples", snp.getNumSamples());
		// Call, discordance, MAF and QC-sample rates get a "%" suffix, but procQc does not.
		jsonSNP.element("procCallRate", formatter_p.format(snp
				.getProcCallRate()) + "%");
		jsonSNP.element("procDiscRate", formatter_p.format(snp
				.getProcDiscRate()) + "%");
		jsonSNP.element("procMaf", formatter_p.format(snp.getProcMaf()) + "%");
		jsonSNP.element("procQc", formatter_p.format(snp.getProcQc()));
		jsonSNP.element("procQcSamples", formatter_p.format(snp
				.getProcQcSamples()) + "%");
		// Expected HWE counts use two decimals, observed counts are sent raw, chi-square is in
		// scientific form, and the exact value has four decimals.
		Hwe hwe = snp.getHwe();
		JSONObject jsonHWE = new JSONObject();
		jsonHWE.element("heteroExpected", formatter_p.format(hwe
				.getHeteroExpected()));
		jsonHWE.element("heteroObserved", hwe.getHeteroObserved());
		jsonHWE.element("homoExpected1", formatter_p.format(hwe
				.getHomoExpected1()));
		jsonHWE.element("homoObserved1", hwe.getHomoObserved1());
		jsonHWE.element("homoExpected2", formatter_p.format(hwe
				.getHomoExpected2()));
		jsonHWE.element("homoObserved2", hwe.getHomoObserved2());
		jsonHWE.element("chiSquare", formatter_e.format(hwe.getChiSquare()));
		jsonHWE.element("exact", formatter.format(hwe.getExact()));
		jsonSNP.element("hwe", jsonHWE);

		// Fill in Discordances
		List<String> tmp = new ArrayList<String>();
		JSONArray jsonDiscoArray = new JSONArray();
		JSONArray jsonNumbers = new JSONArray();
		int numDisco = 0;
		int numSamples = 0;

		// The first pass counts discordant rows and distinct sample ids among the concordant rows;
		// for example, rows (s1 discordant), (s2), (s2), (s3) give numDisco 1 and numSamples 2.
		// The second pass adds the matching count as the last element of each row.
		for (Discordance disc : snp.getDiscordances()) {
			if (disc.isDiscordant()) {
				numDisco++;
			} else {
				if (!tmp.contains(disc.getSampleId())) {
					tmp.add(disc.getSampleId());
					numSamples++;
				}
			}
		}
		for (Discordance disc : snp.getDiscordances()) {
			JSONArray array = new JSONArray();
			array.add(disc.getSampleId());
			array.add(disc.getCallName());
			array.add(disc.getWell());
			array.add(disc.getFileName());
			array.add(disc.isDiscordant());
			if (disc.isDiscordant()) {
				array.add(numDisco);
			} else {
				array.add(numSamples);
			}
			jsonDiscoArray.add(array);
		}
		jsonNumbers.add(numSamples);
		jsonNumbers.add(numDisco);

		jsonSNP.element("discordances", jsonDiscoArray);
		// Fill Invalid Sex SNP Data
		JSONArray tmpSex = new JSONArray();
		for (Sexsnp sexsnp : snp.getSexsnp()) {
			JSONArray array = new JSONArray();
			array.add(sexsnp.getSampleId());
			array.add(sexsnp.getGenotype());
			array.add(sexsnp.getPhenotype());
			tmpSex.add(array);
		}
		jsonSNP.element("sexsnp", tmpSex);

		// Fill in Hapmaps
		JSONArray jsonHapMapArray = new JSONArray();
		// The first population row is the study's own data, with each genotype count divided by
		// numSamples and shown to three decimals; for example, 30 of 120 gives "0.250".
		JSONArray array = new JSONArray();
		array.add("OWN DATA");
		array.add(snp.getNumHomo1());
		array.add(formatter_l.format(snp.getNumHomo1()
				/ (double) snp.getNumSamples()));
		array.add(snp.getNumHomo2());
		array.add(formatter_l.format(snp.getNumHomo2()
				/ (double) snp.getNumSamples()));
		array.add(snp.getNumHetero());
		array.add(formatter_l.format(snp.getNumHetero()
				/ (double) snp.getNumSamples()));
		array.add(snp.getNumSamples());
		array.add("");
		jsonHapMapArray.add(array);
		if (snp.getHapmaps() != null) {
			// Sorting a copy orders populations by name, ignoring case, without reordering the
			// Snp's own collection.
			List<Hapmap> hapMapList = new LinkedList<Hapmap>(snp.getHapmaps());
			Collections.sort(hapMapList, new Comparator<Hapmap>() {
				public int compare(Hapmap o1, Hapmap o2) {
					return o1.getPopulation().compareToIgnoreCase(
							o2.getPopulation());
				}
			});
			for (Hapmap hapmap : hapMapList) {
				JSONArray hapmaparray = new JSONArray();
				hapmaparray.add(hapmap.getPopulation());
				hapmaparray.add(hapmap.getHomo1());
				hapmaparray.add(hapmap.getHomoFreq1());
				hapmaparray.add(hapmap.getHomo2());
				hapmaparray.add(hapmap.getHomoFreq2());
				hapmaparray.add(hapmap.getHetero());
				hapmaparray.add(hapmap.getHeteroFreq());
				hapmaparray.add(hapmap.getTotal());
				// A chi value of exactly 0 is shown as a fixed string instead of a formatted
				// number.
				if (hapmap.getChi() == 0) {
					hapmaparray.add("<2.06E-9");
				} else {
					hapmaparray.add(formatter_e.format(hapmap.getChi()));
				}
				jsonHapMapArray.add(hapmaparray);
			}
		}
		jsonSNP.element("hapmaps", jsonHapMapArray);
		return jsonSNP;
	}

	/**
	 * Convert JSONArry to HashMap.
	 * 
	 * @param tmp
	 * @return HashMap
	 */
	private HashMap<String, String> getRepMap(JSONArray tmp) {
		// Each element must be an object with "key" and "value"; for a duplicate key, the later
		// value replaces the earlier one.
		HashMap<String, String> newList = new HashMap<String, String>();
		int size = tmp.size();
		for (int i = 0; i < size; i++) {
			JSONObject k = tmp.getJSONObject(i);
			newList.put(k.getString("key"), k.getString("value"));
		}
		return newList;
	}

	/**
	 * Convert JSONArray to LinkedList.
	 * 
	 * @param jsonArray
	 * @return LinkedList
	 */
	private LinkedList<String> jsonToList(JSONArray jsonArray) {
		// Collects the "name" field of each object, in array order.
		LinkedList<String> sample = new LinkedList<String>();
		int size = jsonArray.size();
		for (int i = 0; i < size; i++) {
			JSONObject k = jsonArray.getJSONObject(i);
			sample.add(k.getString("name"));
		}
		return sample;
	}

	/**
	 * Get Requesttype
	 * 
	 * @param request
	 * @return the request type of the request
	 */
	private RequestType getRequestType(HttpServletRequest request) {
		// Reads the "requestType" parameter; a null or unknown value throws from byValue.
		return RequestType.byValue(request.getParameter("requestType"));
	}
}
