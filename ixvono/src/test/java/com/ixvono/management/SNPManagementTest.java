/*
 * Checks SNPManagement.getDetectors, which turns one SNP's calls into rows of detector name,
 * genotype and count. Also checks getSnpById with an id that has no number after its prefix.
 */
package com.ixvono.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvono.management.beans.ExampleHolder;

import java.util.LinkedList;
import java.util.Locale;

import org.junit.Test;

public class SNPManagementTest {

	static ExampleHolder call(String sample, String call) {
		ExampleHolder eh = new ExampleHolder();
		eh.setSampleName(sample);
		eh.setCall(call);
		return eh;
	}

	@Test
	public void countsEachDetectorWithBothUndeterminedAndEmptyWells() {
		LinkedList<ExampleHolder> data = new LinkedList<ExampleHolder>();
		data.add(call("1", "rs5_A"));
		data.add(call("2", "rs5_A"));
		data.add(call("3", "Both_rs5_AG"));
		data.add(call("4", "Undetermined_rs5"));
		data.add(call("5", ""));
		data.add(call("6", ""));
		StringBuilder rows = new StringBuilder();
		// Rows come in this order: the second homozygote, the first, heterozygous, undetermined,
		// empty wells. rs5_G has no call of its own and counts 0, and the two empty calls count as
		// empty wells.
		for (String[] row : SNPManagement.getDetectors(data, Locale.US)) {
			rows.append(String.join("|", row)).append(';');
		}
		// The missing detector is taken from the heterozygous call.
		assertEquals("rs5_G|GG|0;rs5_A|AA|2;Both_rs5_G|AG|1;Undetermined_rs5_G||1;Empty Wells_rs5_G||2;", rows.toString());
	}

	@Test
	public void givesNoSnpForAnIdThatDoesNotParse() {
		assertNull(SNPManagement.getSnpById("snp_abc"));
	}
}
