package cz.selvinix.Ticketka;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Reads the venue list (rss > channel > item). The server sends the count record first: an item
 * whose celkem holds the number of all venues found; the callers take it off the list.
 */
public class RestauraceParser {

	/**
	 * Passed to require as the namespace; null matches any namespace, and namespace processing is
	 * turned off anyway.
	 */
	private static final String ns = null;

	public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
		List<Map<String, String>> items = readItems(in);
		if (items == null) return null;
		List<Entry> entries = new ArrayList<Entry>();
		for (Map<String, String> item : items) {
			entries.add(new Entry(toInt(item.get("celkem")), toInt(item.get("id")), item.get("nazev"), item.get("upresneni"),
					item.get("ulice"), item.get("mesto"), item.get("psc"), item.get("tel"), item.get("www"),
					toDouble(item.get("lat")), toDouble(item.get("lng")), toInt(item.get("distance"))));
		}
		return entries;
	}

	public static class Entry implements Serializable {
		private static final long serialVersionUID = 3817365226549120754L;
		/**
		 * 0 whenever an item has no celkem tag.
		 */
		public int celkem = 0;
		public int id = 0;
		public String nazev = null;
		public String upresneni = null;
		public String ulice = null;
		public String mesto = null;
		public String psc = null;
		public String tel = null;
		public String www = null;
		public double lat = 0.0;
		public double lng = 0.0;
		public int distance = 0;

		public Entry(int celkem, int id, String nazev, String upresneni, String ulice, String mesto, String psc, String tel,
				String www, double lat, double lng, int distance) {
			this.celkem = celkem;
			this.id = id;
			this.nazev = nazev;
			this.upresneni = upresneni;
			this.ulice = ulice;
			this.mesto = mesto;
			this.psc = psc;
			this.tel = tel;
			this.www = www;
			this.lat = lat;
			this.lng = lng;
			this.distance = distance;
		}
	}

	/**
	 * Each item of rss > channel as its child tags and their texts; null when rss has no channel.
	 * Tags that hold further elements are skipped. Shared by the app's other rss parsers.
	 */
	static List<Map<String, String>> readItems(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves to the first start tag, past any XML declaration and whitespace; require then
			// throws unless that tag is rss.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, ns, "rss");
			// Stays null unless a channel appears; with two channels only the last one's items are
			// returned, because the list is created anew for each.
			List<Map<String, String>> items = null;
			// The loop stops at rss's own end tag, because the end tags of nested elements are
			// consumed by skip or by the inner loop.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				if (!parser.getName().equals("channel")) {
					skip(parser);
					continue;
				}
				items = new ArrayList<Map<String, String>>();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) continue;
					// Any other child of channel, such as title, is skipped together with its
					// whole subtree.
					if (parser.getName().equals("item")) items.add(readItem(parser));
					else skip(parser);
				}
			}
			return items;
		} finally {
			in.close();
		}
	}

	private static Map<String, String> readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, String> item = new HashMap<String, String>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			StringBuilder text = new StringBuilder();
			int event;
			// nextToken is used instead of next so that CDATA sections and entity references
			// arrive as separate events and can be appended; text split over several events is
			// joined, and comments are ignored.
			while ((event = parser.nextToken()) != XmlPullParser.END_TAG) {
				if (event == XmlPullParser.START_TAG) {
					// A nested element inside a field is dropped with all its content, but text
					// around it is still collected.
					skip(parser);
				} else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF) {
					text.append(parser.getText());
				}
			}
			// A repeated tag overwrites the earlier value, and an empty tag maps to an empty
			// string rather than null.
			item.put(name, text.toString());
		}
		return item;
	}

	/**
	 * Must be called with the parser on a START_TAG; depth counts from 1 and the method returns
	 * after the matching END_TAG, e.g. <a><b/></a> runs depth 1, 2, 1, 0.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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

	/** A missing or bad number gives 0. */
	static int toInt(String text) {
		try {
			// trim lets padded text such as " 42 " parse; null throws a NullPointerException and
			// bad text a NumberFormatException, both caught below as RuntimeException.
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Works like toInt for decimals: missing or bad text gives 0.0, so a venue without coordinates
	 * gets lat and lng of 0.0.
	 */
	static double toDouble(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return 0.0;
		}
	}
}
