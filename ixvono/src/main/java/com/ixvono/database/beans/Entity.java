package com.ixvono.database.beans;

import java.io.Serializable;

/**
 * Base of every bean: the database id. Equality stays the object's own identity.
 */
public abstract class Entity implements Serializable {

	/**
	 * A primitive int, so a bean that has not been saved reads 0 rather than null.
	 */
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
