/*
 * Handles study and sample administration. A multipart request creates a new active study from its
 * form fields and imports sample IDs parsed from the uploaded file, then answers with an HTML
 * textarea holding JSON. Other requests are dispatched on the "requestType" parameter through
 * RequestType.byValue to StudyManagement and SNPManagement calls, and each reply is a JSON string
 * written with setResponse. Request types with no branch end in an IllegalArgumentException.
 */
package com.ixvono.servlet;

import com.ixvono.database.beans.Sample;
import com.ixvono.database.beans.Snp;
import com.ixvono.database.beans.Study;
import com.ixvono.management.ProbeImporter;
import com.ixvono.management.SNPManagement;
import com.ixvono.management.StudyManagement;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;

/**
 * Servlet starting point to import workflow data (e.g. studies, snps, and samples). A "generic" workflow servlet
 * is implemented to support the import of various input parameters. The kind of request is detected by the given
 * parameter "requestType".
 */
public class WorkflowServlet extends AbstractServlet {

	private static final Logger logger = Logger.getLogger(WorkflowServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Main switch which delegates the request based on the request given by the client. Processes data according to
	 * the supported request type. The data can be a form for a study, e.g. a sample ID, SNP data, etc.
	 *
	 * @param request
	 * @param response
	 */
	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				handleFileUpload(request);
				response.setContentType("text/html");
				response.getWriter().write("<html><body><textarea>{\"response\":{\"message\":\"\"},\"success\":true}</textarea></body></html>");
			} catch (Exception e) {
				response.setContentType("text/html");
				try {
					// JSONUtils.quote makes the exception text a quoted JSON string, and escaping
					// & and < keeps it as plain text inside the textarea.
					response.getWriter().write("<html><body><textarea>{\"response\":{\"message\":"
							+ JSONUtils.quote(e.toString()).replace("&", "&amp;").replace("<", "&lt;") + "},\"success\":false}</textarea></body></html>");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			// byValue throws IllegalArgumentException for a missing or unknown value; nothing here
			// catches it.
			RequestType requestType = getRequestType(request);

			// Builds {"data":[...]}, with one object per study and that study's SNPs nested under
			// "snps".
			if (requestType.equals(RequestType.getAllStudies)) {
				logger.info(requestType + " requested");
				List<Study> studies = StudyManagement.getAllStudies();
				JSONObject results = new JSONObject();
				JSONArray studiesJson = new JSONArray();
				for (Study study : studies) {
					JSONObject studyJson = new JSONObject();
					studyJson.element("id", study.getId());
					studyJson.element("name", study.getName());
					studyJson.element("active", study.getActive());
					// A non-empty identifier is sent in parentheses with a leading space, so "ABC"
					// becomes " (ABC)"; an empty one is sent as "". The identifier must not be
					// null.
					if (study.getIdentifier().length() > 0)
						studyJson.element("identifier", " (" + study.getIdentifier() + ")");
					else
						studyJson.element("identifier", "");
					studyJson.element("description", study.getDescription());

					JSONArray snpsJson = new JSONArray();
					for (Snp snp : study.getSnps()) {
						JSONObject snpJson = new JSONObject();
						snpJson.element("name", snp.getName());
						snpJson.element("id", snp.getId());
						snpJson.element("directory", snp.getDirectory());
						snpJson.element("sex", snp.getSex());
						// The flag is 1 when the SNP has a non-empty sexsnp value and 0 otherwise.
						if (snp.getSexsnp().isEmpty()){
							snpJson.element("sexsnp", 0);
						} else {
							snpJson.element("sexsnp", 1);
						}
						snpJson.element("study", snp.getStudy().getId());
						snpsJson.add(snpJson);
					}

					studyJson.element("snps", snpsJson);
					studiesJson.add(studyJson);
				}
				results.element("data", studiesJson);
				setResponse(response, results.toString());
			} else if (requestType.equals(RequestType.getSamplesFromStudy)) {
				// The study id, start and limit are passed on as raw strings for paging.
				setResponse(response, StudyManagement.getSamplesFromStudyFetch(request.getParameter("study.id"),
						request.getParameter("start"), request.getParameter("limit")).toString());
			} else if (requestType.equals(RequestType.getStudy)) {
				setResponse(response, StudyManagement.getStudy(request.getParameter("studyId")).toString());
			} else if (requestType.equals(RequestType.activateStudy)) {
				Study study = StudyManagement.getStudyById(request.getParameter("studyId"));
				StudyManagement.activateStudy(study);
				setResponse(response, "{success: true, message: \"lbActivateStudySuccess\"}");
			} else if (requestType.equals(RequestType.deleteStudy)) {
				String studyId = request.getParameter("studyId");
				// Deletion goes in this order: each SNP of the study, then the study's samples,
				// then the study itself.
				Study studyById = StudyManagement.getStudyById(studyId);
				for(Snp snp : studyById.getSnps()) {
					SNPManagement.deleteSNP(snp);
				}
				StudyManagement.deleteSamplesFromStudy(studyId);
				StudyManagement.deleteStudy(studyById);
				setResponse(response, "{success: true, message: \"lbDeleteStudySuccess\"}");
			} else if (requestType.equals(RequestType.deactivateStudy)) {
				Study study = StudyManagement.getStudyById(request.getParameter("studyId"));
				StudyManagement.deactivateStudy(study);
				setResponse(response, "{success: true, message: \"lbDeactivateStudySuccess\"}");
			} else if (requestType.equals(RequestType.getSampleIds)) {
				setResponse(response, StudyManagement.getSampleIds(request.getParameter("study.id")));
			} else if (requestType.equals(RequestType.updateSample)) {
				Sample sample = StudyManagement.getSampleById(request.getParameter("id"));

				String valueConcentration = request.getParameter("concentration");
				String valueQualityValue = request.getParameter("qualityValue");
				String valueError = request.getParameter("isError");

				// isError is true only for the text "true" in any case, and false when the
				// parameter is missing. Concentration and quality value are stored as given, even
				// when null.
				sample.setIsError(valueError != null && valueError.equalsIgnoreCase("true"));
				sample.setConcentration(valueConcentration);
				sample.setQualityValue(valueQualityValue);

				setResponse(response, StudyManagement.updateSample(sample));

			} else if (requestType.equals(RequestType.insertStudyMin)) {
				String studyName = request.getParameter("study.name");
				String studyIdentifier = request.getParameter("study.identifier");
				String studyDescription = request.getParameter("study.description");

				// Unlike the upload path, this study is created without setting it active.
				Study study = new Study();
				study.setName(studyName);
				study.setIdentifier(studyIdentifier);
				study.setDescription(studyDescription);

				StudyManagement.createStudy(study);
				setResponse(response, "{success: true}");
			} else if (requestType.equals(RequestType.editStudy)) {
				String studyId = request.getParameter("id");
				String studyName = request.getParameter("study.name");
				String studyIdentifier = request.getParameter("study.identifier");
				String studyDescription = request.getParameter("study.description");
				String studyNumMultiple = request.getParameter("study.numMultiple");

				Study study = StudyManagement.getStudyById(studyId);
				// The id parameter is parsed again as an integer, so a non-numeric id throws
				// NumberFormatException.
				study.setId(Integer.parseInt(studyId));
				study.setName(studyName);
				study.setIdentifier(studyIdentifier);
				study.setDescription(studyDescription);
				// An empty value means 0; a missing parameter makes isEmpty throw.
				study.setNumMultiple(studyNumMultiple.isEmpty() ? 0 : Integer.parseInt(studyNumMultiple));
				StudyManagement.updateStudy(study);

				setResponse(response, "{success: true}");

			} else {
				// insertStudy and getStatistics are valid RequestType values but have no branch
				// above, so they also end here.
				throw new IllegalArgumentException("Request Type \"" + requestType + "\" is not supported");
			}
		}
	}

