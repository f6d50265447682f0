package com.ixvono.database.beans;

/**
 * A user of the workflow; admin holds the role (0 analyst, 1 admin, 2 lab).
 */
public class User extends Entity {

	private String username;
	/**
	 * Stored and returned exactly as given; this class neither hashes nor checks it.
	 */
	private String password;
	/**
	 * An Integer, so a search by example leaves an unset role out.
	 */
	private Integer admin;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getAdmin() {
		return admin;
	}

	/**
	 * Null leaves the role unset; the values 0 to 2 are not enforced here.
	 */
	public void setAdmin(Integer admin) {
		this.admin = admin;
	}
}
