/*
 * Buffers each element's text and stores it in PagesParserXMLData when a known element ends. Each
 * Table2 adds one entry per field it contains, so the four lists stay aligned only when every page
 * has all four.
 */
package com.prilano.handler;

import com.prilano.items.PagesParserXMLData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler over a book's pages.xml: Table1/pagecount gives the page count, each Table2 one
 * page with its fpage, fdata, fmini and fsections.
 */
public class PagesParserXMLHandler extends DefaultHandler {
	private PagesParserXMLData vData = new PagesParserXMLData();
	private StringBuilder vText = new StringBuilder();

	public PagesParserXMLData getPagesXMLData() {
		return vData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Resetting at start keeps a parent's leading text out of the child's value.
		vText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		vText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Whichever of the two names the parser filled in is used.
		String name = qName.length() > 0 ? qName : localName;
		String text = vText.toString().trim();
		if (name.equals("pagecount")) {
			// A pagecount that is empty or not a number throws NumberFormatException and stops the
			// parse.
			vData.setPageCount(Integer.parseInt(text));
		} else if (name.equals("fpage")) {
			vData.getFpage().add(text);
		} else if (name.equals("fdata")) {
			vData.getFdata().add(text);
		} else if (name.equals("fmini")) {
			vData.getFmini().add(text);
		} else if (name.equals("fsections")) {
			vData.getFsections().add(text);
		}
		vText.setLength(0);
	}
}
