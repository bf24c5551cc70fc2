/*
 * Feeds hand-written XML to each response parser and checks the resulting entries. Tags are
 * matched by name, unknown elements are skipped with their children, and CDATA is kept as raw
 * text. Numbers that fail to parse become 0, elements that are present but empty become "", and
 * absent ones stay null. A response without the expected outer element yields null instead of a
 * list.
 */
package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	/**
	 * UTF-8 bytes let the Czech characters in the fixtures reach the parser intact.
	 */
	static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void productsAreReadByTagSkippingUnknownOnesWithBadNumbersAsZero() throws Exception {
		// The extra block, the channel title and the nested logo markup are all ignored, and the
		// fields are read in any order.
		List<ProduktyParser.Entry> products = new ProduktyParser().parse(xml("<rss><extra><a/></extra><channel><title>x</title>"
				+ "<item><nazevproduktu>Ticket Kids</nazevproduktu><logo><b>1</b></logo><idproduktu>3</idproduktu></item>"
				+ "<item><idproduktu>abc</idproduktu></item></channel></rss>"));
		assertEquals(2, products.size());
		assertEquals(3, products.get(0).id);
		assertEquals("Ticket Kids", products.get(0).nazev);
		// The id "abc" becomes 0, and the missing product name stays null.
		assertEquals(0, products.get(1).id);
		assertNull(products.get(1).nazev);
		// With no channel element the parser returns null, not an empty list.
		assertNull(new ProduktyParser().parse(xml("<rss><other/></rss>")));
	}

	@Test
	public void loginAnswerReadsCdataNumbersAndDecimals() throws Exception {
		// The CDATA in nazev_popis keeps its <b> markup as text, vyhra "x" becomes 0, umisteni
		// parses as a decimal, and gold stays a string.
		List<PrihlaseniParser.EntryPrihlaseni> items = new PrihlaseniParser().parse(xml("<rss><channel><item><stav>KO 3</stav>"
				+ "<nazev><![CDATA[Účet zablokován]]></nazev><nazev_popis><![CDATA[Porušení <b>pravidel</b>]]></nazev_popis>"
				+ "<vyhra>x</vyhra><umisteni>0.75</umisteni><mesic>12</mesic><gold>3</gold></item></channel></rss>"));
		PrihlaseniParser.EntryPrihlaseni e = items.get(0);
		assertEquals("KO 3", e.stav);
		assertEquals("Účet zablokován", e.nazev);
		assertEquals("Porušení <b>pravidel</b>", e.nazevPopis);
		assertEquals(0, e.vyhra);
		assertEquals(0.75, e.umisteni, 1e-9);
		assertEquals(12, e.mesic);
		assertEquals("3", e.gold);
		assertNull(new PrihlaseniParser().parse(xml("<rss></rss>")));

		// An empty nazev_popis gives "" rather than null, even when it comes before stav.
		e = new PrihlaseniParser().parse(xml("<rss><channel><item><nazev_popis></nazev_popis><stav>OK 0</stav></item></channel></rss>")).get(0);
		assertEquals("", e.nazevPopis);
		assertEquals("OK 0", e.stav);
	}

	@Test
	public void conditionsTextComesFromTheChannel() throws Exception {
		// The text comes from the channel itself and not from an item; verze is not checked.
		List<PodminkyParser.Entry> entries = new PodminkyParser().parse(xml("<rss><channel><verze>2</verze><text><![CDATA[<h3>Podmínky</h3>]]></text></channel></rss>"));
		assertEquals("<h3>Podmínky</h3>", entries.get(0).text);
	}

	@Test
	public void geocoderResultsKeepTheFirstNameOfEachComponentAndTheLocation() throws Exception {
		// The first result fills its locality and postal code from each component's long_name. Its
		// lat and lng come from geometry/location. The result-level type and the location_type are
		// not mistaken for component data.
		List<GeocodeParser.GeocodeAddress> places = new GeocodeParser().parse(xml("<GeocodeResponse><status>OK</status>"
				+ "<result><type>locality</type><address_component><long_name>Brno</long_name><short_name>Brno</short_name><type>locality</type><type>political</type></address_component>"
				+ "<address_component><long_name>602 00</long_name><type>postal_code</type></address_component>"
				+ "<geometry><location><lat>49.19</lat><lng>16.60</lng></location><location_type>X</location_type></geometry></result>"
				+ "<result><address_component><long_name>Karlín</long_name><type>sublocality</type></address_component></result></GeocodeResponse>"));
		assertEquals(2, places.size());
		assertEquals("Brno", places.get(0).locality);
		assertEquals("602 00", places.get(0).postalCode);
		assertEquals(49.19, places.get(0).latitude, 1e-9);
		assertEquals(16.60, places.get(0).longitude, 1e-9);
		assertEquals("Karlín", places.get(1).sublocality);
		// The second result has no geometry, so its latitude stays 0.0.
		assertEquals(0.0, places.get(1).latitude, 1e-9);
	}

	@Test
	public void ticketStateReadsTheTicketType() throws Exception {
		List<SoutezZiskHodnoceniParser.EntryZisk> items = new SoutezZiskHodnoceniParser().parse(xml(
				"<rss><channel><item><stav>OK</stav><ticketka>7</ticketka><hodnoceni>4</hodnoceni><cas>1765000000</cas><jine>1</jine></item></channel></rss>"));
		assertEquals("OK", items.get(0).stav);
		assertEquals(7, items.get(0).ticketka);
		assertEquals(4, items.get(0).hodnoceni);
		// 1765000000 is below the int limit of 2147483647, so cas holds it exactly.
		assertEquals(1765000000, items.get(0).cas);
	}

	@Test
	public void venuesComeAfterTheCountRecord() throws Exception {
		// The first item carries only the total count (celkem), and the venues follow from index 1
		// on.
		List<RestauraceParser.Entry> venues = new RestauraceParser().parse(xml("<rss><channel><item><celkem>41</celkem></item>"
				+ "<item><id>5</id><nazev><![CDATA[U Fleků]]></nazev><mapa><x>1</x></mapa><lat>50.08</lat><lng>bad</lng><distance>1250</distance><psc></psc></item>"
				+ "</channel></rss>"));
		assertEquals(41, venues.get(0).celkem);
		assertEquals(5, venues.get(1).id);
		assertEquals("U Fleků", venues.get(1).nazev);
		assertEquals(50.08, venues.get(1).lat, 1e-9);
		// lng "bad" becomes 0.0, the empty psc becomes "", and the absent tel stays null; the
		// nested mapa block is skipped.
		assertEquals(0.0, venues.get(1).lng, 1e-9);
		assertEquals(1250, venues.get(1).distance);
		assertEquals("", venues.get(1).psc);
		assertNull(venues.get(1).tel);
		// Items outside a channel give a null result.
		assertNull(new RestauraceParser().parse(xml("<rss><item><id>1</id></item></rss>")));
	}

	@Test
	public void profileFieldsAreReadByTag() throws Exception {
		// The fields are matched by tag name regardless of their order in the item.
		ProfilParser.Entry e = new ProfilParser().parse(xml("<rss><channel><item><odsouhlasenePodminky>1</odsouhlasenePodminky>"
				+ "<email>a@b.cz</email><id>9</id><zlatychMesicne>2</zlatychMesicne><updated>17</updated></item></channel></rss>")).get(0);
		assertEquals(9, e.id);
		assertEquals("a@b.cz", e.email);
		assertEquals(2, e.zlatychMesicne);
		assertEquals(17, e.updated);
		assertEquals(1, e.odsouhlasenePodminky);
	}
}
