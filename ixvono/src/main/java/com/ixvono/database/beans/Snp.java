/*
 * Gathers what is stored for one Snp: its name and the names for the homo1, homo2 and hetero
 * calls, counts of samples and calls, percentage figures, creation data, one Hwe, one Study, and
 * sets of discordances, sex records, genotypes and hapmap entries. Every member is a plain
 * accessor that stores and returns values as given, and no count, percentage or set is computed or
 * checked here.
 */
package com.ixvono.database.beans;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Class Snp - a holder for the actual SNP data
 *
 */
public class Snp extends Entity implements Serializable {	
	
	private String name;
	private String nameHomo1;
	private String nameHomo2;
	private String nameHetero;
	private int numMultiple;
	private int numSamples;
	private double procQcSamples;
	private double procCallRate;
	private double procMaf;
	private double procQc;
	/**
	 * These counts pair with nameHomo1, nameHomo2 and nameHetero. Like the percentage fields
	 * above, they are not recomputed when another field changes.
	 */
	private int numHomo1;
	private int numHomo2;
	private int numHetero;
	private Date createdWhen;
	private String insertedBy;
	private String comment;
	private String directory;
	/**
	 * Only one Hwe is kept per Snp, while hapmap entries are held in a set. Each child object also
	 * carries its own Snp reference, which these setters do not update.
	 */
	private Hwe hwe;
	private int numDisc;
	private double procDiscRate;
	/**
	 * Stored as a plain int, with no range or coding enforced here.
	 */
	private int sex;
	private Study study;
	/**
	 * Kept as a plain string beside the hapmaps set; nothing here ties the two together.
	 */
	private String hapmapLookup;
		
	// mappings
	private Set<Discordance> discordances;
	/**
	 * These set fields, like discordances above, start null and stay null until their setters run,
	 * so callers must check before iterating. The setters keep the given set itself, so later
	 * changes to it show through.
	 */
	private Set<Sexsnp> sexsnp;
	private Set<Genotype> genotypes;
	private Set<Hapmap> hapmaps;
	
	public Set<Hapmap> getHapmaps() {
		return hapmaps;
	}

	public void setHapmaps(Set<Hapmap> hapmaps) {
		this.hapmaps = hapmaps;
	}

	public String getHapmapLookup() {
		return hapmapLookup;
	}

	public void setHapmapLookup(String hapmapLookup) {
		this.hapmapLookup = hapmapLookup;
	}
	

	public Set<Genotype> getGenotypes() {
		return genotypes;
	}

	public void setGenotypes(Set<Genotype> genotypes) {
		this.genotypes = genotypes;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getInsertedBy() {
		return insertedBy;
	}

	public void setInsertedBy(String insertedBy) {
		this.insertedBy = insertedBy;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public double getProcQc() {
		return procQc;
	}

	public void setProcQc(double procQc) {
		this.procQc = procQc;
	}

	public int getNumDisc() {
		return numDisc;
	}

	public void setNumDisc(int numDisc) {
		this.numDisc = numDisc;
	}

	public double getProcDiscRate() {
		return procDiscRate;
	}

	public void setProcDiscRate(double procDiscRate) {
		this.procDiscRate = procDiscRate;
	}
	
	public Set<Discordance> getDiscordances() {
		return discordances;
	}
	
	public void setDiscordances(Set<Discordance> discordances) {
		this.discordances = discordances;
	}
	
	public Set<Sexsnp> getSexsnp() {
		return sexsnp;
	}
	
	public void setSexsnp(Set<Sexsnp> sexsnp) {
		this.sexsnp = sexsnp;
	}

	public Study getStudy() {
		return study;
	}

	/**
	 * The parameter named studyId takes a Study object, which is stored directly.
	 */
	public void setStudy(Study studyId) {
		this.study = studyId;
	}

	public Hwe getHwe() {
		return hwe;
	}

	public void setHwe(Hwe hwe) {
		this.hwe = hwe;
	}

	public double getProcMaf() {
		return procMaf;
	}

	public void setProcMaf(double procMaf) {
		this.procMaf = procMaf;
	}

	public int getNumHomo1() {
		return numHomo1;
	}

	public void setNumHomo1(int numHomo1) {
		this.numHomo1 = numHomo1;
	}

	public String getNameHomo1() {
		return nameHomo1;
	}

	public void setNameHomo1(String nameHomo1) {
		this.nameHomo1 = nameHomo1;
	}

	public int getNumHomo2() {
		return numHomo2;
	}

	public void setNumHomo2(int numHomo2) {
		this.numHomo2 = numHomo2;
	}

	public String getNameHomo2() {
		return nameHomo2;
	}

	public void setNameHomo2(String nameHomo2) {
		this.nameHomo2 = nameHomo2;
	}

	public int getNumHetero() {
		return numHetero;
	}

	public void setNumHetero(int numHetero) {
		this.numHetero = numHetero;
	}

	public String getNameHetero() {
		return nameHetero;
	}

	public void setNameHetero(String nameHetero) {
		this.nameHetero = nameHetero;
	}

	public Date getCreatedWhen() {
		return createdWhen;
	}

	public void setCreatedWhen(Date createdWhen) {
		this.createdWhen = createdWhen;
	}
	
	public int getNumSamples() {
		return numSamples;
	}
	
	/**
	 * Stored as given and not taken from the size of the genotypes set.
	 */
	public void setNumSamples(int value) {
		this.numSamples = value;
	}
	
	public double getProcQcSamples() {
		return procQcSamples;
	}
	
	public void setProcQcSamples(double value) {
		this.procQcSamples = value;
	}
	
	public double getProcCallRate() {
		return procCallRate;
	}
	
	public void setProcCallRate(double value) {
		this.procCallRate = value;
	}
	
	public int getNumMultiple() {
		return numMultiple;
	}
	
	public void setNumMultiple(int value) {
		this.numMultiple = value;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Set/Get SEX of the current SNP
	 */
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public int getSex() {
		return this.sex;
	}
}
