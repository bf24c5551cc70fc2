/*
 * Turns an RSS-shaped XML stream into a list of EntryPrihlaseni records. parse wraps the stream in
 * a KXmlParser with namespace processing off, then descends from rss to channel to item. Each
 * item's known child elements are read into local values by the typed readers, and any other
 * element is passed over with skip. All readers share one pull parser and leave it on the closing
 * tag of the element they consumed, which the calling loops need in order to continue with the
 * next sibling.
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

public class PrihlaseniParser{
    /**
     * A null namespace makes require() match on element name alone, which fits namespace
     * processing being turned off in parse.
     */
    private static final String namespace = null;

    /**
     * Closes the given stream in every case, even when parsing throws, so callers must not reuse
     * it. The result is whatever readRss returns, and that can be null.
     */
    public List<EntryPrihlaseni> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
	        XmlPullParser parser = new KXmlParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves past the XML prolog to the root start tag so that readRss can require it to be
            // rss.
            parser.nextTag();
            return readRss(parser);
        } finally {
            in.close();
        }
    }

	/**
	 * Returns null when rss has no channel child. With several channels only the last one's list
	 * is kept, because each assignment replaces the one before.
	 */
	private List<EntryPrihlaseni> readRss(XmlPullParser parser) throws XmlPullParserException,IOException {
		List<EntryPrihlaseni> entries = null;
		
        parser.require(XmlPullParser.START_TAG, namespace, "rss");
		// The loop stops at the first END_TAG at this level, which is the close of rss, because
		// readChannel or skip fully consumes every child start tag.
		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
			if (name.equals("channel"))	entries = readChannel(parser);
			else skip(parser);
        }
		return entries;
	}
	
	/**
	 * Always returns a non-null list, which is empty when the channel has no item elements. Other
	 * channel children, such as a title, are skipped.
	 */
	private List<EntryPrihlaseni> readChannel(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<EntryPrihlaseni> entries = new ArrayList<EntryPrihlaseni>();

        parser.require(XmlPullParser.START_TAG, namespace, "channel");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("item")) {
                entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }  
        return entries;
    }
	
	/**
	 * Fields missing from the item keep their defaults: null for strings and 0 for numbers. A
	 * repeated child overwrites the earlier value.
	 */
	private EntryPrihlaseni readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "item");
        String nazev = null;
        String nazevPopis = null;
        String stav = null;
        int vyhra = 0;
        String htmlStatistiky = null;
        int mesic = 0;
        String classic = null;
        String gold = null;
        int vyhrava = 0;
        double umisteni = 0;
        
        while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        Log.i("TICKETKA DEBUG","PARSER ITEM: "+parser.getName());
	        String name = parser.getName();
	        if (name.equals("nazev")) {
	        	nazev= readCdata(parser,"nazev");
	        } else if (name.equals("nazev_popis")) {
	        	nazevPopis = readCdata(parser,"nazev_popis");
	        } else if (name.equals("stav")) {
	        	stav = readString(parser,"stav");
	        }else if (name.equals("vyhra")) {
	        	vyhra = readInt(parser,"vyhra");
	        }else if (name.equals("vyhrava")) {
	        	vyhrava = readInt(parser,"vyhrava");
	        }else if (name.equals("umisteni")) {
	        	umisteni = readDouble(parser,"umisteni");
	        }else if (name.equals("html_statistiky")) {
	        	htmlStatistiky = readCdata(parser,"html_statistiky");
	        }else if (name.equals("mesic")) {
	        	mesic = readInt(parser,"mesic");
	        } else if (name.equals("classic")) {
	        	classic = readString(parser,"classic");
	        	Log.i("TICKETKA DEBUG","PARSER ITEM VALUE CLASSIC: "+classic);
	        } else if (name.equals("gold")) {
	        	gold = readString(parser,"gold");
	        	Log.i("TICKETKA DEBUG","PARSER ITEM VALUE GOLD: "+gold);
	        } else {
	        	skip(parser);
	        }
            
        }

        return new EntryPrihlaseni(nazev,nazevPopis,stav,vyhra,htmlStatistiky,mesic,classic,gold,vyhrava,umisteni);
    }
	
	/**
	 * Uses nextToken rather than next, so text and CDATA tokens are all appended as raw text. It
	 * stops at the first END_TAG, so the element is expected to hold no child elements. An empty
	 * element yields "".
	 */
	private String readCdata(XmlPullParser parser, String tag) throws IOException,XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		
		String result = "";
		while (parser.nextToken() != XmlPullParser.END_TAG) result += parser.getText();
	    Log.i("TICKETKA DEBUG","PARSING TEXT "+result);
        
        parser.require(XmlPullParser.END_TAG, namespace, tag);
		return result;
	}
	
	private String readString(XmlPullParser parser, String tag) throws IOException,XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);
		return result;
	}
	
	/**
	 * Text that cannot be parsed gives 0 instead of an exception, so "abc" or "" both return 0,
	 * the same as a real 0.
	 */
	private int readInt(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		int result = 0;
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, tag);
		try {    
		    result = Integer.parseInt(text);
		} catch(NumberFormatException e) { 
		}
		return result;
	}
	
	/**
	 * Same fallback as readInt: any text that Double.parseDouble rejects gives 0.0.
	 */
	private double readDouble(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		double result = 0;
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, tag);
		try {    
		    result = Double.parseDouble(text);
		} catch(NumberFormatException e) { 
		}
		return result;
	}

	/**
	 * Leaves the parser on the element's END_TAG in both cases. When there is text, nextTag
	 * advances to the close tag. For an empty element such as <stav/>, next already returns
	 * END_TAG rather than TEXT, and "" is returned.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException{
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
	}
	
	/**
	 * Must be called while on a START_TAG. depth counts open elements so that nested children are
	 * consumed too: for <a><b/></a> it goes 1, 2, 1, 0 and returns with the parser on </a>.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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
	
	/**
	 * Holds one item's values in public mutable fields. The fixed serialVersionUID keeps
	 * serialized instances compatible while the fields stay the same.
	 */
	public static class EntryPrihlaseni implements Serializable {
		public String nazev = null;
        public String nazevPopis = null;
        public String stav = null;
        public int vyhra = 0;
        public String htmlStatistiky = null;
        public int mesic = 0;
        public String classic = null;
        public String gold = null;
        public int vyhrava = 0;
        public double umisteni = 0;
		private static final long serialVersionUID = -9113897597028786060L;
        
		    
        public EntryPrihlaseni(String nazev, String nazevPopis, String stav, int vyhra, String htmlStatistiky, int mesic, String classic, String gold , int vyhrava, double umisteni) {
        	this.nazev=nazev;
        	this.nazevPopis=nazevPopis;
        	this.stav=stav;
        	this.vyhra=vyhra;
        	this.htmlStatistiky=htmlStatistiky;
        	this.mesic=mesic;
        	this.classic = classic;
        	this.gold = gold ;
        	this.vyhrava = vyhrava;
        	this.umisteni = umisteni;
        }

        @Override
        public String toString() {
                return "Entry [nazev=" + nazev + ", nazevPopis=" + nazevPopis + ", stav=" + stav + "]";
        }

		/**
		 * Builds an entry with every field at its default, null or 0, the same values readEntry
		 * gives an item with no recognised children.
		 */
		public static EntryPrihlaseni getEmptyEntry() {
			return new PrihlaseniParser.EntryPrihlaseni(null,null,null,0,null,0,null,null,0,0);
			}

		/**
		 * The hash depends only on the length of nazev, so entries that are equal (same nazev)
		 * always hash the same. A null name gives 31 and "abc" gives 34.
		 */
		public int hashCode() {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + (nazev == null ? 0 : nazev.length());
	        return result;
	     }
	
	
	     /**
	      * Equality looks only at nazev. Entries with the same name but different other fields
	      * count as equal, and so do two entries whose names are both null.
	      */
	     public boolean equals(Object obj) {
	        if (this == obj) {
	            return true;
	        }
	        
	        if (!(obj instanceof EntryPrihlaseni)) {
	            return false;
	        }
	        
	        EntryPrihlaseni member = (EntryPrihlaseni) obj;
	        if (nazev == null ? member.nazev != null : !nazev.equals(member.nazev)) {
	            return false;
	        } 
	        
	        return true;
	     }
	}
	
}
