/*
 * Holds one sample's id, concentration, quality value, error flag, insert time and Study. Equality
 * and hashing depend only on the sample id, trimmed and case-blind, and equals also accepts an
 * ExampleHolder by its sample name.
 */
package com.ixvono.database.beans;

import com.ixvono.management.beans.ExampleHolder;

import java.util.Date;

/**
 * A POJO object for holding sample information
 *
 */
public class Sample extends Entity {
	
	private String sampleId;
	private String concentration;
	private String qualityValue;
	/**
	 * Boxed Boolean, so it can be null as well as true or false.
	 */
	private Boolean isError;
	private Date insertedWhen;

	private Study study;
	
	public String getSampleId() {
		return sampleId;
	}
	
	public void setSampleId(String sample) {
		this.sampleId = sample;
	}

	public String getConcentration() {
		// Returns an empty string instead of null, so callers can print or concatenate it without
		// a null check. getQualityValue does the same.
		if(concentration == null) return "";
		return concentration;
	}

	public void setConcentration(String concentration) {
		this.concentration = concentration;
	}

	public String getQualityValue() {
		if(qualityValue == null) return "";
		return qualityValue;
	}

	public void setQualityValue(String quality) {
		this.qualityValue = quality;
	}
	
	public Boolean getIsError() {
		return isError;
	}

	public void setIsError(Boolean isError) {
		this.isError = isError;
	}
	
	public Date getInsertedWhen() {
		return insertedWhen;
	}

	public void setInsertedWhen(Date insertedWhen) {
		this.insertedWhen = insertedWhen;
	}

	public Study getStudy() {
		return this.study;
	}

	public void setStudy(Study study) {
		this.study = study;
	}
	
	@Override
	public boolean equals(Object object) {
		if(object instanceof Sample) {
			Sample conc = (Sample)object;
			// Trims both ids and ignores case, so " ab1" equals "AB1 ". A null id on either side
			// throws.
			return this.sampleId.trim().equalsIgnoreCase(conc.getSampleId().trim());
		} else if(object instanceof ExampleHolder) {
			ExampleHolder eh = (ExampleHolder)object;
			return this.sampleId.trim().equalsIgnoreCase(eh.getSampleName().trim());
		} else return false;
	}
	
	/**
	 * Hashes the trimmed id in lower case, so ids differing only in case, which equals matches,
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		return(this.sampleId.trim().toLowerCase().hashCode());
	}
}