	/**
	 * Creates a study from the uploaded form fields and imports the sample IDs of the uploaded file.
	 *
	 * @param request
	 * @throws FileUploadException
	 * @throws IOException
	 */
	private void handleFileUpload(HttpServletRequest request) throws FileUploadException, IOException {
		// Form fields may arrive in any order; their values are kept in these locals and the study
		// is built only after all parts have been read.
		String studyName = null;
		String studyIdentifier = null;
		String studyDescription = null;
		int studyNumMultiple = 0;
		String studyNumMultipleString = null;

		List<String> sampleIds = null;

		ServletFileUpload upload = new ServletFileUpload();
		FileItemIterator iter =	upload.getItemIterator(request);
		while(iter.hasNext()) {
			FileItemStream item = iter.next();
			String itemName = item.getFieldName();
			InputStream in = item.openStream();

			// Form fields are matched by field name, while the file part is found separately by
			// isFormField, so a field with another name is read by neither branch.
			if (itemName.equals("study.name")) {
				studyName = Streams.asString(in);
			} else if (itemName.equals("study.description")) {
				studyDescription = Streams.asString(in);
			} else if (itemName.equals("study.identifier")) {
				studyIdentifier = Streams.asString(in);
			} else if (itemName.equals("study.numMultiple")) {
				studyNumMultipleString = Streams.asString(in);
				// An empty value gives 0; otherwise parseInt throws on text that is not a number,
				// and the upload fails.
				if (studyNumMultipleString.isEmpty())
					studyNumMultiple = 0;
				else
					studyNumMultiple = Integer.parseInt(studyNumMultipleString);
			}

			if (!item.isFormField()) {
				// If several file parts are sent, each parse replaces the previous list, and only
				// the last file's IDs are imported.
				sampleIds = ProbeImporter.parseSampleIds(in, item.getContentType());
				if (in != null) {
					in.close();
				}
			}
		}

		// The study is created even when no file part was sent; in that case sampleIds stays null
		// and no IDs are imported.
		Study study = new Study();
		study.setName(studyName);
		study.setIdentifier(studyIdentifier);
		study.setDescription(studyDescription);
		study.setNumMultiple(studyNumMultiple);
		study.setActive(true);

		Study stud = StudyManagement.createStudy(study);
		if (sampleIds != null) {
			// Samples are linked to the id of the study that createStudy returned.
			StudyManagement.importSampleIds(sampleIds, stud.getId());
		}
	}

