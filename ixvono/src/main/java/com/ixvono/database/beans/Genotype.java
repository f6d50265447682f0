/*
 * Holds one genotype string for one sample plus a reference to its Snp. Sorting uses only the
 * sample id, so equal ids compare as 0 and a null id throws.
 */
package com.ixvono.database.beans;

public class Genotype extends Entity implements Comparable<Genotype> {
	
	private Snp snp;
	private String genotype;
	private String sampleId;

	public Snp getSnp() {
		return snp;
	}

	public void setSnp(Snp snp) {
		this.snp = snp;
	}

	public String getGenotype() {
		return genotype;
	}

	public void setGenotype(String genotype) {
		this.genotype = genotype;
	}

	public String getSampleId() {
		return sampleId;
	}

	public void setSampleId(String sampleId) {
		this.sampleId = sampleId;
	}

	@Override
	public int compareTo(Genotype genotype) {
		return this.sampleId.compareTo(genotype.getSampleId());
	}
}
