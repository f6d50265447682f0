/*
 * Accepts a multipart upload of a sex SNP data file and stores the parsed rows, plus up to two
 * distinct sex values found in them, in the caller's existing session. GET and POST both go to
 * processRequest, which calls handleFileUpload and answers with an HTML page that wraps a JSON
 * object in a textarea, with success true or false. Requests that are not multipart are rejected
 * with an IllegalArgumentException.
 */
package com.ixvono.servlet;

import com.ixvono.management.DataImporter;
import com.ixvono.management.beans.SexSnpHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class SexSnpDataUploadServlet extends AbstractServlet {

    private static final Logger logger = Logger.getLogger(SexSnpDataUploadServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Any exception from handleFileUpload is caught, logged and reported as success false; the
     * message field is empty in both replies. The IllegalArgumentException for a non-multipart
     * request is not caught and leaves doGet or doPost.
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
                    response.getWriter().write("<html><body><textarea>{\"response\":{\"message\":\"\"},\"success\":false}</textarea></body></html>");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                logger.error("Error while handling file upload::", e);
            }
        } else {
            throw new IllegalArgumentException("No data file given for SexSnp");
        }
    }

    /**
     * Parses the uploaded sex SNP data file and collects the genders found in it; both are kept in
     * the user's session for SNPDataServlet.
     *
     * @param request
     * @throws FileUploadException
     * @throws IOException
     */
    private void handleFileUpload(HttpServletRequest request) throws FileUploadException, IOException {

        // The streaming API hands out parts in request order, and each part's stream has to be
        // read before the iterator moves on.
        ServletFileUpload upload = new ServletFileUpload();
        FileItemIterator iter = upload.getItemIterator(request);
        while (iter.hasNext()) {
            FileItemStream item = iter.next();
            InputStream in = item.openStream();
            if (!item.isFormField()) {
                // An empty file name means the file input was submitted without a chosen file; the
                // anonymous FileUploadException subclass aborts the upload and turns the reply
                // into success false.
                if (item.getName().isEmpty()) {
                    throw new FileUploadException("emptyFilename") {
                    };
                }
                ConcurrentHashMap<String, List<SexSnpHolder>> dataList = DataImporter.processFileSexSnp(in, item.getContentType(), item.getName());
                // Only the list under "key" is used; if that entry is absent, holders is null and
                // the loop below throws, which also ends in success false.
                List<SexSnpHolder> holders = dataList.get("key");


                String firstSex="";
                String secondSex="";
                String sex;
                // Collects at most two distinct sex values in order of first appearance. Example:
                // values M, F, M, X give firstSex M and secondSex F, and X only logs an error. If
                // a single value occurs, secondSex stays empty.
                for (int i = 0; i < holders.size(); i++) {
                    // The sex is the second tab-separated field of each holder's text; a holder
                    // with fewer than two fields throws ArrayIndexOutOfBoundsException.
                    sex=holders.get(i).toString().split("\t")[1];
                    //if fisrt location is empty, add the first sex to it
                    if (firstSex.equals("")){
                        firstSex=sex;
                        //if first sex is filled, but not the second one, add it at the second place in the array
                    }else if (!firstSex.equals(sex) && secondSex.equals("")){
                        secondSex=sex;
                    }
                    //else already both locations, check if one if them is the current sex and continue
                    else if (!sex.equals(firstSex) && !sex.equals(secondSex)){
                        logger.error("more than 2 different genders found::");
                    }
                }

                Map<Integer, String> malefemale= new HashMap<>();
                malefemale.put(1, firstSex);
                malefemale.put(2, secondSex);
                // getSession(false) does not create a session, so an upload without an existing
                // session fails here with a NullPointerException.
                request.getSession(false).setAttribute("sexSnpData", holders);
                request.getSession(false).setAttribute("firstSex", firstSex);
                request.getSession(false).setAttribute("secondSex", secondSex);

                if (in != null) {
                    in.close();
                }
            }
        }
    }
}
