/*
 * Parses an XML geocoding response into a list of addresses. parse wraps the stream in a kXML pull
 * parser with namespaces turned off and hands the root element to readRss. readRss records the
 * status text in a field and turns each result element into a GeocodeAddress via readResult, which
 * walks the address_component and geometry children, keeping five component types and the location
 * coordinates. Unknown elements at every level are passed over with skip. The read helpers leave
 * the parser on the end tag of the element they consumed, which keeps the loops in step.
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

public class GeocodeParser {
	// We don't use namespaces
	 private static final String ns = null;

	/**
	 * Last status text read by readRss; parse does not reset it, so it keeps a previous value when
	 * a new response has no status element.
	 */
	String status;
	
	public List<GeocodeAddress> parse(InputStream in) throws XmlPullParserException, IOException {
		// The stream is closed in the finally block whether parsing succeeds or throws. A null
		// encoding lets the parser detect it, and nextTag moves past the prolog to the root
		// element.
		try {
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readRss(parser);
		} finally {
			in.close();
		}
	}

	private List<GeocodeAddress> readRss(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<GeocodeAddress> entries = new ArrayList<GeocodeAddress>();

		parser.require(XmlPullParser.START_TAG, ns, "GeocodeResponse");
		
		// Each child is consumed in full by readString, readResult or skip, so the next END_TAG
		// seen at this level is the root's own end tag, which stops the loop.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				Log.w("TICKETKA", "NACETL JSEM HOVNO CONTINUE ");
				continue;
			}
			String name = parser.getName();
			Log.w("TICKETKA", "NACETL JSEM: "+name);
			if (name.equals("status")) {
				status = readString(parser, "status");
			} else if (name.equals("result")) {
				Log.w("TICKETKA", "NACETL JSEM RESULT");
				entries.add(readResult(parser));
			} else {
				skip(parser);
			}
		}
		
		return entries;
	}

	/**
	 * Holds the parts of one result; fields left unset stay null, and the coordinates stay 0.0
	 * when the result has no location.
	 */
	public static class GeocodeAddress implements Serializable {
		private static final long serialVersionUID = -9113897597028786060L;
		public GeocodeAddress(String locality, String sublocality, String adminArea1, String adminArea2, String postalCode, double latitude, double longitude) {
			super();
			this.locality = locality;
			this.sublocality = sublocality;
			this.adminArea1 = adminArea1;
			this.adminArea2 = adminArea2;
			this.postalCode = postalCode;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		public String locality = null;  //mesto/obec
		public String sublocality = null;  //mestka cast
		public String adminArea1 = null;  //kraj
		public String adminArea2 = null; //okres
		
		public String postalCode = null;  //psc
		
		public double latitude = 0.0; //lat
		public double longitude = 0.0; //long
	}
	
	private GeocodeAddress readResult(XmlPullParser parser) throws XmlPullParserException, IOException { 
		GeocodeAddress entry = new GeocodeAddress(null, null, null, null, null, 0.0, 0.0);
		
		String componentTypeTmp = null;
		String componentNameTmp = null;
		double lat = 0.0;
		double lon = 0.0;
		
		parser.require(XmlPullParser.START_TAG, ns, "result");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("address_component")) {
				parser.require(XmlPullParser.START_TAG, ns, "address_component");
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String elName = parser.getName();
						// Only the first type and the first long_name of a component are kept,
						// since later ones fail the null check and are skipped. For example, a
						// component listing the types locality then political is stored as
						// locality.
						if (elName.equals("type") && componentTypeTmp == null) {
							componentTypeTmp = readString(parser, "type");
						} else if (elName.equals("long_name") && componentNameTmp == null) {
							componentNameTmp = readString(parser, "long_name");
						} else {
							skip(parser);
						}
					}
				}
				
				// A component whose first type matches none of the five names, or that lacks a
				// type or a long_name, changes nothing. A later component of the same type
				// overwrites the earlier value.
				if (componentTypeTmp != null && componentNameTmp != null) {
					if (componentTypeTmp.equals("locality")) entry.locality = componentNameTmp;
					if (componentTypeTmp.equals("sublocality")) entry.sublocality = componentNameTmp;
					if (componentTypeTmp.equals("administrative_area_level_1")) entry.adminArea1 = componentNameTmp;
					if (componentTypeTmp.equals("administrative_area_level_2")) entry.adminArea2 = componentNameTmp;
					if (componentTypeTmp.equals("postal_code")) entry.postalCode = componentNameTmp;
				}
				
				// Reset so the next component starts with no type or name; otherwise the null
				// checks above would block reading it.
				componentTypeTmp = null;
				componentNameTmp = null;
				
			} else if (name.equals("geometry")) {
				parser.require(XmlPullParser.START_TAG, ns, "geometry");
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if (parser.getName().equals("location")) {
							parser.require(XmlPullParser.START_TAG, ns, "location");
							// Only lat and lng inside geometry/location are read; any other child
							// of geometry or location is skipped whole.
							while (parser.next() != XmlPullParser.END_TAG) {
								if (parser.getEventType() == XmlPullParser.START_TAG) {
									String elName2 = parser.getName();
									if (elName2.equals("lat")) {
										lat = readDouble(parser, "lat");
									} else if (elName2.equals("lng")) {
										lon = readDouble(parser, "lng");
									} else {
										skip(parser);
									}
								}
							}
						} else {
							skip(parser);
						}
					}
				}
				
				entry.latitude = lat;
				entry.longitude = lon;
				// A later geometry element in the same result overwrites these values, and because
				// of the reset, a missing lat or lng there is stored as 0.0.
				lat = 0.0;
				lon = 0.0;
				
			} else {
				skip(parser);
			}
		}
		
		return entry;
	}
	
	private String readCdata(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		String title = "";
		parser.require(XmlPullParser.START_TAG, ns, tag);
		// nextToken, unlike next, reports a CDATA section as its own token, so getText returns its
		// content; nextTag then moves to the end tag.
		parser.nextToken();
		title = parser.getText();
		parser.nextTag();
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
		parser.require(XmlPullParser.START_TAG, ns, tag);
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, tag);
		int ret = 0;
		try {
			ret = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}
	
	private double readDouble(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, tag);
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, tag);
		// A value that does not parse, such as an empty element giving "", yields 0.0 instead of
		// an exception; readInt does the same and returns 0.
		double ret = 0.0;
		try {
			ret = Double.parseDouble(value);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}
	
	// Extracts the text value of the current tag.
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The parser ends on the end tag in both cases. With text, nextTag moves it there; for an
		// empty element such as <status/>, next already reached it and the result stays "".
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	// Skips tags the parser isn't interested in. Uses depth to handle nested
	// tags. i.e.,
	// if the next tag after a START_TAG isn't a matching END_TAG, it keeps
	// going until it
	// finds the matching END_TAG (as indicated by the value of "depth" being
	// 0).
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Example, starting on <a> in <a><b/></a>: <b> raises depth to 2, </b> drops it to 1, and
		// </a> drops it to 0, leaving the parser on </a>.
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
