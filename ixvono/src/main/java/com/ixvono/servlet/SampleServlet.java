/*
 * Imports study samples from an uploaded file: a multipart request carries a "study.id" field, a
 * "datatype" field and a file. handleFileUpload streams the form items, keeps the file bytes until
 * every field has been read, then chooses one of two ProbeImporter parsers by data type and passes
 * any parsed samples to StudyManagement.importSamples. Requests that are not multipart get no
 * action and an empty response.
 */
package com.ixvono.servlet;

import com.ixvono.management.ProbeImporter;
import com.ixvono.management.StudyManagement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

public class SampleServlet extends HttpServlet {

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
		// Commons FileUpload treats only POST requests as multipart, so a GET always ends without
		// importing anything.
		processRequest(req, resp);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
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
			HttpServletResponse response) throws IOException {
		// Check that we have a file upload request
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		// Failures while reading or parsing the upload are answered with status 400 and the
		// exception message.
		if (isMultipart) {
			try {
				handleFileUpload(request);
			} catch (FileUploadException e) {
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void handleFileUpload(HttpServletRequest request)
			throws FileUploadException, IOException {
		// The streaming API writes no temporary files, so each item's stream has to be read before
		// the iterator advances.
		ServletFileUpload upload = new ServletFileUpload();
		FileItemIterator iter = upload.getItemIterator(request);
		String studyId = null;
		String dataType = null;
		HashMap samples = new HashMap();
		byte[] file = null;
		while (iter.hasNext()) {
			FileItemStream item = iter.next();
			String name = item.getFieldName();
			InputStream stream = item.openStream();
			if (name.equals("study.id")) {
				studyId = Streams.asString(stream);
			} else if (name.equals("datatype")) {
				dataType = Streams.asString(stream);
			}
			// Any non-form item is taken as the file; if several files are sent, the last one read
			// replaces the earlier ones.
			if (!item.isFormField()) {
				// parsed once every field is read, as the file may come before the datatype
				file = stream.readAllBytes();
			}
		}
		if (file != null) {
			// "nanodrop" in any letter case selects that parser; any other value, including a
			// missing datatype, uses the Nanoquand parser.
			if ("nanodrop".equalsIgnoreCase(dataType)) {
				samples = ProbeImporter.parseSamplesNanodrop(new ByteArrayInputStream(file));
			} else {
				// default
				samples = ProbeImporter.parseSamplesNanoquand(new ByteArrayInputStream(file));
			}
		}
		// do import
		if (samples.size() > 0) {
			// Called only when parsing produced at least one sample, so an empty or missing file
			// imports nothing.
			StudyManagement.importSamples(studyId, samples);
		}
	}
}
