/*
 * Holds one sample's discordance record for a Snp: sample id, call name, well, file name, a
 * discordant flag and a reference back to the Snp. Records sort by sample id only.
 */
package com.ixvono.database.beans;

public class Discordance extends Entity implements Comparable<Discordance>{
	
	private String sampleId;
	private String callName;
	private String well;
	private String fileName;
	private boolean discordant;
	private Snp snp;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSampleId() {
		return sampleId;
	}

	public void setSampleId(String sampleId) {
		this.sampleId = sampleId;
	}
	
	public String getCallName() {
		return callName;
	}

	public void setCallName(String callName) {
		this.callName = callName;
	}
	
	public String getWell() {
		return well;
	}

	public void setWell(String well) {
		this.well = well;
	}
	
	public boolean isDiscordant() {
		return discordant;
	}

	public void setDiscordant(boolean discordant) {
		this.discordant = discordant;
	}
	
	public Snp getSnp() {
		return snp;
	}

	public void setSnp(Snp snp) {
		this.snp = snp;
	}

	@Override
	public int compareTo(Discordance discordance) {
		return this.sampleId.compareTo(discordance.getSampleId());
	}
}
