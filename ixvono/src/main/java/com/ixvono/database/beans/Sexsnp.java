/*
 * Bean for one sex SNP mismatch: the sample id, the genotype and phenotype recorded for it, and
 * the Snp it belongs to. It adds only getters and setters to the id that Entity supplies.
 */
package com.ixvono.database.beans;

/**
 * A sample whose genotype contradicts its phenotype on a sex SNP.
 */
public class Sexsnp extends Entity {

	private String sampleId;
	private String genotype;
	private String phenotype;
	private Snp snp;

	public String getSampleId() {
		return sampleId;
	}

	public void setSampleId(String sampleId) {
		this.sampleId = sampleId;
	}

	public String getGenotype() {
		return genotype;
	}

	public void setGenotype(String genotype) {
		this.genotype = genotype;
	}

	public String getPhenotype() {
		return phenotype;
	}

	public void setPhenotype(String phenotype) {
		this.phenotype = phenotype;
	}

	public Snp getSnp() {
		return snp;
	}

	public void setSnp(Snp snp) {
		this.snp = snp;
	}
}
