/*
 * Holds a sample name with its phenotype string; toString renders them tab-separated, and
 * compareTo orders holders by sample name, so sorting a holder whose sample name is null throws
 * NullPointerException.
 */
package com.ixvono.management.beans;

/**
 * SexSnp handling class
 *
 */
public  class SexSnpHolder implements Comparable<SexSnpHolder>{

	private String sampleName;
	private String phenotype;
	
	public String getPhenotype() {
		return phenotype;
	}
	
	public void setPhenotype(String phenotype) {
		this.phenotype = phenotype;
	}
	
	public String getSampleName() {
		return sampleName;
	}
	
	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}
	
	@Override
	public String toString() {
		return sampleName + "\t" + phenotype;
	}

	@Override
	public int compareTo(SexSnpHolder o) {
		return sampleName.compareTo(o.getSampleName());
	}
}
