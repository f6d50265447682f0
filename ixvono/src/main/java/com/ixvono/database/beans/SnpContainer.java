package com.ixvono.database.beans;

import com.ixvono.management.beans.ExampleHolder;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * A container class for storing all the information about 
 * a particular SNP. It's not persisted nor using entity management
 *
 */
public class SnpContainer {
	
	/**
	 * Holds a SNP with its discordances and raw sample rows for one processing pass; nothing here
	 * is saved.
	 */
	private Snp snp;
	/**
	 * Discordance does not override equals or hashCode in its own code, so whether this set
	 * removes duplicates depends on Entity.
	 */
	private HashSet<Discordance> disc;
	LinkedList<ExampleHolder> data;
	/**
	 * Package-private with no fixed set of values; it defaults to 0 until set.
	 */
	int isOK;
	
	public int getIsOK() {
		return isOK;
	}

	public void setIsOK(int isOK) {
		this.isOK = isOK;
	}

	public Snp getSnp() {
		return snp;
	}

	public void setSnp(Snp snp) {
		this.snp = snp;
	}

	public HashSet<Discordance> getDisc() {
		return disc;
	}

	public void setDisc(HashSet<Discordance> disc) {
		this.disc = disc;
	}

	public LinkedList<ExampleHolder> getData() {
		return data;
	}

	public void setData(LinkedList<ExampleHolder> data) {
		this.data = data;
	}
}
