/*
 * Logs a user in from the username and password parameters, storing the returned user in the
 * session and answering with a JSON-like success flag. When no username is given but a logout
 * parameter is present, it invalidates the current session instead. GET and POST share
 * processRequest.
 */
package com.ixvono.servlet;

import com.ixvono.database.beans.User;
import com.ixvono.management.AuthenticationManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * For login into the system...
 *
 * 
 */
public class AuthenticationServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(AuthenticationServlet.class);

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
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        String logout = request.getParameter("logout");

        logger.info("user: " + username + "tried to connect");

        // A non-empty username always takes precedence over logout; a request with neither writes
        // nothing.
        if ((username != null) && (username.length() > 0)) {

            User user = null;
            boolean success = false;
            try {
                try {
                    user = AuthenticationManager.loginUser(username, password);
                    // The user attribute is set only when loginUser returns without throwing, so
                    // success stays false on any login exception.
                    request.getSession().setAttribute("loggedInUser", user);
                    success= true;

                } catch (Exception e) {
                    request.getSession().setAttribute("success", false);
                    logger.error("Authentication failes:: ",e);

                    }
                PrintWriter out = response.getWriter();
                // The body is {success: true} or {success: false}, with an unquoted key.
                out.write("{success: " + String.valueOf(success)+"}");
                out.close();
            } catch (IOException e) {
                logger.error("Could not write the login response:: ", e);
            }
        } else if (logout != null) {
            // getSession(false) avoids creating a new session only to invalidate it; the logout
            // reply has no body.
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        }
    }
}
