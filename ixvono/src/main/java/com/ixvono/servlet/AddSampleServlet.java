/*
 * Accepts a multipart upload of sample identifiers plus a study id and adds those identifiers to
 * that study, answering with a JSON success flag wrapped in an HTML textarea. GET and POST both go
 * through processRequest, which calls handleFileUpload and reports any exception from parsing or
 * import as success false; a non-multipart request gets no body.
 */
package com.ixvono.servlet;

import com.ixvono.management.ProbeImporter;
import com.ixvono.management.StudyManagement;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * For uploading sampleIds to an existing Study
 *
 * 
 */
public class AddSampleServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);
	}

	private void processRequest(HttpServletRequest request,
			HttpServletResponse response) {

		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		if (isMultipart) {
			try {
				handleFileUpload(request);
				response.setContentType("text/html");
				Writer out = response.getWriter();
				String list = "<html><body><textarea>{\"response\":{\"message\":\"\"},\"success\":true}" + "</textarea></body></html>";
				out.write(list);
			} catch (Exception e) {
				response.setContentType("text/html");

				String list = "<html><body><textarea>{\"response\":{\"message\": \"\"},\"success\":false}" + "</textarea></body></html>";

				try {
					Writer out = response.getWriter();
					out.write(list);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private void handleFileUpload(HttpServletRequest request)
			throws FileUploadException, IOException {

		ServletFileUpload upload = new ServletFileUpload();
		// Streaming iteration: each part's stream has to be read before next() is called, which is
		// why the study id and the identifiers are read inside the loop.
		FileItemIterator iter = upload.getItemIterator(request);
		String studyId = null;
		List<String> identifiers = new LinkedList<String>();
		while (iter.hasNext()) {
			FileItemStream item = iter.next();
			String name = item.getFieldName();
			InputStream stream = item.openStream();
			if (name.equals("study.id")) {
				studyId = Streams.asString(stream);
			}
			if (!item.isFormField()) {
				// Each file part replaces the identifier list, so with several files only the last
				// one is imported.
				identifiers = ProbeImporter.parseSampleIds(stream, item.getContentType());
			}

		}
		if (identifiers.size() > 0) {
			// Integer.valueOf throws NumberFormatException when no study.id field was sent, which
			// processRequest turns into a success false reply; an empty identifier list skips the
			// import entirely.
			StudyManagement.importSampleIds(identifiers, Integer.valueOf(studyId));
		}
	}
}
