package cz.selvinix.Ticketka;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/*
 * Reads a venue's ratings (vrat_hodnoceni_provozovny_seznam.php). The first item is the summary:
 * its hodnoceni is the venue's average; the callers take it off the list.
 */
public class ProvozovnaDetailParser {

	public List<EntryHodnoceni> parse(InputStream in) throws XmlPullParserException, IOException {
		List<Map<String, String>> items = RestauraceParser.readItems(in);
		if (items == null) return null;
		List<EntryHodnoceni> entries = new ArrayList<EntryHodnoceni>();
		for (Map<String, String> item : items) {
			entries.add(new EntryHodnoceni(item.get("username"), RestauraceParser.toInt(item.get("datum")), item.get("text"),
					RestauraceParser.toInt(item.get("hodnoceni"))));
		}
		return entries;
	}

	public static class EntryHodnoceni {
		public String username;
		/** Unix seconds. */
		public int datum;
		public String text;
		/** 0 to 5 stars. */
		public int hodnoceni;

		public EntryHodnoceni(String username, int datum, String text, int hodnoceni) {
			this.username = username;
			this.datum = datum;
			this.text = text;
			this.hodnoceni = hodnoceni;
		}
	}
}
