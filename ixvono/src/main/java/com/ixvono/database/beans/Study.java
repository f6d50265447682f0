/*
 * Bean for a study: name, identifier, description, an active flag, a count named numMultiple, and
 * the sets of its samples and SNPs. It holds only getters and setters, and the id comes from
 * Entity.
 */
package com.ixvono.database.beans;

import java.util.Set;

/**
 * A study with its samples and SNPs.
 */
public class Study extends Entity {

	private String name;
	private String identifier;
	private String description;
	private boolean active;
	private int numMultiple;
	/**
	 * The setters store the given sets themselves, without copying, so changes through a returned
	 * set reach this bean.
	 */
	private Set<Sample> samples;
	private Set<Snp> snps;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Bean introspection accepts a get prefix for a boolean property, so the property is still
	 * found as active.
	 */
	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getNumMultiple() {
		return numMultiple;
	}

	public void setNumMultiple(int numMultiple) {
		this.numMultiple = numMultiple;
	}

	public Set<Sample> getSamples() {
		return samples;
	}

	public void setSamples(Set<Sample> samples) {
		this.samples = samples;
	}

	public Set<Snp> getSnps() {
		return snps;
	}

	public void setSnps(Set<Snp> snps) {
		this.snps = snps;
	}
}
