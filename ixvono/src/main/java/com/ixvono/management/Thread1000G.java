/*
 * Fetches the Ensembl population-genotype page for a SNP's lookup id and parses the 1000 Genomes
 * population rows into KGenomes records. Each record then becomes a Hapmap row: its homozygote
 * counts are put into the study's genotype order, and it gets a chi-square against the study's own
 * HWE counts. The whole batch is stored in one call. The work runs on its own thread, and run()
 * logs any exception. main only prints the parsed tables for three ids.
 */
package com.ixvono.management;

import com.ixvono.database.DatabaseUtils;
import com.ixvono.database.beans.Hapmap;
import com.ixvono.database.beans.Hwe;
import com.ixvono.database.beans.Snp;
import com.ixvono.management.util.CalcUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Thread1000G extends Thread {

	private static final Logger logger = Logger.getLogger(Thread1000G.class);

	Snp			snp;

	public Thread1000G(Snp snp) {
		this.snp = snp;

	}

	/**
	 * Any exception raised by fetching, parsing or storing ends here, so nothing is stored for
	 * that SNP.
	 */
	public void run() {
		try {
			append1000GENOMES(snp);

		} catch (Exception E) {
			logger.error("Could not store the 1000 Genomes populations of " + snp.getName() + ":: ", E);
		}

	}

	private static void append1000GENOMES(Snp snp) {

		Vector<KGenomes> kGenomes = get1000Genomes(snp.getHapmapLookup());

		Set<Hapmap> haps = new HashSet<Hapmap>();

		for (int i = 0; i < kGenomes.size(); i++) {
			Hapmap haptmp = new Hapmap();
			haptmp.setPopulation(kGenomes.get(i).getName());
			haptmp.setTotal(kGenomes.get(i).getSum());
			int ham1 = kGenomes.get(i).getHomo1Count();
			int ham2 = kGenomes.get(i).getHomo2Count();

			// Align the population's homozygote counts with the study's genotype order (including complementary strands)
			// The population's first homozygote is the study's second, whether or not it lists the other one.
			if (kGenomes.get(i).getHomo1Genotype().equals(snp.getNameHomo2())) {
				// Worked case: the population lists "AA" first but the study's second homozygote
				// is "AA", so the counts are swapped. If no branch matches, the counts stay in the
				// population's order.
				ham1 = kGenomes.get(i).getHomo2Count();
				ham2 = kGenomes.get(i).getHomo1Count();

			} else if (snp.getNameHomo1().equals(kGenomes.get(i).getHomo1Genotype())) {
				ham1 = kGenomes.get(i).getHomo1Count();
				ham2 = kGenomes.get(i).getHomo2Count();
			} else if (((kGenomes.get(i).getHomo1Genotype().equals("AA")) && snp.getNameHomo1().equals("TT"))
					|| ((kGenomes.get(i).getHomo1Genotype().equals("CC")) && snp.getNameHomo1().equals("GG"))) {
				// Complementary strands: a population "AA" matches a study "TT", and "CC" matches
				// "GG".
				ham1 = kGenomes.get(i).getHomo1Count();
				ham2 = kGenomes.get(i).getHomo2Count();

			} else if (((kGenomes.get(i).getHomo1Genotype().equals("AA")) && snp.getNameHomo2().equals("TT"))
					|| ((kGenomes.get(i).getHomo1Genotype().equals("CC")) && snp.getNameHomo2().equals("GG"))) {
				ham1 = kGenomes.get(i).getHomo2Count();
				ham2 = kGenomes.get(i).getHomo1Count();

			} else if (((kGenomes.get(i).getHomo1Genotype().equals("TT")) && snp.getNameHomo1().equals("AA"))
					|| ((kGenomes.get(i).getHomo1Genotype().equals("GG")) && snp.getNameHomo1().equals("CC"))) {
				ham1 = kGenomes.get(i).getHomo1Count();
				ham2 = kGenomes.get(i).getHomo2Count();

			} else if (((kGenomes.get(i).getHomo1Genotype().equals("TT")) && snp.getNameHomo2().equals("AA"))
					|| ((kGenomes.get(i).getHomo1Genotype().equals("GG")) && snp.getNameHomo2().equals("CC"))) {
				ham1 = kGenomes.get(i).getHomo2Count();
				ham2 = kGenomes.get(i).getHomo1Count();

			}

			// ham1 and ham2 are already aligned here, so the chi-square compares like genotypes.
			haptmp.setChi((calcHapmapChi(snp, ham1, kGenomes.get(i).getHeteroCount(), ham2)));

			haptmp.setHetero(kGenomes.get(i).getHeteroCount());

			haptmp.setHeteroFreq(kGenomes.get(i).getHetero());

			haptmp.setHomo1(ham1);

			DecimalFormat df = new DecimalFormat("#.###");

			// The frequency is rounded to three decimals. A comma decimal separator is replaced so
			// that Double.valueOf can parse the result under any default locale. Example: 25 of
			// 100 gives "0.25", which becomes 0.25.
			haptmp.setHomoFreq1(Double.valueOf(df.format(1.0 * ham1 / kGenomes.get(i).getSum()).replace(",", ".")));
			haptmp.setHomo2(ham2);

			haptmp.setHomoFreq2(Double.valueOf(df.format(1.0 * ham2 / kGenomes.get(i).getSum()).replace(",", ".")));

			haptmp.setSnp(snp);
			haps.add(haptmp);
			System.out.println(haptmp.getChi());
		}
		// All populations are stored together after the loop, one database call per SNP.
		DatabaseUtils.add(haps);
		haps.clear();

	}

	private static Vector<KGenomes> get1000Genomes(String snp) {

		Vector<KGenomes> popallele = new Vector<KGenomes>();
		try {
			System.out.println(snp);
			// The system property snpflow.ensembl.url points this at another Ensembl server.
			URL url = new URL(System.getProperty("snpflow.ensembl.url", "http://www.ensembl.org")
					+ "/Homo_sapiens/Component/Variation/Web/PopulationGenotypes?db=core;v=" + snp);
			URLConnection connection;

			connection = url.openConnection();

			// The base URI stays fixed even when the system property selects another server.
			Document doc = Jsoup.parse(connection.getInputStream(), "UTF-8", "http://www.ensembl.org");

			// Rows are taken from every table on the page; rows whose first cell is not a wanted
			// population are dropped later.
			Elements rows = doc.select("table").select(":not(thead) tr");

			for (int i = 0; i < rows.size(); i++) {
				Element row = rows.get(i);
				Elements cols = row.select("td");
				KGenomes kGenome = new KGenomes();
				for (int j = 0; j < cols.size(); j++) {

					// The first cell decides whether a row is kept. If the name is blank, the loop
					// breaks early, and the check after it skips the row.
					if (j == 0) {
						if (((cols.get(j).text().contains("AFR")) || (cols.get(j).text().contains("EUR"))
								|| (cols.get(j).text().contains("CEU")) || (cols.get(j).text().contains("TSI"))
								|| (cols.get(j).text().contains("FIN")) || (cols.get(j).text().contains("GBR"))
								|| (cols.get(j).text().contains("IBS")) || (cols.get(j).text().contains("AMR"))
								|| (cols.get(j).text().contains("EAS")) || (cols.get(j).text().contains("SAS")))
								&& (cols.get(j).text().contains("1000GENOMES:phase_"))) {
							kGenome = new KGenomes();

							System.out.print("\n" + cols.get(j).text() + " - ");
							kGenome.setName(cols.get(j).text());
						} else {
							kGenome.setName("");
							break;
						}
					} else if (j == (cols.size() - 2)) {
						// The counts column is second to last. Stripping "/", "(", ")" and "|"
						// leaves space-separated triples. Example: "AA 0.25 25 AG 0.5 50 GG 0.25
						// 25" gives sum 100, homo1 AA=25, hetero AG=50 and homo2 GG=25.
						String count = cols.get(j).text().replace("/", "").replace("(", "").replace(")", "")
								.replace("|", "");
						kGenome.setCount(count);
						System.out.println("count" + count);
						// The total is the sum of the genotype counts, not of every number in the cell.
						int sum = 0;
						StringTokenizer counts = new StringTokenizer(count, " ");
						int homo1 = 0;

						int homo2 = 0;

						String g1 = "";
						String g2 = "";
						// Tokens come in triples: genotype, frequency, count
						while (counts.hasMoreTokens()) {

							boolean isHomo = false;

							String genotype = counts.nextToken();

							counts.nextToken();

							// A non-numeric token throws NumberFormatException. The IOException
							// catch does not handle it, so it reaches run().
							int genocount = Integer.valueOf(counts.nextToken());
							sum = sum + genocount;
							kGenome.setSum(sum);

							// A genotype is homozygous when its first two characters are equal.
							// The first one seen becomes homo1, and any later one overwrites
							// homo2. Each heterozygote overwrites the last.
							if (genotype.charAt(0) == genotype.charAt(1)) {

								isHomo = true;
								if (homo1 == 0) {
									kGenome.setHomo1Count(genocount);
									kGenome.setHomo1Genotype(genotype);
									homo1++;
								} else {
									kGenome.setHomo2Count(genocount);
									kGenome.setHomo2Genotype(genotype);
								}

							}
							if (!isHomo) {
									kGenome.setHeteroCount(genocount);
									kGenome.setHeteroGenotype(genotype);
								
							}

						}

					} else if (j == 4) {
						// Columns 4 to 6 hold the frequencies, and an empty cell gives 0. If one
						// of them is also the second-to-last column, the counts branch takes it
						// instead.
						if (cols.get(j).hasText())
							kGenome.setHomo1(Double.valueOf(cols.get(j).text()));
						else
							kGenome.setHomo1(Double.valueOf(0));
					} else if (j == 5) {
						if (cols.get(j).hasText())
							kGenome.setHetero(Double.valueOf(cols.get(j).text()));
						else
							kGenome.setHetero(Double.valueOf(0));
					} else if (j == 6) {
						try {
							if (cols.get(j).hasText())
								kGenome.setHomo2(Double.valueOf(cols.get(j).text()));
							else
								kGenome.setHomo2(Double.valueOf(0));
						} catch (Exception e) {
							kGenome.setHomo2(Double.valueOf(0));
						}
					}
				}

				if (kGenome.getName().length() > 0)
					popallele.add(kGenome);
			}
		}

		catch (IOException ex) {

			ex.printStackTrace();
		}

		// After an IOException, the populations parsed so far are returned, possibly none.
		return popallele;

	}

	/**
	 * Builds a 2×3 contingency table: the population row (ob1, ob2, ob3) and the study row (the
	 * HWE observed counts). It sums (O−E)²/E over all six cells, where E = row total × column
	 * total / grand total.
	 */
	private static double calcHapmapChi(Snp snp, double ob1, double ob2, double ob3) {
		Hwe hwe = snp.getHwe();

		double c1 = 0, c2 = 0, c3 = 0, c4 = 0, c5 = 0, c6 = 0, c7 = 0, c8 = 0, c9 = 0;

		// Genotype column totals
		c4 = hwe.getHomoObserved1() + ob1;
		c5 = hwe.getHeteroObserved() + ob2;
		c6 = hwe.getHomoObserved2() + ob3;

		// Actual values
		c1 = ob1;
		c2 = ob2;
		c3 = ob3;

		// c7 is the grand total, c8 the population row total and c9 the study row total. Example:
		// population 10,20,10 and study 30,40,30 give c4=40, c7=140 and c8=40. The expected
		// population homo1 count is 40·40/140 ≈ 11.43.
		c7 = ob1 + ob2 + ob3 + hwe.getHomoObserved1() + hwe.getHeteroObserved() + hwe.getHomoObserved2();
		c8 = ob1 + ob2 + ob3;
		c9 = hwe.getHomoObserved1() + hwe.getHeteroObserved() + hwe.getHomoObserved2();

		c1 = ((Math.pow((c1 - ((c8 * c4) / c7)),2.0)) / ((c8 * c4) / c7))
				+ ((Math.pow((c2 - ((c8 * c5) / c7)),2.0)) / ((c8 * c5) / c7))
				+ ((Math.pow((c3 - ((c8 * c6) / c7)),2.0)) / ((c8 * c6) / c7));
		// Study row terms
		c1 += ((Math.pow(
				(hwe.getHomoObserved1() - ((c9 * c4) / c7)), 2.0)) / ((c9 * c4) / c7))
				+ ((Math.pow((
						hwe.getHeteroObserved() - ((c9 * c5) / c7)), 2.0)) / ((c9 * c5) / c7))
				+ ((Math.pow((
						hwe.getHomoObserved2() - ((c9 * c6) / c7)), 2.0)) / ((c9 * c6) / c7));
		// A 2×3 table has (2−1)(3−1) = 2 degrees of freedom.
		c1 = CalcUtils.calc_x_df(c1, 2);

		// NaN appears when an expected count is zero, for example when a genotype column total is
		// 0. The caller then receives −1.
		if (Double.isNaN(c1))
			return -1;
		return c1;

	}

	/**
	 * Manual check: prints each population's frequencies, counts and total. The header takes its
	 * genotype labels from the first population.
	 */
	public static void main(String args[]) {
		System.out.println("OK");
		String snps[] = { "rs10087900", "rs4809959", "rs927650" };
		for (int i = 0; i < snps.length; i++) {
			Vector<KGenomes> kGenomes = get1000Genomes(snps[i]);
			System.out.println(snps[i]);
			if (kGenomes.isEmpty()) {
				continue;
			}
			System.out.println("Population" + "\t" + "Genotype " + kGenomes.get(0).getHomo1Genotype() + 

					"\t" + "Genotype " + kGenomes.get(0).getHeteroGenotype() + 
					
					"\t"+ "Genotype " + kGenomes.get(0).getHomo2Genotype());
			for (int j = 0; j < kGenomes.size(); j++) {

				System.out.println(kGenomes.get(j).getName() + "\t" + kGenomes.get(j).getHomo1() + "\t"
						+ kGenomes.get(j).getHetero() + "\t" + kGenomes.get(j).getHomo2() 
						+"\t" + kGenomes.get(j).getHomo1Count() +"\t" 
						+ kGenomes.get(j).getHeteroCount() +"\t" + kGenomes.get(j).getHomo2Count() 
						+"\t" + kGenomes.get(j).getSum()
						
						);
			}
			System.out.println();
		}

	}
}
