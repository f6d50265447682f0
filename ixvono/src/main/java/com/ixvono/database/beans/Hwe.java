/*
 * Holds per-Snp test figures: a chi-square value, an exact value, three observed genotype counts
 * and the three matching expected values, all stored as given.
 */
package com.ixvono.database.beans;

import java.io.Serializable;

/**
 * The object stores HWE data for statistics
 *
 */
public class Hwe extends Entity implements Serializable {
	
	private double chiSquare;
	private double exact;
	/**
	 * Observed counts are ints while the expected values beside them are doubles. No setter
	 * computes one from the other, so callers must fill both.
	 */
	private int homoObserved1;
	private int homoObserved2;
	private int heteroObserved;
	private double homoExpected1;
	private double homoExpected2;
	private double heteroExpected;
	/**
	 * Link to the owning Snp. Snp.setHwe and this setter each assign only their own side, so both
	 * must be called to keep the two in step.
	 */
	private Snp snp;
	
	public Snp getSnp() {
		return snp;
	}

	public void setSnp(Snp snp) {
		this.snp = snp;
	}

	public double getChiSquare() {
		return chiSquare;
	}

	public void setChiSquare(double chiSquare) {
		this.chiSquare = chiSquare;
	}

	public double getExact() {
		return exact;
	}

	public void setExact(double exact) {
		this.exact = exact;
	}

	public int getHomoObserved1() {
		return homoObserved1;
	}

	public void setHomoObserved1(int homoObserved1) {
		this.homoObserved1 = homoObserved1;
	}

	public int getHomoObserved2() {
		return homoObserved2;
	}

	public void setHomoObserved2(int homoObserved2) {
		this.homoObserved2 = homoObserved2;
	}

	public int getHeteroObserved() {
		return heteroObserved;
	}

	public void setHeteroObserved(int heteroObserved) {
		this.heteroObserved = heteroObserved;
	}

	public double getHomoExpected1() {
		return homoExpected1;
	}

	public void setHomoExpected1(double homoExpected1) {
		this.homoExpected1 = homoExpected1;
	}

	public double getHomoExpected2() {
		return homoExpected2;
	}

	public void setHomoExpected2(double homoExpected2) {
		this.homoExpected2 = homoExpected2;
	}

	public double getHeteroExpected() {
		return heteroExpected;
	}

	public void setHeteroExpected(double heteroExpected) {
		this.heteroExpected = heteroExpected;
	}
}
