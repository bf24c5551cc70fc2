/*
 * Reads an RSS-shaped XML product feed from a stream into a list of Entry objects, each holding a
 * numeric id and a name. parse sets up a pull parser and descends rss → channel → item through
 * readRss, readChannel and readEntry. Each level loops until the end tag of its own element and
 * hands any unknown child to skip, which consumes the whole subtree. The read helpers expect the
 * parser on a start tag and leave it on the matching end tag, which is what lets the enclosing
 * loops keep their place.
 */
package cz.selvinix.Ticketka;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProduktyParser {
	/**
	 * With a null namespace, require checks only the event type and tag name.
	 */
	private static final String ns = null;
	
	/**
	 * The stream is closed here whether parsing succeeds or throws; a null encoding lets the
	 * parser detect it from the input.
	 */
	public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException   { // Parsovani vstupniho streamu
		try {
	     	XmlPullParser parser = new KXmlParser();
		    	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    	parser.setInput(in, null);
		    	// Moves past any prolog to the root start tag, which readRss then requires to be
		    	// rss.
		    	parser.nextTag();
		    	return readRss(parser);
	     
	    } finally {
	    	in.close();
	    }
	}

	/**
	 * Returns null when rss has no channel child; with several channels, only the last one's
	 * entries are kept.
	 */
	private List<Entry> readRss(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<Entry> entries = null;
	
		
		parser.require(XmlPullParser.START_TAG, ns, "rss");
		// Children are consumed completely, so the first END_TAG met at this level is the closing
		// rss tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
	    		 		
				String name = parser.getName();
				if (name.equals("channel")){
					entries = readChannel(parser);
		        } else {
		        	skip(parser);
		        }
	        }
		}

		return entries;
	}
	
	private List<Entry> readChannel(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<Entry> entries = new ArrayList<Entry>();
	
		parser.require(XmlPullParser.START_TAG, ns, "channel");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// Every item becomes an entry even when its fields are missing or unparsable, so
				// the defaults 0 and null can appear in the list.
				if (name.equals("item")) {
					entries.add(readEntry(parser));
				} else {
					skip(parser);
				}
			}
		}
	    
		return entries;
	}
	
	/**
	 * Equality and hash use only id, so two entries with the same id but different names are equal
	 * and collide in sets or maps.
	 */
	public static class Entry implements Serializable{ // Trida vraceneho objektu
		private static final long serialVersionUID = -9113897597028786060L;
		public int id = 0;
		public String nazev = null;
		
	    public Entry( int id, String nazev) {
	    	this.id=id;
	    	this.nazev = nazev;
	    }
	     
		@Override
		public String toString() {
			return "Entry [id=" + id + ", nazev=" + nazev + "]";
		}
		
		public static Entry getEmptyEntry(){
			return new Entry(0, null);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// With id 5 the hash is 31*1 + 5 = 36.
			result = prime * result + (id);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof Entry))
				return false;
			Entry other = (Entry) obj;
			if (id != other.id)
				return false;
			return true;
		}
	}
	
	/**
	 * Fields may come in any order; a missing idproduktu leaves id 0, and a missing nazevproduktu
	 * leaves nazev null.
	 */
	private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		int id = 0;
		String nazev = null;

		parser.require(XmlPullParser.START_TAG, ns, "item");
		while (parser.next() != XmlPullParser.END_TAG) {
			Log.i("TICKETKA DEBUG", "PARSER");
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				Log.i("TICKETKA DEBUG", "PARSER ITEM: "+parser.getName());
				String name = parser.getName();
				if (name.equals("idproduktu")) {
					id = readInt(parser, "idproduktu");
				} else if (name.equals("nazevproduktu")) {
					nazev = readString(parser, "nazevproduktu");
					Log.i("TICKETKA DEBUG", "PARSED NAZEV: "+nazev);
				}else {
					skip(parser);
				}
			}
		}
		Entry ent = new Entry(id,nazev);
		return ent;
	}
	
	private String readCdata(XmlPullParser parser, String val) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, val);
		
		// nextToken reports a CDATA section as its own token instead of folding it into TEXT, so
		// getText returns the section content.
		parser.nextToken();
		String text = parser.getText();
		Log.i("TICKETKA DEBUG", "PARSING TEXT "+text);
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ns, val);
		return text;
	}
	
	private String readString(XmlPullParser parser, String val) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, val);
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, val);
		return title;
	}
	
	/**
	 * Non-numeric or empty text, such as "abc" or "", yields 0 instead of an exception.
	 */
	private int readInt(XmlPullParser parser, String val) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, val);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, val);
		int integ = 0;
		try{
			integ = Integer.parseInt(text);
		}catch(NumberFormatException e){};
		return integ;
	}
	
	/**
	 * Same pattern as readInt: "1.5" gives 1.5, and unparsable text gives 0.0.
	 */
	private double readDouble(XmlPullParser parser, String val) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, val);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, val);
		double db = 0.0;
		try{
			db = Double.parseDouble(text);
		}catch(NumberFormatException e){};
		return db;
	}


	/**
	 * Returns "" for an element with no text. When text is present, it advances to the next tag,
	 * which callers then require to be the closing tag, so an element holding child elements fails
	 * that check.
	 */
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String text = "";
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}
		return text;
	}

	/**
	 * Consumes the current element and all its descendants by counting depth. For <a><b/></a> the
	 * depth goes 1, 2, 1, 0 and stops on a's end tag, which the caller's next() then steps past.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
