/*
 * Swing parser callback that gathers table cell text. A TD or TH start tag opens a cell and its
 * end tag closes it. Each text chunk that arrives while a cell is open is appended to the result.
 */
package com.ixvono.management;

import java.util.Vector;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Collects the text of every table cell, in document order.
 */
public class HTMLTableParser extends HTMLEditorKit.ParserCallback {

	private Vector<String> result = new Vector<String>();

	private boolean inCell = false;

	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
		if (tag == HTML.Tag.TD || tag == HTML.Tag.TH)
			inCell = true;
	}

	@Override
	public void handleEndTag(HTML.Tag tag, int pos) {
		if (tag == HTML.Tag.TD || tag == HTML.Tag.TH)
			inCell = false;
	}

	@Override
	public void handleText(char[] data, int pos) {
		// An empty cell adds nothing. Text split by inline tags inside a cell comes in as several
		// entries.
		if (inCell)
			result.add(new String(data));
	}

	public Vector<String> getResult() {
		return result;
	}
}
