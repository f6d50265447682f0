/*
 * Holds one population's genotype data as public fields, each with a getter and setter.
 * Frequencies are doubles, while the three per-genotype counts are ints paired with genotype
 * strings.
 */
package com.ixvono.management;

public class KGenomes {

	public String name;
	public double homo1;
	public double hetero;
	public double homo2;
	/**
	 * count is a String, separate from the int per-genotype count fields and from sum.
	 */
	public String count;
	public int sum;
	
	public int homo1Count;
	public String homo1Genotype;
	public int homo2Count;
	public String homo2Genotype;
	public int heteroCount; 
	public String heteroGenotype;
	
	
	
	public int getHomo1Count() {
		return homo1Count;
	}
	public void setHomo1Count(int homo1Count) {
		this.homo1Count = homo1Count;
	}
	public String getHomo1Genotype() {
		return homo1Genotype;
	}
	public void setHomo1Genotype(String homo1Genotype) {
		this.homo1Genotype = homo1Genotype;
	}
	public int getHomo2Count() {
		return homo2Count;
	}
	public void setHomo2Count(int homo2Count) {
		this.homo2Count = homo2Count;
	}
	public String getHomo2Genotype() {
		return homo2Genotype;
	}
	public void setHomo2Genotype(String homo2Genotype) {
		this.homo2Genotype = homo2Genotype;
	}
	public int getHeteroCount() {
		return heteroCount;
	}
	public void setHeteroCount(int heteroCount) {
		this.heteroCount = heteroCount;
	}
	public String getHeteroGenotype() {
		return heteroGenotype;
	}
	public void setHeteroGenotype(String heteroGenotype) {
		this.heteroGenotype = heteroGenotype;
	}
	/**
	 * Sets only the name, the three doubles and count. The per-genotype counts and sum keep 0 and
	 * the genotype strings stay null until their setters run.
	 */
	public KGenomes(String name, double homo1, double hetero, double homo2, String count)
	{
		this.name = name;
		this.homo1 = homo1;
		this.hetero = hetero;
		this.homo2 = homo2;
		this.count = count;
		
	}
	
	/**
	 * Leaves every field at its default, so callers fill it through the setters.
	 */
	public KGenomes()
	{
		
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}


	public double getHomo1() {
		return homo1;
	}

	public void setHomo1(double homo1) {
		this.homo1 = homo1;
	}

	public double getHetero() {
		return hetero;
	}

	public void setHetero(double hetero) {
		this.hetero = hetero;
	}

	public double getHomo2() {
		return homo2;
	}

	public void setHomo2(double homo2) {
		this.homo2 = homo2;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
	public int getSum() {
		return sum;
	}
	public void setSum(int sum) {
		this.sum = sum;
	}
	

}
