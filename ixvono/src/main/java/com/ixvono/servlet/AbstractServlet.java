/*
 * Base servlet giving subclasses helpers that write a complete byte or UTF-8 text body to a
 * response, set its content length and close the stream, dropping any I/O error silently.
 */
package com.ixvono.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet with helpers for writing a response body.
 *
 */
public abstract class AbstractServlet extends HttpServlet {
    protected void setResponse(HttpServletResponse servletResponse, byte[] content) {
            servletResponse.setContentLength(content.length);
            OutputStream outputStream = null;
            try {
                outputStream = servletResponse.getOutputStream();
                outputStream.write(content);
                outputStream.flush();
            } catch (IOException e) {
                //ignore
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
    }

    /**
     * The length set downstream is the UTF-8 byte count, not the character count, so "é" yields a
     * length of 2; the content type is left to the caller.
     */
    protected void setResponse(HttpServletResponse servletResponse, String content) {
        try {
            setResponse(servletResponse, content.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            //ignore
        }
    }
}
