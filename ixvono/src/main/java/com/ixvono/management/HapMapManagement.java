/*
 * Fetches HapMap genotype counts and frequencies for one Snp from a BioMart martservice and stores
 * them. writeHapMap sends the query and maps each returned population row onto the snp's two
 * homozygous genotypes. It scores each row with calcHapmapChi against the snp's own Hwe counts and
 * saves the collected Hapmap rows through DatabaseUtils in one call.
 */
package com.ixvono.management;

import com.ixvono.database.DatabaseUtils;
import com.ixvono.database.beans.Hapmap;
import com.ixvono.database.beans.Hwe;
import com.ixvono.database.beans.Snp;
import com.ixvono.management.util.CalcUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

public class HapMapManagement {

	public static void writeHapMap(Snp snp) throws Exception {

		/* ****CONSTRUCT XML**** */
		Set<Hapmap> result = new HashSet<Hapmap>();
		String data = null;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<!DOCTYPE Query>");
		xml.append("<Query  virtualSchemaName = \"rel27_NCBI_Build36\" formatter = \"TSV\" header = \"0\" uniqueRows = \"0\" count = \"\" datasetConfigVersion = \"0.6\" >");
		xml.append("\t<Dataset name = \"hm27_variation\" interface = \"default\" >");
		// The lookup value goes into the XML as it stands.
		xml.append("\t\t<Filter name = \"marker_name\" value = \""
				+ snp.getHapmapLookup() + "\"/>");
		xml.append("\t\t<Attribute name = \"otherhom_gt\" />");
		xml.append("\t\t<Attribute name = \"refhom_gt\" />");
		xml.append("\t\t<Attribute name = \"het_gt\" />");
		xml.append("\t\t<Attribute name = \"otherhom_gtfreq\" />");
		xml.append(" \t<Attribute name = \"refhom_gtfreq\" />");   
		xml.append("\t\t<Attribute name = \"het_gtfreq\" />");
		xml.append("\t\t<Attribute name = \"otherhom_gtcount\" />");
		xml.append("\t\t<Attribute name = \"refhom_gtcount\" />");
		xml.append("\t\t<Attribute name = \"het_gtcount\" />");
		xml.append("\t\t<Attribute name = \"total_gtcount\" />");
		xml.append("\t\t<Attribute name = \"pop_code_genotype\" />");
		xml.append("\t</Dataset>");
		xml.append("</Query>");
		data = xml.toString();
		// The whole XML document is URL-encoded so that it travels as the single query parameter.
		data = URLEncoder.encode(data, "UTF-8");

		/* ****SEND QUERY AND READ RESULTS**** */
		// The system property snpflow.hapmap.url points this at another martservice.
		URL url = new URL(
				System.getProperty("snpflow.hapmap.url", "http://hapmap.ncbi.nlm.nih.gov/biomart/martservice") + "?query="
						+ data);
		BufferedReader in = new BufferedReader(new InputStreamReader(
				url.openStream()));
		String line;

		// Every line is parsed as a data row. A row with fewer than 11 tab-separated fields throws
		// ArrayIndexOutOfBoundsException.
		while ((line = in.readLine()) != null) {

			String[] r = line.split("\t");

			// r[0] - genotype used for the homozygosity mapping
			// r[3],r[4],r[5] - frequencies of the two homozygous genotypes and the heterozygous one
			// r[6],r[7],r[8] - counts of the two homozygous genotypes and the heterozygous one
			// r[9] - number of participants,  r[10] - population code

			Hapmap hap = new Hapmap();
			
			//Initialize
			String temp = r[0].replace("/", ""); 
			double homo1 = 0.0;
			double hetero = 0.0;
			double homo2 = 0.0;
			double homoFreq1 = 0.0;
			double heteroFreq = 0.0;
			double homoFreq2 = 0.0;
			
			//Determine the mapping for homozygosity
			if (temp.equals(snp.getNameHomo1())) {
				// The attribute order puts otherhom_gt first, so r[3] and r[6] belong to the
				// genotype in r[0]. Example: r[0] "A/A" becomes "AA"; if the snp's first
				// homozygous name is "AA", r[6] and r[3] fill homo1.
				homo1 = Double.parseDouble(r[6]);
				homoFreq1= Double.parseDouble(r[3]);
				
				homo2 = Double.parseDouble(r[7]);
				homoFreq2= Double.parseDouble(r[4]);
					
			} else if (temp.equals(snp.getNameHomo2())) {
				// r[0] matches the second homozygous name, so the otherhom columns go to homo2 and
				// the refhom columns to homo1.
				homo1 = Double.parseDouble(r[7]);
				homoFreq1= Double.parseDouble(r[4]);
				
				homo2 = Double.parseDouble(r[6]);
				homoFreq2= Double.parseDouble(r[3]);
			
			}else if (temp.equals("AA") &&  snp.getNameHomo1().equals("TT") || temp.equals("CC") &&  snp.getNameHomo1().equals("GG"))
			{
				// These branches accept the complementary strand, pairing AA with TT and CC with
				// GG. They then assign columns exactly as the direct matches above do.
				homo1 = Double.parseDouble(r[6]);
				homoFreq1=  Double.parseDouble(r[3]);
				
				homo2 = Double.parseDouble(r[7]);
				homoFreq2= Double.parseDouble(r[4]);
				
			} else if (temp.equals("AA") && snp.getNameHomo2().equals("TT") || temp.equals("CC") && snp.getNameHomo2().equals("GG")) {
				homo1 = Double.parseDouble(r[7]);
				homoFreq1=  Double.parseDouble(r[4]);
				
				homo2 = Double.parseDouble(r[6]);
				homoFreq2= Double.parseDouble(r[3]);
				
			} else if (temp.equals("TT") && snp.getNameHomo1().equals("AA") || temp.equals("GG") && snp.getNameHomo1().equals("CC")) {
				homo1 = Double.parseDouble(r[6]);
				homoFreq1= Double.parseDouble(r[3]);
				
				homo2 = Double.parseDouble(r[7]);
				homoFreq2= Double.parseDouble(r[4]);
			
			} else if (temp.equals("TT") && snp.getNameHomo2().equals("AA") || temp.equals("GG") && snp.getNameHomo2().equals("CC")) {
				homo1 = Double.parseDouble(r[7]);
				homoFreq1=  Double.parseDouble(r[4]);
				
				homo2 = Double.parseDouble(r[6]);
				homoFreq2= Double.parseDouble(r[3]);
				
			}
			else
			{
				// genotype doesn't match this snp: stop without storing anything
				in.close();
				// Any row reaching here ends the method: rows already gathered in result are
				// discarded and nothing is written.
				return; 
			}
			
			hetero = Double.parseDouble(r[8]);
			heteroFreq = Double.parseDouble(r[5]);
			
			int total = Integer.parseInt(r[9]);
			String eth = r[10];

			hap.setPopulation("HapMap " + eth);
			hap.setTotal(total);
			// calcHapmapChi reads snp.getHwe(), so the snp must already carry its Hwe counts.
			hap.setChi(calcHapmapChi(snp, homo1, hetero, homo2));
			hap.setHetero(hetero);
			hap.setHeteroFreq(heteroFreq);
			hap.setHomo1(homo1);
			hap.setHomoFreq1(homoFreq1);
			hap.setHomo2(homo2);
			hap.setHomoFreq2(homoFreq2);
			hap.setSnp(snp);
			result.add(hap);

		}

		in.close();

		// Add to DB
		DatabaseUtils.add(result);
		result.clear();

	}

