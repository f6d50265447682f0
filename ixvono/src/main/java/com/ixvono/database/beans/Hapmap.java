/*
 * Stores per-population genotype figures tied to one Snp: three counts held as doubles, three
 * frequencies, a total and a chi value. Every setter stores its value as given and nothing is
 * derived or checked here, so keeping the frequencies, counts and total consistent is up to the
 * caller.
 */
package com.ixvono.database.beans;

import java.io.Serializable;

public class Hapmap extends Entity implements Serializable {	
	
	private String population;
	private double homo1;
	private double homo2;
	private double hetero;
	private double homoFreq1;
	private double homoFreq2;
	private double heteroFreq;
	private int total;
	private double chi;
	/**
	 * Back-reference to the owning Snp. Setting it does not add this entry to that Snp's hapmaps
	 * set, and adding it to the set does not set this field.
	 */
	private Snp snp;
	
	public Snp getSnp() {
		return snp;
	}
	
	public double getHomoFreq1() {
		return homoFreq1;
	}
	
	public void setHomoFreq1(double value) {
		this.homoFreq1 = value;
	}
	
	public double getHomoFreq2() {
		return homoFreq2;
	}
	
	public void setHomoFreq2(double value) {
		this.homoFreq2 = value;
	}
	
	public double getHeteroFreq() {
		return heteroFreq;
	}
	
	public void setHeteroFreq(double value) {
		this.heteroFreq = value;
	}

	public void setSnp(Snp snp) {
		this.snp = snp;
	}
	
	public String getPopulation() {
		return population;
	}
	
	public void setPopulation(String value) {
		this.population = value;
	}
	
	public double getHomo1() {
		return homo1;
	}
	
	public void setHomo1(double value) {
		this.homo1 = value;
	}
	
	public double getHomo2() {
		return homo2;
	}
	
	public void setHomo2(double value) {
		this.homo2 = value;
	}
	
	public double getHetero() {
		return hetero;
	}
	
	public void setHetero(double value) {
		this.hetero = value;
	}
	
	public int getTotal() {
		return total;
	}

	public void setTotal(int value) {
		this.total = value;
	}

	public double getChi() {
		return chi;
	}

	public void setChi(double value) {
		this.chi = value;
	}
}
