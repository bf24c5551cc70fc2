/*
 * Hands the XML reading to RestauraceParser.readItems and wraps each item's stav, nazev and text
 * in an Entry; a tag absent from an item leaves that field null. It returns null when the rss
 * element has no channel.
 */
package cz.selvinix.Ticketka;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/*
 * Reads a banner or a notification: stav "OK" with its nazev and text, or no banner.
 */
public class ReklamaParser {

	public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
		List<Map<String, String>> items = RestauraceParser.readItems(in);
		if (items == null) return null;
		List<Entry> entries = new ArrayList<Entry>();
		for (Map<String, String> item : items) {
			entries.add(new Entry(item.get("stav"), item.get("nazev"), item.get("text")));
		}
		return entries;
	}

	public static class Entry {
		public String stav;
		public String nazev;
		public String text;

		public Entry(String stav, String nazev, String text) {
			this.stav = stav;
			this.nazev = nazev;
			this.text = text;
		}
	}
}