	/**
	 * Gets the enum RequestType from the request by the request parameter "requestType".
	 *
	 * @param request
	 * @return
	 */
	private RequestType getRequestType(HttpServletRequest request) {
		return RequestType.byValue(request.getParameter("requestType"));
	}

	/**
	 * The enum RequestType contains supported request types.
	 */
	private enum RequestType {
		/**
		 * Each constant's string equals its name, so byValue needs the exact, case-sensitive
		 * parameter value.
		 */
		insertStudy("insertStudy"),
		insertStudyMin("insertStudyMin"),
		getAllStudies("getAllStudies"),
		getSamplesFromStudy("getSamplesFromStudy"),
		updateSample("updateSample"),
		getSampleIds("getSampleIds"),
		activateStudy("activateStudy"),
		deactivateStudy("deactivateStudy"),
		deleteStudy("deleteStudy"),
		getStatistics("getStatistics"),
		getStudy("getStudy"),
		editStudy("editStudy");

		private final String requestType;

		RequestType(String type) {
			requestType = type;
		}

		private String getRequestType() {
			return requestType;
		}

		/**
		 * Scans all constants one by one; a null type matches none of them and leads to the
		 * IllegalArgumentException.
		 */
		public static RequestType byValue(String type) {
			for (RequestType requestType : RequestType.values()) {
				if (requestType.getRequestType().equals(type)) {
					return requestType;
				}
			}

			throw new IllegalArgumentException("RequestType \"" + type + "\" is not supported");
		}
	}
}
