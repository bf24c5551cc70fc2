/*
 * Parses an RSS-shaped XML stream with kXML, with namespace processing turned off. It returns a
 * one-entry list holding the content of the text element inside the channel element of the root
 * rss element, or null if rss has no channel child. parse drives readRss, which hands channel to
 * readChannel and readEntry; any other element is skipped whole by skip. readCdata joins every
 * text and CDATA token of an element, so markup stored as CDATA comes back as one HTML string.
 * Entry is a serializable holder for that string.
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

public class PodminkyParser {
    // We don't use namespaces
    private static final String ns = null;
	 
    public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
      	  	String att="http://xmlpull.org/v1/doc/features.html#process-namespaces";
            XmlPullParser parser = new KXmlParser();
            parser.setFeature(att, false);
            parser.setInput(in, null);
            // nextTag moves to the root element, which readRss requires to be rss; any other root
            // throws XmlPullParserException.
            parser.nextTag();
            return readRss(parser);
        } finally {
            in.close();
        }
    }
    
    private List<Entry> readRss(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Entry> entries = null;

        parser.require(XmlPullParser.START_TAG, ns, "rss");
        // If several channel elements appear, the list read from the last one is returned.
        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if(name.equals("channel"))
            {
            	// Starts by looking for the channel tag
                entries = readChannel(parser);
            } else
        	{
                skip(parser);
            }
        }
        return entries;
    }
    
    private List<Entry> readChannel(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        List<Entry> entries = new ArrayList<Entry>();
        // Exactly one Entry is made per channel, however many text elements it holds.
        entries.add(readEntry(parser));
        return entries;    	
    }
    
    private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "channel");

        String text  = null;

        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
            if (name.equals("text")) {
                // A later text element overwrites an earlier one.
                text = readCdata(parser, "text"); 
            } else {
                skip(parser);
            }
        }  
        return new Entry(text);        
    } 

    // Reads the text and CDATA tokens inside the given tag
    private String readCdata(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);

        String title = "";
        while (parser.nextToken() != XmlPullParser.END_TAG) title += parser.getText();
        Log.i("TICKETKA DEBUG", "PARSING TEXT "+title);
        
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return title;
    }

    private String readString(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return title;
    }    
    
    private int readInt(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        int number;
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String numberString = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        try {
            number = Integer.parseInt(numberString);
        } catch (NumberFormatException e) {
            // Unparseable or empty text becomes 0.
            number = 0;  // default value
        }
        return number;
    }
    
    private double readDouble(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        double number;
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String numberString = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        try {
            number = Double.parseDouble(numberString);
        } catch (NumberFormatException e) {
        	number = (double)0.0;  // default value
        }
        return number;
    }        
    
    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    	
        String result = "";
        // For an empty element, next returns END_TAG at once and the empty string is kept. After
        // text, nextTag moves onto the end tag so that callers can require it.
        int evtype = parser.next();
        
        if (evtype == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }    
    
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if(parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();
        // Counting depth from 1 consumes the current element with all its children and stops on
        // its matching end tag; for <a><b/></a> depth goes 1, 2, 1, 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
            }
        }    	
    }   
    
	public static class Entry implements Serializable {
		private static final long serialVersionUID = -9113897597028786060L;
		public String text = null;

		
		public Entry(String text){
			super();
			this.text = text;
		}

		@Override
		public String toString() {
			return "Entry [text=" + text + "]";
		}

		public static Entry getEmptyEntry() {
			return new Entry(null);
		}

		@Override
		public int hashCode() {
			// Equal texts have equal lengths, so equal entries share a hash as equals requires;
			// different texts of the same length collide.
			return (this.text == null ? 0 : this.text.length()) + 31;
		}

		@Override
		public boolean equals(Object obj) {
			return this == obj || (obj instanceof Entry
					&& (this.text == null ? ((Entry) obj).text == null : this.text.equals(((Entry) obj).text)));
		}
	}    
}
