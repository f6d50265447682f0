/*
 * Receives a multipart data file upload and passes the file stream to DataImporter together with
 * the chosen buttonMethod, storing the resulting map in the session as newDataList. processRequest
 * wraps the outcome in a JSON success flag inside an HTML textarea. A non-multipart request is
 * rejected with IllegalArgumentException.
 */
package com.ixvono.servlet;

import com.ixvono.management.DataImporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;

/**
 * Class that handles all Upload functionalities
 *
 * 
 */
public class DataUploadServlet extends AbstractServlet {
	private static final Logger logger = Logger.getLogger(DataUploadServlet.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.processRequest(request, response);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		this.processRequest(req, res);
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			try {
				handleFileUpload(request);
				response.setContentType("text/html");
				Writer out = response.getWriter();
				String list = "<html><body><textarea>{\"response\":{" + 
						"\"message\":\"\"},\"success\":true}" + "</textarea></body></html>";
				out.write(list);
			} catch (Exception e) {
				response.setContentType("text/html");
				String list = "<html><body><textarea>{\"response\":{"
						+ "\"message\":\""
						+ "\"},\"success\":false}" + "</textarea></body></html>";
				try {
					Writer out = response.getWriter();
					out.write(list);
				} catch (IOException e1) {
				}
				logger.error("Error while handling file upload::", e);
			}
		} else {
			throw new IllegalArgumentException("No data file given");
		}
	}

	private void handleFileUpload(HttpServletRequest request) throws FileUploadException, Exception{
		ServletFileUpload upload = new ServletFileUpload();
		FileItemIterator iter = upload.getItemIterator(request);
        ConcurrentHashMap snpCMap = null;
		String buttonMethod="";
		String snpDirectory="";
		while (iter.hasNext()) {
			FileItemStream item = iter.next();
			InputStream stream = item.openStream();
			// Form fields are read in the order the browser sends them, so buttonMethod and
			// snpDirectory only affect file parts that come after them in the form; until then
			// both are empty strings.
			if(item.getFieldName().equals("buttonMethod")){
				buttonMethod=Streams.asString(stream);
			}
			if(item.getFieldName().equals("snpDirectory")){
				snpDirectory=Streams.asString(stream);
			}
			if (!item.isFormField()) {
				// Each file part needs an existing session, since getSession(false) is used, and a
				// non-empty file name; an empty name, as sent when no file is chosen, aborts with
				// FileUploadException.
				if(!item.getName().isEmpty()){
					// buttonMethod 1 and 4 clear labelfolder, 2 sets it to snpDirectory, and 3
					// aborts before any import so the client receives success false.
					if(buttonMethod.equals("1")){
						request.getSession(false).setAttribute("labelfolder", "");
					}
					if(buttonMethod.equals("2")){
						request.getSession(false).setAttribute("labelfolder", snpDirectory);
					}
					if (buttonMethod.equals("3")){
						throw new FileUploadException();
					}
					if (buttonMethod.equals("4")){
						request.getSession(false).setAttribute("labelfolder", "");
					}
					snpCMap = DataImporter.processFile(stream, item.getContentType(),
							buttonMethod, item.getName());
					// With several file parts, each import overwrites newDataList, so the session
					// keeps only the last map.
					request.getSession(false).setAttribute("newDataList", snpCMap);
					if(stream!=null){
						stream.close();
						}
				} else {
					throw new FileUploadException("emptyFilename") {};
				}

			}
		}
	}
}
