/*
 * Collects each element's text, then stores the trimmed text in GetMyBookData when a known element
 * ends. The per-book lists are appended in document order, so index i is the same book in all four
 * lists only when every ebooks element carries all four fields.
 */
package com.prilano.handler;

import com.prilano.items.GetMyBookData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler over the aGetMyBooks answer: response/found, response/fMessage, ebookqty/fqty and,
 * per ebooks element, FBOOKCODE, FNAME, FCATEGORY and FSHORT_DESCRIPTION.
 */
public class GetMyBookHandler extends DefaultHandler {
	private GetMyBookData vData = new GetMyBookData();
	private StringBuilder vText = new StringBuilder();

	public GetMyBookData getMyBookData() {
		return vData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing here keeps a parent's text before its first child out of the child's value.
		vText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		vText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Either name may be empty, depending on the parser's namespace settings, so the non-empty
		// one is used.
		String name = qName.length() > 0 ? qName : localName;
		String text = vText.toString().trim();
		if (name.equals("found")) {
			vData.setFound(text);
		} else if (name.equals("fMessage")) {
			vData.setFMessage(text);
		} else if (name.equals("fqty")) {
			// An empty or non-numeric fqty throws NumberFormatException, which ends the parse.
			vData.setFqty(Integer.parseInt(text));
		} else if (name.equals("FBOOKCODE")) {
			vData.getfBOOKCODE().add(text);
		} else if (name.equals("FNAME")) {
			vData.getfNAME().add(text);
		} else if (name.equals("FCATEGORY")) {
			vData.getfCATEGORY().add(text);
		} else if (name.equals("FSHORT_DESCRIPTION")) {
			vData.getfSHORT_DESCRIPTION().add(text);
		}
		// Cleared after each end, so a parent's value holds only the text after its last child.
		vText.setLength(0);
	}
}
