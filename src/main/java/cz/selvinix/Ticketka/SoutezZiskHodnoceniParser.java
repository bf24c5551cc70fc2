/*
 * Parses the rating response XML with a pull parser into EntryZisk objects. The expected shape is
 * a root rss holding a channel, whose item elements each carry stav, hodnoceni and cas children.
 * parse drives readRss, then readChannel, then readEntryHodnoceni. Each loops until its own end
 * tag and hands unknown elements to skip, so the cursor always returns to the right depth.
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

public class SoutezZiskHodnoceniParser {
    // We don't use namespaces
    private static final String ns = null;

    public List<EntryZisk> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = new KXmlParser();
            // Namespaces are off and the encoding is null, so the parser detects the encoding from
            // the stream.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Skips leading whitespace to the root start tag; require then insists that it is rss.
            parser.nextTag();
            return readRss(parser);
        } finally {
            // Closes the input even on error, so callers get a closed stream either way.
            in.close();
        }
    }

    private List<EntryZisk> readRss(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stays null when there is no channel; with several channels, the last one wins.
        List<EntryZisk> entries = null;

        parser.require(XmlPullParser.START_TAG, ns, "rss");
        // Every child is either read or skipped, so the next END_TAG seen at this level is the
        // root's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("channel"))
                entries = readChannel(parser);
            else
                skip(parser);
        }
        return entries;
    }

    private List<EntryZisk> readChannel(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A channel without items yields an empty list, which the activity treats like a failure.
        List<EntryZisk> entries = new ArrayList<EntryZisk>();

        parser.require(XmlPullParser.START_TAG, ns, "channel");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the item tag
            if (name.equals("item"))
                entries.add(readEntryHodnoceni(parser));
            else
                skip(parser);
        }
        return entries;
    }

    private EntryZisk readEntryHodnoceni(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "item");
        // Missing children keep these defaults. An item holding only <hodnoceni>4</hodnoceni>
        // yields stav null, hodnoceni 4 and cas 0.
        int hodnoceni = 0;
        int cas = 0;
        String stav = null;
        int ticketka = 0;

        while (parser.next() != XmlPullParser.END_TAG) {
        	Log.i("TICKETKA DEBUG", "PARSER");
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            Log.i("TICKETKA DEBUG", "PARSER ITEM: " + parser.getName());
            String elementName = parser.getName();
            if (elementName.equals("stav"))
                stav = readString(parser, "stav");
            else if (elementName.equals("hodnoceni"))
                hodnoceni = readInt(parser, "hodnoceni");
            else if (elementName.equals("cas"))
                cas = readInt(parser, "cas");
            else if (elementName.equals("ticketka"))
                ticketka = readInt(parser, "ticketka");
            else
                skip(parser);
        }

        EntryZisk entry = new EntryZisk(stav, hodnoceni, cas);
        entry.ticketka = ticketka;
        return entry;
    }

    /**
     * Uses nextToken rather than next, so a CDATA section arrives as its own token and getText
     * returns its content.
     */
    private String readCdata(XmlPullParser parser, String type) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, type);
        parser.nextToken();
        String title = parser.getText();
        Log.i("TICKETKA DEBUG", "PARSING TEXT " + title);
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, type);
        return title;
    }

    private String readString(XmlPullParser parser, String type) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, type);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, type);
        return title;
    }

    /**
     * Empty or non-numeric text yields 0; for example, "" and "abc" both give 0, and "4" gives 4.
     */
    private int readInt(XmlPullParser parser, String type) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, type);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, type);
        int number = 0;
        try {
            number = Integer.parseInt(title);
        } catch (NumberFormatException e) {
        }
        return number;
    }

    private double readDouble(XmlPullParser parser, String type) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, type);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, type);
        // Empty or non-numeric text yields 0.0, the same rule as readInt.
        double number = 0.0;
        try {
            number = Double.parseDouble(title);
        } catch (NumberFormatException e) {
        }
        return number;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element, next lands directly on the END_TAG and "" is returned. Otherwise
        // nextTag moves past the text, so the caller's require(END_TAG) finds the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must be called on a START_TAG. depth counts open tags until the matching end; for
     * <a><b/></a>, b's start gives 2, b's end 1, and a's end 0. This leaves the parser on a's end
     * tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();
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

    /**
     * Holds one item's values. The fields are public and read directly by the adapter and the
     * activity.
     */
    public static class EntryZisk
            implements Serializable {

		private static final long serialVersionUID = -9113897597028786060L;
        public int hodnoceni = 0;
        public int cas = 0;
        public String stav = null;
        public int ticketka = 0;

        public EntryZisk(String stav, int hodnoceni, int cas) {
            this.stav = stav;
            this.cas = cas;
            this.hodnoceni = hodnoceni;
        }

        @Override
        public String toString() {
            return "EntryHodnoceni [stav=" + stav + ", hodnoceni=" + hodnoceni + ", cas=" + cas + "]";
        }

        /**
         * Gives an entry with the same defaults readEntryHodnoceni uses for an empty item.
         */
        public static EntryZisk getEmptyEntryHodnoceni() {
            return new EntryZisk(null, 0, 0);
        }

        /**
         * Only cas feeds the hash; for cas 5 it is 31 * 1 + 5 = 36. equals also compares only cas,
         * so two entries with the same cas are equal whatever their stav and hodnoceni.
         */
        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            result = prime * result + cas;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof EntryZisk))
                return false;
            EntryZisk other = (EntryZisk) obj;
            if (cas != cas)
                return false;
            if (cas != other.cas)
                return false;
            return true;
        }
    }
}
