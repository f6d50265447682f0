/*
 * Stand-in for the two population servers that SNPflow asks and that cannot be reached here:
 * the HapMap BioMart martservice (…/biomart/martservice?query=<XML>) and the Ensembl
 * PopulationGenotypes page (…/Homo_sapiens/Component/Variation/Web/PopulationGenotypes?db=core;v=<rs id>).
 * Both answers are computed on each request from the genotype counts in a data file.
 *
 * Run: java stubs/PopulationServer.java <port> [data file, default stubs/populations.tsv]
 * Data file: tab-separated rs id, source (hapmap or 1000g), population, allele 1, allele 2, and
 * the counts of allele-1 homozygotes, heterozygotes and allele-2 homozygotes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PopulationServer {

	static List<String[]> rows;

	public static void main(String[] args) throws IOException {
		String file = args.length > 1 ? args[1] : "stubs/populations.tsv";
		rows = Files.readAllLines(Paths.get(file)).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
				.map(l -> l.split("\t")).toList();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/biomart/martservice", PopulationServer::martservice);
		server.createContext("/Homo_sapiens/Component/Variation/Web/PopulationGenotypes", PopulationServer::populationGenotypes);
		server.start();
		System.out.println("PopulationServer listening on " + args[0]);
	}

	static String param(HttpExchange exchange, String regex) {
		String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile(regex).matcher(query);
		return m.find() ? m.group(1) : "";
	}

	static String freq(int count, int total) {
		return String.format(Locale.US, "%.3f", (double) count / total);
	}

	/** One line a HapMap population: genotypes, frequencies, counts, total, population code. */
	static void martservice(HttpExchange exchange) throws IOException {
		String rs = param(exchange, "marker_name\"\\s*value\\s*=\\s*\"([^\"]*)\"");
		StringBuilder out = new StringBuilder();
		for (String[] r : rows) {
			if (r[0].equals(rs) && r[1].equals("hapmap")) {
				int hom1 = Integer.parseInt(r[5]), het = Integer.parseInt(r[6]), hom2 = Integer.parseInt(r[7]);
				int total = hom1 + het + hom2;
				out.append(String.join("\t", r[3] + "/" + r[3], r[4] + "/" + r[4], r[3] + "/" + r[4], freq(hom1, total),
						freq(hom2, total), freq(het, total), r[5], r[7], r[6], String.valueOf(total), r[2])).append('\n');
			}
		}
		send(exchange, "text/plain", out.toString());
	}

	/** A table row a 1000 Genomes population; the counts stand second to last. */
	static void populationGenotypes(HttpExchange exchange) throws IOException {
		String rs = param(exchange, "[;&?]?v=([^;&]*)");
		StringBuilder out = new StringBuilder("<html><body><table>\n<thead><tr><td>Population</td><td>Size</td><td>Alleles</td>"
				+ "<td>Frequency</td><td>Homozygote 1</td><td>Heterozygote</td><td>Homozygote 2</td><td>Counts</td><td></td></tr></thead>\n<tbody>\n");
		for (String[] r : rows) {
			if (r[0].equals(rs) && r[1].equals("1000g")) {
				int hom1 = Integer.parseInt(r[5]), het = Integer.parseInt(r[6]), hom2 = Integer.parseInt(r[7]);
				int total = hom1 + het + hom2;
				String counts = (genotype(r[3] + "|" + r[3], hom1, total) + genotype(r[3] + "|" + r[4], het, total)
						+ genotype(r[4] + "|" + r[4], hom2, total)).trim();
				out.append("<tr><td>1000GENOMES:phase_3:" + r[2] + "</td><td>" + total + "</td><td>" + r[3] + "/" + r[4] + "</td><td></td><td>"
						+ freq(hom1, total) + "</td><td>" + freq(het, total) + "</td><td>" + freq(hom2, total) + "</td><td>" + counts
						+ "</td><td></td></tr>\n");
			}
		}
		send(exchange, "text/html", out.append("</tbody>\n</table></body></html>\n").toString());
	}

	/** A genotype of the counts cell; the page lists only those seen in the population. */
	static String genotype(String alleles, int count, int total) {
		return count == 0 ? "" : alleles + " " + freq(count, total) + " (" + count + ") ";
	}

	static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
