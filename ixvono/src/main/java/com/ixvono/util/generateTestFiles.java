/*
 * Writes two tab-separated test files in the working directory: sample_list.txt, holding a header
 * and the sample ids 1 to SAMPLE_COUNT, and plate.txt, holding two header lines followed by one
 * row per sample and assay. Each sample gets WELL_COUNT rows, one for each assay id in order, so
 * 5000 samples with 40 wells give 200000 data rows.
 */
package com.ixvono.util;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class generateTestFiles {

    public static void main(final String[] args) {
    	
    	 // Sample ids are written one-based, from 1 up to this count.
    	 final int SAMPLE_COUNT = 5000;
    	 final int WELL_COUNT = 40;
    	 
                       
         // Setup array of values for assay ids and calls
         
         final String[] assayIds = {"649529", "836788", "868055", "425129", "354598", "804734", "737700", "246046", "430224",
         		"899510", "535537", "547662", "148872", "138548", "238841", "824353", "65864", "739158", "613753", "945766",
         		"461131", "124752", "559776","271779","66316","573676","599737","447406","244740","715285","173603",
         		"209658","624675","655672","133021","249998","5422","965054","176357","969117"};
         
         // Prints the number of assay ids, which must be at least WELL_COUNT for the row loop to
         // stay in bounds; the array holds exactly 40.
         System.out.println(assayIds.length);
         final String[] call = {"A","C","AC"};         
         
         
         
         // Write plate file
         try{

                    // Create sample list and plate files
                FileWriter platefstream = new FileWriter("sample_list.txt");
                FileWriter plateCallfstream = new FileWriter("plate.txt");
                
                BufferedWriter plateout = new BufferedWriter(platefstream);
                BufferedWriter plateCallout = new BufferedWriter(plateCallfstream);
                plateout.write("sample_id\n");
                plateCallout.write("W1/1/G012345678 (1)  [Unknown-3.3.1.20-iPLEX 12/13/11 15:15:15]     11/11/2011\nSample Id	Sample Description	Call	Assay Id	Well Position	Description	Entry Operator	Calibration	Mass Shift	Rasters	Fractional UEP	Fractional Pausing	Resolution 	Resolution 2	Area 	Area 2\n");

            	// Write lines for each sample id from 1 to SAMPLE_COUNT
            	for (int j = 0; j < (SAMPLE_COUNT); j++) {
            		
            		// Write sample id to sample_list.txt
            		plateout.write((j+1) + "\n");
            		 
            		// Write sample id, assay id, call to plate call file
            		for (int k = 0; k < WELL_COUNT; k++) {
            					// Math.random() * 3 lies in [0, 3), so the cast gives 0, 1 or 2
            					// and picks "A", "C" or "AC" with equal chance; the rest of each
            					// row is fixed text.
            					plateCallout.write((j+1) +"\t \t"+ call[(int) (Math.random() * 3)] + "\t" + assayIds[k] + "\t" + "A01	B.Moderate	MassSpec	On	-0.02	3	0	 	987.903	753.186	5.99534	53.0472" + "\n");
            		}
            	} 
            	
            	// Close the output stream
            	plateout.close();
            	// Closing flushes the buffered writers, without which the files could stay
            	// incomplete.
            	plateCallout.close();
            	
            }catch (final Exception e){
              // Any failure while creating or writing the files is only printed, and the program
              // then ends.
              System.err.println("Error: " + e.getMessage());
            }       	                     	
        }
}
