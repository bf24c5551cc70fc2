package cz.selvinix.Ticketka;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import android.util.Log;

public class JSONfunctions {

	/** GETs the URL and parses its body; an empty object when the download or the JSON fails. */
	public static JSONObject getJSONfromURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			InputStream is = conn.getInputStream();
			String result = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A").next();
			is.close();
			return new JSONObject(result);
		} catch (Exception e) {
			Log.e("log_tag", "Error loading JSON " + e.toString());
			return new JSONObject();
		}
	}
}
