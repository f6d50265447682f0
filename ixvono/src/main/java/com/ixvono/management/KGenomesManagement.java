/*
 * Scrapes the population genotype panel for one variant ID from an Ensembl web page. getSNP keeps
 * anchor targets from every other input line whose href mentions chosen population codes and wraps
 * them as table cells. It runs them through Swing's HTML parser with an HTMLTableParser callback,
 * prints elapsed time and the first 64 results in two layouts, and returns the callback's Vector.
 */
package com.ixvono.management;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class KGenomesManagement {

	public static void main(String args[]) throws Exception
	{
		
		KGenomesManagement kgm = new KGenomesManagement();
		kgm.getSNP("rs1004402");
		
	}
	
	public Vector<String> getSNP(String snp) throws MalformedURLException, IOException
	{
		long startTime = System.currentTimeMillis(); 
		
		URL url = new URL(System.getProperty("snpflow.ensembl.url", "http://www.ensembl.org")
				+ "/Homo_sapiens/Component/Variation/Web/PopulationGenotypes?db=core;v=" + snp);
		
		URLConnection hc = url.openConnection();

		InputStream fis = hc.getInputStream();
		BufferedReader source = new BufferedReader(new InputStreamReader(fis));
		
		
		String line = null;
		
		// Both .* parts are greedy, so the group captures from the last <a href=" on a line up to
		// the last "> after it. Only one href per line is taken.
		Pattern pattern = Pattern.compile(".*<a href=\"(.*)\">.*", Pattern.CASE_INSENSITIVE);
		int n = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("<table>");
		while((line = source.readLine())!=null)
        {
			Matcher m = pattern.matcher(line);
            // n counts every line read, not every match, so only matches on odd line positions are
            // kept. Example: an anchor on line index 5 is used, one on index 4 is not.
            if (m.matches() && n%2==1) {
            	String pop = m.group(1);
            	if(pop.contains("EUR") || pop.contains("AFR") || pop.contains("AMR") ||  pop.contains("SN"))
            	{
                	sb.append("<td>" + m.group(1));
                	
            	}
            }
            n++;
        }
		source.close();
       
		sb.append("</table>");
		
		// Each kept href becomes "<td>" plus its text inside one <table> string, which the parser
		// then walks.
		Reader l = new StringReader(sb.toString()); 
		HTMLEditorKit.Parser parser = new ParserDelegator();
		HTMLTableParser callback = new HTMLTableParser();
		parser.parse(l, callback, true);
		source.close();
		Vector<String> results = callback.getResult();
		
		System.out.println(System.currentTimeMillis() - startTime +"  ");
		
		// Indices 0 and multiples of 16 start a new line. Others print only if divisible by one of
		// the listed numbers, so indices such as 1, 2 and 7 are left out.
		for(int i = 0; i < Math.min(64, results.size()); i++)
		{	
			if(i == 0|| i % 16 == 0)
			{
				System.out.print( "\n" + results.get(i));

			}else if(i % 3 == 0)
				System.out.print(" | "+ results.get(i));
			
			else if(i % 4 == 0)
				System.out.print(" | "+ results.get(i));
			
			else if(i % 5 == 0)
				System.out.print(" | "+ results.get(i));
			
			else if(i % 10 == 0)
				System.out.print(" | "+ results.get(i));
			
			else if(i % 11 == 0)
				System.out.print(" | "+ results.get(i));
			
			else if(i % 12 == 0)
				System.out.print(" | "+ results.get(i));
			
			else if(i % 13 == 0)
				System.out.print(" | "+ results.get(i));
			
			else if(i % 14 == 0)
				System.out.print(" | "+ results.get(i));
			
			else if(i % 15 == 0)
				System.out.print(" | "+ results.get(i));
		}
		
		System.out.println("---------");
	
		for(int i = 0; i < Math.min(64, results.size()); i++)
		{	
			// The first item is printed from after its first '>', so it must contain one or
			// split(">")[1] throws.
			if(i== 0)
				System.out.print(results.get(i).split(">")[1]);
			else if(i % 16 == 0)
			{
				System.out.print("\n" + results.get(i));

			}else
				System.out.print(" | "+ results.get(i));
		}
		
		return results;
		
	}
	
}
