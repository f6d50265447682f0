/*
 * Serves file downloads selected by the downloadType parameter: a study report CSV, SNP genotype
 * data in several formats, or plate layout files for a robot as CSV or zip. processRequest runs
 * three independent checks on downloadType. Each one fetches data through StudyManagement or
 * SNPManagement, sets content type and Content-Disposition headers, and writes the bytes to the
 * response stream. For genotypes, request flags decide between a single tab-separated file, one
 * Excel file, or a zip built here or by SNPManagement.
 */
package com.ixvono.servlet;

import com.ixvono.database.beans.Snp;
import com.ixvono.database.beans.Study;
import com.ixvono.management.SNPManagement;
import com.ixvono.management.StudyManagement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Handles downloads of study reports, SNP genotype data and robot CSV files
 *
 * 
 */
public class DownloadServlet extends HttpServlet {

    private static final String ATTACHMENT_FILENAME = "attachment;filename=";
    private static final String APPLICATION_ZIP = "application/zip";
    private static final String APPLICATION_VND_MS_EXCEL = "application/vnd.ms-excel";
    private static final String TEXT_CSV = "text/csv";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";

    private static final Logger logger = Logger.getLogger(DownloadServlet.class);
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        processRequest(request, response);
    }

    /**
     * Method to handle the Servlet Request.
     */
    private void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        // downloadType must be present; a missing parameter throws NullPointerException at the
        // first equals call. Only one of report, genotypes and roboter-csv can match, and any
        // other value writes nothing.
        final String downloadType = request.getParameter("downloadType");

        // A fixed US locale is handed to every SNPManagement writer below rather than the server's
        // default locale.
        Locale locale = Locale.US;

        OutputStream outputStream = null;

        String filename = null;

        getServletContext().getMimeType("");

        String contentDisposition = null;
        byte[] bytes = null;

        ZipOutputStream zp = null;

        if (downloadType.equals("report")) {
            String sampleIds = request.getParameter("sampleIds");
            Study study = StudyManagement.getStudyById(request.getParameter("studyId"));
            // File name is identifier_name_report.csv, e.g. S1_Pilot_report.csv for identifier S1
            // and name Pilot.
            contentDisposition =ATTACHMENT_FILENAME + study.getIdentifier() + "_"
                        + study.getName() + "_report.csv";
            // The report content comes from the sampleIds parameter alone; the study is used only
            // for the file name.
            bytes = StudyManagement.getReport(sampleIds);
            response.setContentType(TEXT_CSV);
            response.setHeader(CONTENT_DISPOSITION, contentDisposition);
            try {
                outputStream = response.getOutputStream();
                outputStream.write(bytes);

            } catch (IOException exc) {
                exc.printStackTrace();
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
        if (downloadType.equals("genotypes")) {
            String snpIdAsString = request.getParameter("snpId");
            boolean genotypesCheck = request.getParameter("genotypes") != null;
            boolean summaryCheck = request.getParameter("summary") != null;
            boolean check = request.getParameter("excel") != null;
            boolean hapmapCheck = request.getParameter("hapmap") != null;
            // The loop fills cbs[0] to cbs[14] from cb1 to cb15 and cbs[15] comes from cb16, so
            // index i holds parameter cb(i+1); the array only reaches writeExcelSummaryTotal.
            boolean[] cbs = new boolean[16];
            for (int i = 1; i < 16; i++) {
                cbs[i - 1] = request.getParameter("cb" + i) != null;
            }
            cbs[15] = request.getParameter("cb16") != null;
            String export = request.getParameter("export");
            // zipped is true whenever at least two of excel, summary, genotypes and hapmap are
            // set; e.g. excel plus hapmap gives a zip, while summary alone gives one .tsv file.
            boolean zipped = ((check && summaryCheck)
                    || (check && genotypesCheck) || (check && hapmapCheck)
                    || (summaryCheck && genotypesCheck) || (summaryCheck && hapmapCheck) || (genotypesCheck && hapmapCheck));
            // suffix and contentType never change, so every single-file genotype download is
            // text/csv with a .tsv name.
            String suffix = ".tsv";
            String contentType = TEXT_CSV;
            filename = "";

            String multi = request.getParameter("multi");
            Snp snp = null;

            Vector<String> vcSNP = new Vector<String>();
            // multi is compared with the literal text null, so a single SNP is meant when the
            // client sends that string; a missing multi parameter throws NullPointerException.
            if (multi.equals("null")) {
                snp = SNPManagement.getSnpById(snpIdAsString);
            } else {
                int snp_id = 0;
                // snpId is split on whitespace; tokens that are "undefined" or that
                // SNPManagement.getInteger cannot turn into an integer are logged and left out of
                // vcSNP.
                StringTokenizer st = new StringTokenizer(snpIdAsString);
                String token = "";
                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    if (!token.equals("undefined")) {
                        try {
                            snp_id = Integer.valueOf(SNPManagement.getInteger(token));
                            vcSNP.add(token);
                        } catch (Exception exc) {
                            logger.error("wrong SNPID value " + token);
                        }
                    } else {
                        logger.error("wrong SNPID value " + token);
                    }
                }

                try {
                    // The first valid SNP drives the headers and the zipped and single-format
                    // branches; with no valid token, get(0) throws and snp becomes null.
                    snp = SNPManagement.getSnpById(vcSNP.get(0));
                } catch (Exception exc) {
                    snp = null;
                }
            }
            if (snp != null) {

                // The combined zip is written entirely by getAllZipDownload from the first SNP,
                // even in multi mode.
                if (zipped) {
                    response.setContentType(APPLICATION_ZIP);
                    response.setHeader(CONTENT_DISPOSITION,
                            ATTACHMENT_FILENAME + snp.getName() + ".zip");
                    SNPManagement.getAllZipDownload(response.getOutputStream(), snp,
                            check, genotypesCheck, summaryCheck, hapmapCheck, locale);
                } else if (check) {
                    if (multi.equals("null")) {  // download only one SNP
                        response.setContentType(APPLICATION_VND_MS_EXCEL);
                        response.setHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME
                                + snp.getName() + ".xls");
                        SNPManagement.writeExcelSummary(snp, response.getOutputStream(), locale);
                    } else {			// adding a zipfile
                        response.setContentType(APPLICATION_ZIP);
                        response.setHeader(CONTENT_DISPOSITION,
                                ATTACHMENT_FILENAME + export + ".zip");
                        // Each SNP's summary is built in memory first so it can be written into
                        // its zip entry in one piece.
                        zp = new ZipOutputStream(response.getOutputStream());
                        ZipEntry qcExcelEntr = null;
                        for (int i = 0; i < vcSNP.size(); i++) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            snp = SNPManagement.getSnpById(vcSNP.get(i));
                            SNPManagement.writeExcelSummary(snp, out, locale);
                            try {
                                qcExcelEntr = new ZipEntry(snp.getName()
                                        + "_" + snp.getDirectory() + ".xls");
                                zp.putNextEntry(qcExcelEntr);
                                zp.write(out.toByteArray());
                            } catch (Exception e) {

                                // ZipOutputStream rejects a second entry with the same name, so on
                                // failure the entry is retried with the SNP id appended, e.g.
                                // rs1_dirA.xls becomes rs1_dirA_42.xls.
                                qcExcelEntr = new ZipEntry(snp.getName()
                                        + "_" + snp.getDirectory() + "_"
                                        + snp.getId() + ".xls");
                                zp.putNextEntry(qcExcelEntr);
                                zp.write(out.toByteArray());
                                e.printStackTrace();
                            }

                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // After the per-SNP files, the zip gets two workbooks covering all of
                        // vcSNP, named from the export parameter.
                        SNPManagement.writeExcelGenotypesOverview(vcSNP, out, locale);
                        qcExcelEntr = new ZipEntry(export
                                + "_genotypesOverview" + ".xls");
                        zp.putNextEntry(qcExcelEntr);
                        zp.write(out.toByteArray());

                        ByteArrayOutputStream outTotal = new ByteArrayOutputStream();
                        SNPManagement.writeExcelSummaryTotal(vcSNP, outTotal, locale, cbs);
                        qcExcelEntr = new ZipEntry(export + "_summaryTotal"
                                + ".xls");
                        zp.putNextEntry(qcExcelEntr);
                        zp.write(outTotal.toByteArray());

                        zp.closeEntry();

                        try {
                            // Closing finishes the zip directory and also closes the response
                            // stream underneath it.
                            zp.close();
                        } catch (IOException exc) {
                            exc.printStackTrace();
                        }
                    }
                } else if (genotypesCheck) {
                    // The single-format branches only fill bytes and a file-name infix; the
                    // writing happens in the shared block below.
                    bytes = SNPManagement.getGenotypeDownload(snp, locale);

                } else if (hapmapCheck) {
                    bytes = SNPManagement.getHapmapDownload(snp, locale);				
                    filename = "_HapMap";
                } else if (summaryCheck) {
                    bytes = SNPManagement.getSummaryDownload(snp, locale);				
                    filename = "_QC";
                }
            }
            try {
                // On the plain path, bytes stays null when no SNP was found or no format flag was
                // set, which becomes a 404; the Excel and zip paths have already written their
                // output and skip this block.
                if (!check && !zipped && bytes == null) {
                    // no such SNP, or no format chosen
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else if (!check && !zipped) {
                    // Name is the SNP name, the infix and .tsv, e.g. rs1_QC.tsv for summary or
                    // rs1.tsv for genotypes.
                    contentDisposition = ATTACHMENT_FILENAME + snp.getName()
                            + filename + suffix;
                    response.setContentType(contentType);
                    response.setHeader(CONTENT_DISPOSITION, contentDisposition);
                    outputStream = response.getOutputStream();
                    outputStream.write(bytes);
                }
            } catch (IOException exc) {
                exc.printStackTrace();
            } finally {
                if (outputStream != null && !check) {
                    outputStream.close();
                }
            }
        }
        if (downloadType.equals("roboter-csv")) {
            String studyId = request.getParameter("studyId");
            String plateId = request.getParameter("layoutNr");
            String type = request.getParameter("type");
            Study study = StudyManagement.getStudyById(studyId);
            // type zip returns every plate layout of the study in one archive with a quoted file
            // name; any other type needs layoutNr to be an integer, otherwise parseInt throws
            // NumberFormatException.
            if (type.equals("zip")) {
                contentDisposition =  "attachment;filename=\"" + study.getIdentifier() + "_"
                        + study.getName() + ".zip\"";
                response.setContentType("application/octet-stream");
                response.setHeader(CONTENT_DISPOSITION, contentDisposition);
                bytes = StudyManagement.getPlateLayoutZip(study);
            } else {
                contentDisposition = ATTACHMENT_FILENAME + study.getIdentifier() + "_"
                        + study.getName() + "_" + plateId + ".csv";
                response.setContentType(TEXT_CSV);
                response.setHeader(CONTENT_DISPOSITION, contentDisposition);
                bytes = StudyManagement.getPlateLayout(study, Integer.parseInt(plateId));
            }
            try {
                outputStream = response.getOutputStream();
                outputStream.write(bytes);
            } catch (IOException exc) {
                exc.printStackTrace();
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
    }
}