	/**
	 * Builds a 2x3 table, local Hwe counts against HapMap counts, and sums (observed − expected)²
	 * / expected over its six cells. Each expected value is row total × genotype column total /
	 * grand total. Example: local 10,20,10 and HapMap 30,40,30 give a grand total of 140 and a
	 * homo1 column of 40. Expected local homo1 is then 40·40/140 ≈ 11.43, and expected HapMap
	 * homo1 is 100·40/140 ≈ 28.57. A genotype with zero count in both sets gives 0/0, making beta
	 * NaN.
	 */
	private static double calcHapmapChi(Snp snp, double homo1, double hetero,
			double homo2) {
		Hwe hwe = snp.getHwe();
		
		double totalExpObs = hwe.getHomoObserved1() +
				hwe.getHeteroObserved() + hwe.getHomoObserved2();

		double homo1Exp = hwe.getHomoObserved1() + homo1;
		
		double totalObserved = homo1 + hetero + homo2 +
				hwe.getHomoObserved1() + hwe.getHeteroObserved() +
				hwe.getHomoObserved2();

		double heteroExp = hwe.getHeteroObserved() + hetero;
		
		double homo2Exp = hwe.getHomoObserved2() + homo2;
		
		
		// Row total of the HapMap counts, used for the HapMap half of the expected cells.
		double totalObservedHapMap = homo1 + hetero + homo2;

		// Calculate expected Values
		double expectedHomo1Exp = totalExpObs * homo1Exp / totalObserved;
		double expectedHeteroExp = totalExpObs * heteroExp / totalObserved;

		double expectedHomo2Exp = totalExpObs * homo2Exp / totalObserved;
		double expectedHomo1Val = totalObservedHapMap * homo1Exp
				/ totalObserved;

		
		
		double expectedHeteroVal = totalObservedHapMap * heteroExp
				/ totalObserved;
		
		double expectedHomo2Val = totalObservedHapMap * homo2Exp
				/ totalObserved;

		// chi-square statistic over both sample sets
		double beta = Math.pow((homo1 - expectedHomo1Val), 2)
				/ expectedHomo1Val
				+ Math.pow((hetero - expectedHeteroVal), 2) / expectedHeteroVal
				+ Math.pow((homo2 - expectedHomo2Val), 2)
				/ expectedHomo2Val
				+ Math.pow((hwe.getHomoObserved1() - expectedHomo1Exp), 2)
				/ expectedHomo1Exp
				+ Math.pow((hwe.getHeteroObserved() - expectedHeteroExp), 2)
				/ expectedHeteroExp
				+ Math.pow((hwe.getHomoObserved2() - expectedHomo2Exp), 2)
				/ expectedHomo2Exp;
		
		// evaluate with 2 degrees of freedom; -1 marks an undefined result
		double test = CalcUtils.calc_x_df(beta, 2.0);

		if (Double.isNaN(test))
			test = -1.0;
		return test;
	}

}
