/*
 * RestauraceParser.readItems turns the rss channel into one map of tag texts per item, and each
 * map is copied field by field into an Entry. Numeric fields pass through RestauraceParser.toInt,
 * so a missing or malformed tag becomes 0, while a missing text tag stays null. readItems also
 * closes the input stream.
 */
package cz.selvinix.Ticketka;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/*
 * Reads the user's profile (vrat_profil.php): one item per account.
 */
public class ProfilParser {

	public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
		List<Map<String, String>> items = RestauraceParser.readItems(in);
		// null means the rss element had no channel; a channel without items gives an empty list
		// instead.
		if (items == null) return null;
		List<Entry> entries = new ArrayList<Entry>();
		for (Map<String, String> item : items) {
			Entry e = new Entry();
			e.id = RestauraceParser.toInt(item.get("id"));
			e.login = item.get("login");
			e.email = item.get("email");
			e.jmeno = item.get("jmeno");
			e.zlatych = RestauraceParser.toInt(item.get("zlatych"));
			e.zlatychMesicne = RestauraceParser.toInt(item.get("zlatychMesicne"));
			e.normalnich = RestauraceParser.toInt(item.get("normalnich"));
			e.normalnichMesicne = RestauraceParser.toInt(item.get("normalnichMesicne"));
			e.mesic = RestauraceParser.toInt(item.get("mesic"));
			e.ziskaneObedy = RestauraceParser.toInt(item.get("ziskaneObedy"));
			e.specialnich = RestauraceParser.toInt(item.get("specialnich"));
			e.updated = RestauraceParser.toInt(item.get("updated"));
			e.odsouhlasenePodminky = RestauraceParser.toInt(item.get("odsouhlasenePodminky"));
			entries.add(e);
		}
		return entries;
	}

	/**
	 * One profile as sent by the server; its fields follow the columns of the Coords table in
	 * order, apart from heslo and last, which the server does not send.
	 */
	public static class Entry {
		public int id;
		public String login;
		public String email;
		public String jmeno;
		public int zlatych;
		public int zlatychMesicne;
		public int normalnich;
		public int normalnichMesicne;
		public int mesic;
		public int ziskaneObedy;
		public int specialnich;
		public int updated;
		public int odsouhlasenePodminky;
	}
}
