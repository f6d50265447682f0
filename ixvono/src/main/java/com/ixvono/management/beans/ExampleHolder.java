package com.ixvono.management.beans;

/**
 * One parsed genotype call of an uploaded file. Ordered by sample name, so a sample's calls stand
 * together after sorting.
 */
public class ExampleHolder implements Comparable<ExampleHolder> {

	private String sampleName;
	private String call;
	private String fileName;
	private String well;

	public String getSampleName() {
		return sampleName;
	}

	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}

	public String getCall() {
		return call;
	}

	public void setCall(String call) {
		this.call = call;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getWell() {
		return well;
	}

	public void setWell(String well) {
		this.well = well;
	}

	@Override
	public int compareTo(ExampleHolder o) {
		// Both sample names must be set, since a null one throws NullPointerException. Calls from
		// different files or wells with the same sample name compare as equal.
		return sampleName.compareTo(o.getSampleName());
	}
}
