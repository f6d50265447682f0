/*
 * Creates, updates, deletes and lists users through DatabaseUtils. Passwords are lowercased and
 * then MD5-hashed before storage, so any code checking a password must apply the same two steps to
 * match. The list is returned as {"data":[...]}, and each user's role number gets a label from the
 * "workflow" resource bundle for the caller's locale.
 */
package com.ixvono.management;

import com.ixvono.database.DatabaseUtils;
import com.ixvono.database.beans.User;
import com.ixvono.util.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class UserManagement {

	private static final Logger	logger	= Logger.getLogger(StudyManagement.class);

	public static void insertUser(String username, String password, int admin) {
		User user = new User();
		logger.info("user: " + username + "  " + admin + "::::::");
		user.setUsername(username);
		user.setPassword(StringUtils.encodeMD5(password.toLowerCase()));
		user.setAdmin(admin);

		DatabaseUtils.add(user);
	}

	/**
	 * Integer.parseInt(id) throws NumberFormatException for a non-numeric id. A password that is
	 * blank or only whitespace keeps the stored hash instead of hashing an empty string.
	 */
	public static void updateUser(String id, String username, String password, int admin, String action) {
		if (password.trim().length() == 0) {
			// Keep the stored password when none is given
			User user = new User();
			user.setId(Integer.parseInt(id));
			String password1 = getUserFromId(id, username);
			user.setAdmin(admin);
			user.setUsername(username);
			if (password1 != null)
				user.setPassword(password1);

			DatabaseUtils.merge(user);
		} else {
			User user = new User();
			user.setId(Integer.parseInt(id));
			user.setUsername(username);
			user.setPassword(StringUtils.encodeMD5(password.toLowerCase()));

			user.setAdmin(admin);

			DatabaseUtils.update(user);

		}
	}

	/**
	 * Returns the stored hash when the id lookup yields exactly one user, and "" otherwise.
	 */
	private static String getUserFromId(String id, String username) {
		List<User> users = DatabaseUtils.getbyId(User.class, Integer.parseInt(id));
		String password = "";
		if (users.size() == 1)

			password = (users.get(0).getPassword());

		return password;
	}

	public static void deleteUser(String id) {
		DatabaseUtils.delete(DatabaseUtils.get(User.class, Integer.parseInt(id)));
	}

	public static JSONObject getUsers(Locale locale) {
		ResourceBundle lang = ResourceBundle.getBundle("workflow", locale);

		List<User> users = DatabaseUtils.getAllEntities(User.class);
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		for (User userDB : users) {
			JSONObject object = new JSONObject();
			object.element("id", userDB.getId());
			object.element("username", userDB.getUsername());
			object.element("admin_id", userDB.getAdmin());

			// Role 0 is analyst, 1 is admin and 2 is lab. Any other value leaves "admin_value"
			// unset.
			switch (userDB.getAdmin()) {

			case 0:
				object.element("admin_value", lang.getString("lbUserRoleAnalyst"));
				break;

			case 1:
				object.element("admin_value", lang.getString("lbUserRoleAdmin"));
				break;

			case 2:

				object.element("admin_value", lang.getString("lbUserRoleLab"));
				break;

			}

			array.add(object);
		}
		result.element("data", array);

		return result;
	}
}
