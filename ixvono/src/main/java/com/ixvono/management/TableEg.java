/*
 * Command-line program that fetches one variant's population genotype page from Ensembl, parses
 * its HTML tables with Jsoup and prints one line per kept population. The base URL comes from the
 * snpflow.ensembl.url system property, with a fallback default. get1000Genomes walks the table
 * rows and keeps a row only when its first cell names AFR, EUR, AMR or ASN and also contains
 * 1000GENOMES:phase_1. It fills a KGenomes from the row's cells: columns 3 to 5 as frequencies,
 * and the second-to-last cell as genotype counts. An IOException is printed, and whatever list was
 * built so far is returned.
 */
package com.ixvono.management;

import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TableEg {

	public static void main(String[] args) {
		Vector<KGenomes> v_1000g = get1000Genomes();

		for (int i = 0; i < v_1000g.size(); i++) {
			System.out.println(v_1000g.get(i).getName() + " "
					+ v_1000g.get(i).getHomo1() + " "
					+ v_1000g.get(i).getHetero() + " "
					+ v_1000g.get(i).getHomo2() + " " + v_1000g.get(i).getCount() + " sum: " + v_1000g.get(i).getSum() + " "
					+ v_1000g.get(i).getHomo1Count() + " "
					+ v_1000g.get(i).getHomo1Genotype() + " "
					+ v_1000g.get(i).getHeteroCount() + " "
					+ v_1000g.get(i).getHeteroGenotype() + " "
					+ v_1000g.get(i).getHomo2Count() + " "
					+ v_1000g.get(i).getHomo2Genotype());
		}
	}

	private static Vector<KGenomes> get1000Genomes() {
		Vector<KGenomes> v_1000g = new Vector<KGenomes>();
		try {
			URL ensembl = new URL(System.getProperty("snpflow.ensembl.url", "http://www.ensembl.org")
					+ "/Homo_sapiens/Component/Variation/Web/PopulationGenotypes?db=core;v=rs1729408");

			// Parses the stream as UTF-8. The third argument is the base URI used to resolve
			// relative links.
			Document doc = Jsoup.parse(ensembl.openConnection()
					.getInputStream(), "UTF-8", "http://www.ensembl.org");

			Elements tablerows = doc.select("table").select(":not(thead) tr");
			for (int i = 0; i < tablerows.size(); i++) {
				Element row = tablerows.get(i);
				Elements cols = row.select("td");
				KGenomes tmp = new KGenomes();
				System.out.println(cols.size());
				for (int j = 0; j < cols.size(); j++) {
					Element text = cols.get(j);

					// The first cell decides whether the row is kept. break skips the remaining
					// cells, and the empty name makes the row get dropped at the end.
					if (j == 0) {
						System.out.println(text.text());
						if (text.text().contains("AFR")
								|| text.text().contains("EUR")
								|| text.text().contains("AMR")
								|| text.text().contains("ASN")) {
							if (text.text().contains("1000GENOMES:phase_1")) {
								tmp = new KGenomes();
								tmp.setName(text.text());
							} else {
								// store only samples with 1000Genomes identifier
								tmp.setName("");
								break;
							}
						} else { // other populations are skipped
							tmp.setName("");
							break;
						}
					} else if (j == cols.size() - 2) { // count
						String count = text.text().replace("/", "")
								.replace("(", "").replace(")", "")
								.replace("|", "");
						tmp.setCount(count);
						// imprecise method
						int sum = 0;
						// Adds every run of digits in the stripped text. For "12 AA 30 AG 8 GG"
						// this gives a sum of 50.
						Pattern p = Pattern.compile("\\d+");
						Matcher m = p.matcher(count);

						while (m.find()) {
							sum += Integer.valueOf(m.group());
						}
						tmp.setSum(sum);
						int count_genotype = 0;

						// more precise method
						System.out.println("COUNT " + count);
						// Reads tokens in pairs, a number then a genotype. An odd token count
						// throws NoSuchElementException, and a non-numeric count throws
						// NumberFormatException. Neither exception is caught here.
						StringTokenizer st = new StringTokenizer(count);
						while (st.hasMoreTokens()) {
							int occurrences = Integer.valueOf(st.nextToken());
							String gen = st.nextToken();
							// first homozygous genotype goes to homo1, any later one to homo2
							if (gen.charAt(0) == gen.charAt(1)) {
								if (count_genotype == 0) {
									tmp.setHomo1Count(occurrences);
									tmp.setHomo1Genotype(gen);
									count_genotype++;
								} else {
									tmp.setHomo2Count(occurrences);
									tmp.setHomo2Genotype(gen);
								}
							} else {
								tmp.setHeteroCount(occurrences);
								tmp.setHeteroGenotype(gen);

							}
						}
					} else if (j == 3) {
						// An empty cell gives 0.0. Non-numeric text throws NumberFormatException
						// here and in column 4, uncaught.
						if (text.hasText()) {
							tmp.setHomo1(Double.valueOf(text.text()));
						} else {
							tmp.setHomo1(0.00);
						}
					} else if (j == 4) {
						if (text.hasText()) {
							tmp.setHetero(Double.valueOf(text.text()));
						} else {
							tmp.setHetero(0.00);
						}
					} else if (j == 5) {
						// Only column 5 catches a parse failure. It prints "empty" and leaves
						// homo2 unset.
						try {
							if (text.hasText()) {
								tmp.setHomo2(Double.valueOf(text.text()));
							} else {
								tmp.setHomo2(0.00);
							}
						} catch (Exception e) {
							System.out.println("empty");
						}
					}
				}
				// Rows skipped by the first-cell checks have an empty name and are not added.
				if (tmp.getName().length() > 0)
					v_1000g.add(tmp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return v_1000g;
	}
}
