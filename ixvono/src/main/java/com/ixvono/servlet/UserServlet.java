/*
 * Runs user-management actions chosen by the "xaction" parameter. Create and update read a JSON
 * object from the "data" parameter, destroy passes "data" unchanged to UserManagement.deleteUser,
 * read lists users for the request locale, and getUser describes the logged-in user from the
 * session. Any exception becomes the reply {success: false}, and an unknown xaction writes no
 * reply.
 */
package com.ixvono.servlet;

import com.ixvono.database.beans.User;
import com.ixvono.management.UserManagement;

import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * Servlet starting point to manage users.
 *
 */
public class UserServlet extends AbstractServlet {
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		processRequest(request, response);
	}

	/**
	 * Handles user requests (create, update, destroy, read, getUser) selected by the parameter "xaction".
	 *
	 * @param request
	 * @param response
	 */
	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
		// A missing xaction makes the equals calls below throw, and the catch block answers
		// success false.
		String x = request.getParameter("xaction");
		Locale rl = request.getLocale();
		String sData = request.getParameter("data");

		try {
			if (x.equals("create")) {
				JSONObject jso = JSONObject.fromObject(sData);
				String username = jso.getString("username");
				String password = jso.getString("password");
				String admin_value = jso.getString("admin_value");
                // The role label becomes a number here, before any check that the label is
                // non-empty.
                int admin = getIdfromAdminValue(admin_value);

				boolean created = false;
				// The user is inserted only when username, password and admin_value are all
				// non-empty; otherwise the reply is success false and nothing is stored.
				if (username.length() > 0 && password.length() > 0) {
					if (admin_value.length() > 0) {
						UserManagement.insertUser(username, password, admin);
						created = true;
					}
				}
				setResponse(response, "{success: " + created + "}");
			} else if (x.equals("update")) {
				JSONObject jso = JSONObject.fromObject(sData);
				String username = jso.getString("username");
				String password = jso.getString("password");
				String admin_value = jso.getString("admin_value");
                int admin = getIdfromAdminValue(admin_value);
				// The project list sent to updateUser is always empty in this servlet.
				String projectsIdListString = "";
				String id = jso.getString("id");

				// An empty password reaches updateUser as an empty string.
				if (password.isEmpty()) {
					UserManagement.updateUser(id, username, "", admin, projectsIdListString);
				} else {
					UserManagement.updateUser(id, username, password, admin, projectsIdListString);
				}

				setResponse(response, "{success: true}");
			} else if (x.equals("destroy")) {
				UserManagement.deleteUser(request.getParameter("data"));
				setResponse(response, "{success: true}");
			} else if (x.equals("read")) {
				setResponse(response, UserManagement.getUsers(rl).toString());
			} else if (x.equals("getUser")) {
				// Needs an existing session holding "loggedInUser"; if either is missing, the
				// dereference throws and the reply is success false.
				User u = (User) request.getSession(false).getAttribute("loggedInUser");
				JSONObject result = new JSONObject();
				result.element("id", u.getId());
				result.element("username", u.getUsername());
				result.element("admin", u.getAdmin());
				setResponse(response, result.toString());
			}
		} catch (Exception e) {
			setResponse(response, "{success: false}");
		}
	}

    /**
     * Matches role labels case-sensitively: "Lab" gives 2, "Admin" 1, "Analyst" 0, and any other
     * text, including an empty one, also gives 0.
     */
    private int getIdfromAdminValue(String admin_value) {
        int admin = 0;

        if (admin_value.equals("Lab"))
            admin = 2;
        if (admin_value.equals("Admin"))
            admin = 1;
        if (admin_value.equals("Analyst"))
            admin = 0;

        return admin;
    }

}
