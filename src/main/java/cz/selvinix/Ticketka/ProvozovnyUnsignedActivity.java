/*
 * Shows a paged list of venues for one product, near the device or near a searched place,
 * downloaded as XML from a web service. At start-up and on refresh the screen waits for one
 * location fix from the GPS or network provider. A DownloadXmlTask then requests page 0 for those
 * coordinates, and endAction puts the parsed entries into a ProvozovnyAdapter. Text typed into the
 * adapter's search bar is first geocoded through the Google geocoding service; the chosen match's
 * coordinates then replace the device location for page requests. The reloading and loadingMore
 * flags and the page counter stranka decide whether a response replaces or extends mEntries, and
 * they block refresh and load-more while a request is pending. Tapped entries open a detail or map
 * screen, and result codes 1 to 3 from those screens close this screen too.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParserException;

public class ProvozovnyUnsignedActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	ListView list;
	/**
	 * One list shared by every adapter this screen creates; endAction and endActionGoogle change
	 * it in place, and the map and detail screens receive a new ArrayList holding its entries.
	 */
	List<RestauraceParser.Entry> mEntries;
	ProvozovnyAdapter adapter;
	private LocationManager locationManager;
	/**
	 * Provider states are read at start-up and on each refresh; a check that throws leaves the
	 * previous value in place.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
	ProgressBar load;
	String searchingText;
	/**
	 * The activity itself, used as the dialog context inside listeners and tasks, where this
	 * refers to the inner object.
	 */
	Activity context;
	int idProduktu;
	/**
	 * Device fix used for page requests when no searched place applies; when both providers are
	 * on, the network provider's value is the one kept.
	 */
	Location location;
	/**
	 * Geocoded place chosen by the last search; null when none applies, which makes load-more fall
	 * back to the device location.
	 */
	GeocodeParser.GeocodeAddress searchedLocation = null;
	
	/**
	 * Zero-based page number sent as the stranka parameter; it is raised before a load-more
	 * request and rolled back if that request fails.
	 */
	int stranka;
	/**
	 * loadingMore tells endAction to append rather than replace; reloading stays true while a
	 * location wait or download is pending and blocks refresh and load-more.
	 */
	Boolean loadingMore, reloading;
	/**
	 * Set in onCreateOptionsMenu; while reloading, refreshItem shows a progress layout and mapItem
	 * an empty layout, so neither acts as a button.
	 */
	MenuItem refreshItem, mapItem;
	
	/**
	 * Geocoding candidates shown in the choice dialog, in the same order as its items.
	 */
	List<GeocodeParser.GeocodeAddress> data;
	
	/**
	 * Total count handed to each new adapter; it starts at 1500 and is replaced by the count
	 * carried in the first entry of any non-empty download.
	 */
	int celkem = 1500;
	
	/**
	 * Parsed from the soutez extra and passed back as a string to the map and detail screens.
	 */
	int soutez;
	
	/**
	 * Builds the list screen in its waiting state. It then shows an empty list at once when no
	 * location provider is on, or else waits for a fix whose listener starts the first download.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provozovnyunsigned);
		
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.show();
	    
	    mEntries = new ArrayList<RestauraceParser.Entry>();
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		context = this;
		
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setDividerHeight(0);
		list.setCacheColorHint(0);
		// The list stays hidden behind the progress bar until a download or error path makes it
		// visible again.
		list.setVisibility(View.INVISIBLE);
		
		searchingText = "";
		searchedLocation = null;
		
		getIntent().getExtras();
		idProduktu = Integer.parseInt(getIntent().getStringExtra("index")); // 1 je restaurace
		// Both index and soutez must hold decimal integers; a missing or non-numeric extra makes
		// parseInt throw, and onCreate fails.
		soutez = Integer.parseInt(getIntent().getStringExtra("soutez"));
		
		String nazevProduktu = getIntent().getStringExtra("nazevProduktu");
		
		actionBar.setTitle("     "+nazevProduktu);
		
		// Any change of scroll state takes focus from the search bar and puts back the text of the
		// last submitted search, dropping unsubmitted edits.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e("TICKETKA DEBUG","SCROLL STATE CHANGED");
				adapter.searchBar.clearFocus();
				adapter.searchBar.setText(searchingText);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				Log.e("TICKETKA DEBUG","SCROLL");
			}
		});
		
		stranka = 0;
		loadingMore = false;
		// reloading starts true so that the menu, whenever it is built, shows the progress view
		// during the first location wait.
		reloading = true;
		load = (ProgressBar) findViewById(R.id.progressBar1);
		load.setVisibility(View.VISIBLE);
		
		// A failing provider check is ignored, so that provider stays treated as disabled.
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {}
		
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {}
		
		// With no provider on, no fix will ever arrive, so the screen leaves its waiting state and
		// shows an empty list with a new adapter, which makes the search bar usable for a place
		// search.
		if (!gps_enabled && !network_enabled) {
			new AlertDialog.Builder(this)
				.setTitle("Restaurace ")
		        .setMessage("Pro načtení okolních provozoven je nutné povolit aplikaci Ticketka polohové služby v nastavení.")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dlg, int sumthin) {
		            }
		        })
		       .show();
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
			reloading = false;
			
			mEntries.clear();
			adapter = new ProvozovnyAdapter(mEntries, this, celkem, idProduktu);
	        list.setAdapter(adapter);
		}
		else {
			Log.d("TICKETKA DEBUG", "ON CREATE STEP 1");
			Log.d("TICKETKA DEBUG", "ON CREATE STEP 2");
			// When both providers are on, the network provider's last known fix overwrites the GPS
			// one.
			if (gps_enabled)
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Updates are requested with a 10000 ms minimum interval and 0 m minimum distance;
			// each listener unregisters both on its first fix, so later fixes stop arriving.
			if (gps_enabled)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
			if (network_enabled)
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);
		}
	}
	
	/**
	 * Reruns the location-driven load from page 0 unless a request is already pending. It shows
	 * the progress bar, checks both providers again, and then either reports that location is off
	 * or registers the listeners again. It touches refreshItem and mapItem, so the options menu
	 * must already be built.
	 */
	public void refresh() {
		if(!reloading) {
			// Clearing loadingMore makes the coming response replace the list rather than extend
			// it.
			loadingMore = false;
			reloading = true;
			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			
			try {
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {}
			
			try {
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {}
			
			if (!gps_enabled && !network_enabled) {
				new AlertDialog.Builder(this)
						.setTitle("Restaurace ")
				        .setMessage("Pro načtení okolních provozoven je nutné povolit aplikaci Ticketka polohové služby v nastavení.")
				        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dlg, int sumthin) {
				            }
				        })
				       .show();
					load.setVisibility(View.INVISIBLE);
					list.setVisibility(View.VISIBLE);
					// Because reloading was just set to false, the check below always takes its
					// else branch and restores the plain refresh and map icons; the same pattern
					// recurs after every reset in this class.
					reloading = false;
					
					if (reloading) {
						refreshItem.setActionView(R.layout.progressbar);
						mapItem.setActionView(R.layout.emptylayout);
					}
					else {
						refreshItem.setActionView(null);
						mapItem.setActionView(null);
					}
			}
			else {
				// reloading is true here, so the menu switches to its progress view while the fix
				// is awaited.
				if (reloading) {
					refreshItem.setActionView(R.layout.progressbar);
					mapItem.setActionView(R.layout.emptylayout);
				}
				else {
					refreshItem.setActionView(null);
					mapItem.setActionView(null);
				}
				
				// Only a fix delivered to a listener starts a download; these last known values
				// just fill location beforehand.
				if (gps_enabled)
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (network_enabled)
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (gps_enabled)
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
				if (network_enabled)
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);
			}
		}
	}
	
	/**
	 * Handles the first GPS fix: stops both providers and keeps the fix. If a network is up it
	 * clears the search text and downloads page 0 around the device; offline, it shows a message
	 * and leaves the loading state.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		
		public void onLocationChanged(Location location) {
			// Inside this listener, this and locationListenerGps are the same object, so both
			// providers are unregistered and a later fix cannot start another page-0 load.
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerNetwork);
			// kept for paging ("load more") requests
			ProvozovnyUnsignedActivity.this.location = location;
		    
			Log.i("TICKETKA DEBUG", "LOCATION UPDATE" + location.getLongitude() + location.getLatitude());
			if(isOnline()) {
				// With searchingText cleared, load-more requests use the device location rather
				// than an older searched place.
				searchingText = "";
				// adapter is still null on the first load, because it is created only once results
				// or an error arrive.
				if(adapter != null) {
					if(adapter.searchBar != null)
						adapter.searchBar.setText(searchingText);
				}
				
				Log.i("TICKETKA DEBUG", "http://venues.example/widget/mobile/provozovny_product.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&product="+ idProduktu +"&stranka=0");
		    	// reloading stays true, as set by onCreate or refresh, until DownloadXmlTask
		    	// finishes.
		    	new DownloadXmlTask().execute("http://venues.example/widget/mobile/provozovny_product.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&product="+ idProduktu +"&stranka=0");
			}
			else {
				new AlertDialog.Builder(context)
		        .setTitle("Internetové připojení")
		        .setMessage("Pro načtení okolních provozoven je nutné se připojit k internetu.")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dlg, int sumthin) {
		            }
		        })
		       .show();
				// No download runs, so the screen leaves its loading state and the list keeps
				// whatever entries it had.
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				
				if (reloading) {
					refreshItem.setActionView(R.layout.progressbar);
					mapItem.setActionView(R.layout.emptylayout);
				}
				else {
					refreshItem.setActionView(null);
					mapItem.setActionView(null);
				}
			}
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};
	
	/**
	 * Works like the GPS listener but for the network provider; the earliest fix from either
	 * provider wins, because each listener removes both.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
			// kept for paging ("load more") requests
			ProvozovnyUnsignedActivity.this.location = location;
		    
			Log.d("LOCATION UPDATE","" + location.getLongitude() + location.getLatitude());
			if(isOnline()) {
				
				searchingText = "";
				if(adapter != null) {
					if(adapter.searchBar != null)
						adapter.searchBar.setText(searchingText);
				}
				
				Log.i("TICKETKA DEBUG", "http://venues.example/widget/mobile/provozovny_product.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&product="+ idProduktu +"&stranka=0");
		    	new DownloadXmlTask().execute("http://venues.example/widget/mobile/provozovny_product.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&product="+ idProduktu +"&stranka=0");
			}
			else {
				new AlertDialog.Builder(context)
		        .setTitle("Internetové připojení")
		        .setMessage("Pro načtení okolních provozoven je nutné se připojit k internetu.")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dlg, int sumthin) {
		            }
		        })
		       .show();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				
				if (reloading) {
					refreshItem.setActionView(R.layout.progressbar);
					mapItem.setActionView(R.layout.emptylayout);
				}
				else {
					refreshItem.setActionView(null);
					mapItem.setActionView(null);
				}
			}
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * Returning true lets the menu be shown; no items are changed here.
	 */
	@Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
		return true;
	}
	
    /**
     * Adds refresh (id 1) and map (id 2) as always-visible actions and matches their look to the
     * current reloading state, since the menu may be built before or after a load finishes.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");
    	refreshItem = menu.add(0, 1, 0, "Aktualizovat");
		refreshItem.setIcon(R.drawable.ic_refresh);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		mapItem = menu.add(0, 2, 0, "Mapa");
		mapItem.setIcon(R.drawable.ic_map);
		mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (reloading) {
			refreshItem.setActionView(R.layout.progressbar);
			mapItem.setActionView(R.layout.emptylayout);
		}
		else {
			refreshItem.setActionView(null);
			mapItem.setActionView(null);
		}
        return super.onCreateOptionsMenu(menu);
    }
	
    /**
     * Reports every item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Refresh first puts the last submitted text back in the search bar, then reloads
            // around the device location; the location listener clears that text once the fix
            // arrives.
            case 1:
            	if(!reloading) {
            		if(adapter != null && adapter.searchBar != null) {
            			adapter.searchBar.clearFocus();
            			adapter.searchBar.setText(searchingText);
            		}
            		refresh();
            	}
                break;
            // The map opens only when no request is pending and at least one entry exists. It
            // receives a copy of the entries, the search text, the restaurant flag and the
            // searched coordinates, or {0, 0} when no place was chosen.
            case 2:
            	if(adapter != null && adapter.searchBar != null) {
            		adapter.searchBar.clearFocus();
            		adapter.searchBar.setText(searchingText);
            	}
            	if(!reloading) {
            		if(mEntries.size() == 0) {
        				Toast.makeText(getBaseContext(), "Žádné provozovny k zobrazení na mapě.", Toast.LENGTH_SHORT).show();
        			} else {
        	            Intent intent = new Intent(this, MapaActivity.class);
        	            
        	            ArrayList<RestauraceParser.Entry> data = new ArrayList<RestauraceParser.Entry>();
        	            
        	            data.addAll(mEntries);
        	            
        	            intent.putExtra("data", data);
        	            intent.putExtra("searchBarText", searchingText);
        	            intent.putExtra("isRestaurant", idProduktu == 1 ? "1" : "0");
        	            intent.putExtra("soutez", ""+soutez);
        	            
        	            if(searchedLocation != null) {
        	            	double arr[] = {searchedLocation.latitude, searchedLocation.longitude};
        	            	intent.putExtra("coords", arr);
        	            } else {
        	            	double arr[] = {0, 0};
        	            	intent.putExtra("coords", arr);
        	            }
        	            
        	            // The map screen's result returns through onActivityResult under request
        	            // code 0.
        	            startActivityForResult(intent, 0);
        			}
            	}
                break;
            // The up arrow resets the search bar and closes the screen.
            case android.R.id.home:
            	if(adapter != null) {
        			if(adapter.searchBar != null) {
        				adapter.searchBar.clearFocus();
        		        adapter.searchBar.setText(searchingText);
        			}
        		}
                finish();
                break;
            default:
                break;
        }

        return true;
    }
    
    /**
     * Passes result codes 1, 2 and 3 from the map or detail screen on to this screen's caller and
     * closes it; any other code, including a plain back from those screens, leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	if (resultCode == 1) {
    		setResult(1);
    		finish();
    	}
    	if (resultCode == 2 || resultCode == 3) {
    		setResult(resultCode);
    		finish();
    	}
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Unregisters both listeners so that no fix reaches a destroyed activity and starts a
	 * download.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);
	}
	
	/**
	 * True when an active network exists and is connected or connecting; with no active network
	 * the result is false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	/**
	 * Closes the screen without setting a result, so the caller receives the default canceled
	 * result.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Starts a place search from the adapter's search bar. Empty text only resets the bar. Any
	 * other text becomes searchingText; the keyboard is hidden, the screen enters its loading
	 * state and the text is geocoded, and endActionGoogle handles the reply.
	 */
	public void performSearch() {
		Log.i("TICKETKA DEBUG", "PERFORM SEARCH");
		
    	adapter.searchBar.clearFocus();
		if(adapter.searchBar.getText().toString().equals("")) {
			searchingText = "";
    		adapter.searchBar.setText(searchingText);
		}
		else {
			searchingText = adapter.searchBar.getText().toString();
			
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(adapter.searchBar.getWindowToken(), 0);
			
			// Clearing loadingMore makes the results for the chosen place replace the list instead
			// of being appended.
			reloading = true;
			loadingMore = false;
			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			
			if (reloading) {
				refreshItem.setActionView(R.layout.progressbar);
				mapItem.setActionView(R.layout.emptylayout);
			} else {
				refreshItem.setActionView(null);
				mapItem.setActionView(null);
			}
			
			// URLEncoder turns a space into + and non-ASCII letters into %XX bytes of their UTF-8
			// form; UTF-8 is always supported, so the empty fallback is not reached in practice.
			String query = "";
			try {
				query = URLEncoder.encode(searchingText, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The country suffix narrows the matches, and language=cs asks for Czech names in the
			// returned address parts.
			new DownloadGeocodingTask().execute("http://maps.google.com/maps/api/geocode/xml?address=" + query + ",%20Czech%20Republic&sensor=false&language=cs");
		}
	}
	
	/**
	 * Downloads and parses one page of entries. Network and parse errors propagate to the caller,
	 * and once a stream is opened it is closed on every path.
	 */
	private List<RestauraceParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		// Instantiate the parser
		RestauraceParser xmlParser = new RestauraceParser();
		List<RestauraceParser.Entry> entries = null;
	
		try {
			stream = downloadUrl(urlString);
			
			// This logs the stream object, not the response body.
			Log.i("TICKETKA DEBUG", "NACTENY TEXT: " + stream);
			
			entries = xmlParser.parse(stream);

		// Makes sure that the InputStream is closed after the app is
		// finished using it.
		} finally {
			
			if (stream != null) {
			stream.close();
			}
		}
		return entries;
	}
	
	/**
	 * Opens a GET request with a Czech Accept-Language header, 15 s to connect and 10 s between
	 * reads; an error status (400 and up) makes getInputStream throw IOException.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.addRequestProperty("Accept-Language","cs-CZ");
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		return conn.getInputStream();
	}

	/**
	 * Runs loadXmlFromNetwork off the main thread; any IO or parse failure becomes null, which
	 * onPostExecute shows as a connection problem.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<RestauraceParser.Entry>> {
		@Override
		protected List<RestauraceParser.Entry> doInBackground(String... urls) {
			
			List<RestauraceParser.Entry> res = null;
			try {
				Log.i("TICKETKA DEBUG", "" + urls[0]);
				res = loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
			return res;
		}

		@Override
		protected void onPostExecute(List<RestauraceParser.Entry> result) {
			
			Log.i("TICKETKA DEBUG","ON POST EXECUTE");
			if (result == null) {
				new AlertDialog.Builder(context)
		        .setTitle("Internetové připojení")
		        .setMessage("Pro načtení okolních provozoven je nutné se připojit k internetu.")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dlg, int sumthin) {
		            }
		        })
		       .show();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				// A failed load-more rolls the page back: if stranka was raised to 3 by the tap,
				// it returns to 2, so the next tap asks for page 3 again. A failed fresh load
				// resets stranka to 0.
				stranka = loadingMore ? stranka - 1 : 0;
				loadingMore = false;
				
				if (reloading) {
					refreshItem.setActionView(R.layout.progressbar);
					mapItem.setActionView(R.layout.emptylayout);
				}
				else {
					refreshItem.setActionView(null);
					mapItem.setActionView(null);
				}
			} else {
				Log.i("TICKETKA DEBUG","FINISH, POCET: " + result.size());
				endAction(result);
			}
		}
	}
	
	/**
	 * Applies a successful page on the main thread. A fresh load (loadingMore false) replaces
	 * mEntries and builds a new adapter with the new total. A load-more appends to the same list
	 * and only notifies the existing adapter.
	 */
	private void endAction(List<RestauraceParser.Entry> data) {
		// the first entry only carries the total count
		if(data.size() > 0)
		{
			RestauraceParser.Entry celkemEntry = data.get(0);
			Log.w("TICKETKA DEBUG", "CELKEM ENTRY: " + celkemEntry.celkem);
			celkem = celkemEntry.celkem;
			// Removing the count entry leaves only venues in mEntries; an empty response skips
			// this step and keeps the previous celkem.
			data.remove(0);
		}
		
		if(!loadingMore) {
			stranka = 0;
			mEntries.clear();
			mEntries.addAll(data);
			// celkem reaches the adapter through its constructor, which is why a fresh load builds
			// a new one.
			adapter = new ProvozovnyAdapter(mEntries, this, celkem, idProduktu);
	        list.setAdapter(adapter);
		}
		else {
			mEntries.addAll(data);
	        adapter.notifyDataSetChanged();
		}
		
		// Both flags are cleared before the menu check below, so the plain refresh and map icons
		// come back.
		loadingMore = false;
		reloading = false;
		
		if (reloading) {
			refreshItem.setActionView(R.layout.progressbar);
			mapItem.setActionView(R.layout.emptylayout);
		}
		else {
			refreshItem.setActionView(null);
			mapItem.setActionView(null);
		}
		load.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}

	/**
	 * Positions are offset by two: positions 0 and 1 are not entries, entry i sits at position
	 * i+2, and position size+2 is the load-more row. With 20 entries, tapping position 5 opens
	 * entry 3 and tapping 22 asks for the next page.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A tap while the search bar has focus only ends the edit and puts back the last submitted
		// text.
		if(adapter.searchBar.hasFocus()) {
			adapter.searchBar.clearFocus();
			adapter.searchBar.setText(searchingText);
		}
		else {
			// the row after the entries loads the next page
			if(position == (mEntries.size()+2) && mEntries.size() > 0) {
				// A pending request makes the tap do nothing, so the same page cannot be requested
				// twice.
				if(reloading) return;
				if(isOnline()) {
					// stranka is raised before the request; DownloadXmlTask rolls it back if the
					// download fails.
					stranka++;
					loadingMore = true;
					reloading = true;
					adapter.loadingMore.setVisibility(View.VISIBLE);
					
					if (reloading) {
						refreshItem.setActionView(R.layout.progressbar);
						mapItem.setActionView(R.layout.emptylayout);
					}
					else {
						refreshItem.setActionView(null);
						mapItem.setActionView(null);
					}
					
					// Paging stays around the searched place only while a search text is set and a
					// place was chosen; otherwise the device location is used.
					if(!searchingText.equals("") && searchedLocation != null) {
						Log.i("TICKETKA DEBUG", "http://venues.example/widget/mobile/provozovny_product.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&product="+ idProduktu +"&stranka=" + stranka);
				    	new DownloadXmlTask().execute("http://venues.example/widget/mobile/provozovny_product.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&product="+ idProduktu +"&stranka=" + stranka);
					} else {
						Log.i("TICKETKA DEBUG", "http://venues.example/widget/mobile/provozovny_product.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&product="+ idProduktu +"&stranka=" + stranka);
				    	new DownloadXmlTask().execute("http://venues.example/widget/mobile/provozovny_product.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&product="+ idProduktu +"&stranka=" + stranka);
					}
			    	
				} else {
					new AlertDialog.Builder(context)
			        .setTitle("Internetové připojení")
			        .setMessage("Pro načtení okolních provozoven je nutné se připojit k internetu.")
			        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dlg, int sumthin) {
			            }
			        })
			       .show();
				}
			}
			else {
				// The detail screen receives a copy of all entries and the tapped entry's index as
				// a string.
				if(position != 0 && position != 1) {
					Intent intent = new Intent(this, ProvozovnyDetailActivity.class);
					ArrayList<RestauraceParser.Entry> data = new ArrayList<RestauraceParser.Entry>();
					data.addAll(mEntries);
					intent.putExtra("data", data);
					intent.putExtra("index", "" + (position-2));
					intent.putExtra("isRestaurant", idProduktu == 1 ? "1" : "0");
					intent.putExtra("soutez", ""+soutez);
					startActivityForResult(intent, 0);
				}
			}
		}
	}
	
	/**
	 * Runs the geocoding request off the main thread; a failure becomes null, which
	 * endActionGoogle reports as a connection problem.
	 */
	private class DownloadGeocodingTask extends AsyncTask<String, Void, List<GeocodeParser.GeocodeAddress>> {
		@Override
		protected List<GeocodeParser.GeocodeAddress> doInBackground(String... urls) {
			
			List<GeocodeParser.GeocodeAddress> res = null;
			try {
				Log.i("TICKETKA DEBUG", "" + urls[0]);
				res = loadXmlFromGoogle(urls[0]);
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
			return res;
		}

		@Override
		protected void onPostExecute(List<GeocodeParser.GeocodeAddress> result) {
			
			Log.i("TICKETKA DEBUG","ON POST EXECUTE");
			endActionGoogle(result);
		}
	}
	
	/**
	 * The \A delimiter matches only at the start of input, so a single next() returns the whole
	 * stream; an empty stream gives an empty string.
	 */
	public static String convertStreamToString(InputStream is) {
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}

	/**
	 * Uses the same download-and-close pattern as loadXmlFromNetwork, with GeocodeParser turning
	 * the reply into candidate addresses.
	 */
	private List<GeocodeParser.GeocodeAddress> loadXmlFromGoogle(String urlString) throws XmlPullParserException, IOException {
		
		InputStream stream = null;
		// Instantiate the parser
		GeocodeParser parser = new GeocodeParser();
		List<GeocodeParser.GeocodeAddress> entries = null;
		
		try {
			stream = downloadUrl(urlString);
		
			entries = parser.parse(stream);
		
		} finally {
		
			if (stream != null) {
				stream.close();
			}
		
		}
		return entries;
	}
	
	/**
	 * Acts on the geocoding result in three cases: failed or empty, several matches, or exactly
	 * one match.
	 */
	void endActionGoogle(List<GeocodeParser.GeocodeAddress> data) {
		
		// null means the request failed and an empty list means no match. Both cases leave the
		// loading state, clear the list, reset paging and drop searchedLocation.
		if(data == null || data.size() == 0) {
			new AlertDialog.Builder(context)
				.setTitle("Restaurace")
				.setMessage(data == null ? "Pro načtení provozoven je nutné se připojit k internetu." : "Vašemu hledání neodpovídají žádné provozovny. Zkuste to prosím znovu.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
					}
				})
				.show();
		
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
			reloading = false;
			if (reloading) {
				refreshItem.setActionView(R.layout.progressbar);
				mapItem.setActionView(R.layout.emptylayout);
			}
			else {
				refreshItem.setActionView(null);
				mapItem.setActionView(null);
			}
			
			stranka = 0;
			mEntries.clear();
			adapter = new ProvozovnyAdapter(mEntries, this, celkem, idProduktu);
			list.setAdapter(adapter);
			
			searchedLocation = null;
		}
		else if(data.size() > 1) {
			this.data = data;
			
			List<CharSequence> listarray= new ArrayList<CharSequence> ();
			
			// Each label takes whichever of locality, sublocality, adminArea1, adminArea2 and
			// postalCode are non-null, in that order. The first two present fields are bold and up
			// to two more follow on a second line, so postalCode is left out when all four others
			// are present. For example, locality L, adminArea1 A1 and postalCode P give bold "L,
			// A1" above "P".
			for (int i = 0; i < data.size(); i++) {
				GeocodeParser.GeocodeAddress adr = data.get(i);
				
				if (adr.locality != null) {
					if (adr.sublocality != null) {
						if (adr.adminArea1 != null) {
							if (adr.adminArea2 != null) {
								listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea1 + ", " + adr.adminArea2));
							}
							else {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea1 + ", " + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea1));
								}
							}
						}
						else {
							if (adr.adminArea2 != null) {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea2 + ", " + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea2));
								}
							}
							else {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b>"));
								}
							}
						}
					}
					else {
						if (adr.adminArea1 != null) {
							if (adr.adminArea2 != null) {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea1 + "</b><br />" + adr.adminArea2 + ", " + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea1 + "</b><br />" + adr.adminArea2));
								}
							}
							else {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea1 + "</b><br />" + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea1 + "</b>"));
								}
							}
						}
						else {
							if (adr.adminArea2 != null) {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea2 + "</b><br />" + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea2 + "</b>"));
								}
							}
							else {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.postalCode + "</b>"));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.locality + "</b>"));
								}
							}
						}
					}
				}
				else {
					if (adr.sublocality != null) {
						if (adr.adminArea1 != null) {
							if (adr.adminArea2 != null) {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea1 + "</b><br />" + adr.adminArea2 + ", " + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea1 + "</b><br />" + adr.adminArea2));
								}
							}
							else {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea1 + "</b><br />" + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea1 + "</b>"));
								}
							}
						}
						else {
							if (adr.adminArea2 != null) {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea2 + "</b><br />" + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea2 + "</b>"));
								}
							}
							else {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.postalCode + "</b>"));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.sublocality + "</b>"));
								}
							}
						}
					}
					else {
						if (adr.adminArea1 != null) {
							if (adr.adminArea2 != null) {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.adminArea1 + ", " + adr.adminArea2 + "</b><br />" + adr.postalCode));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.adminArea1 + ", " + adr.adminArea2 + "</b>"));
								}
							}
							else {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.adminArea1 + ", " + adr.postalCode + "</b>"));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.adminArea1 + "</b>"));
								}
							}
						}
						else {
							if (adr.adminArea2 != null) {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.adminArea2 + ", " + adr.postalCode + "</b>"));
								}
								else {
									listarray.add(Html.fromHtml("<b>" + adr.adminArea2 + "</b>"));
								}
							}
							else {
								if (adr.postalCode != null) {
									listarray.add(Html.fromHtml("<b>" + adr.postalCode + "</b>"));
								}
								else {
									// With no named part at all, the label falls back to the raw
									// latitude and longitude.
									listarray.add(Html.fromHtml("<b>" + adr.latitude + ", " + adr.longitude + "</b>"));
								}
							}
						}
					}
				}
			}
			
			CharSequence[] cs = listarray.toArray(new CharSequence[listarray.size()]);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Upřesněte polohu hledaného místa:");
			// Choosing an item searches around that address from page 0; the loading state set by
			// performSearch is still on, so it is not set again here.
			builder.setItems(cs, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
			    	if(isOnline()) {
						Log.i("TICKETKA", "VYBRANY INDEX: " + item);
						
						searchedLocation = data.get(item);
						stranka = 0;
						
						Log.i("TICKETKA DEBUG", "http://venues.example/widget/mobile/provozovny_product.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&product="+ idProduktu +"&stranka=0");
				    	new DownloadXmlTask().execute("http://venues.example/widget/mobile/provozovny_product.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&product="+ idProduktu +"&stranka=0");
					}
					else {
						new AlertDialog.Builder(context)
				        .setTitle("Internetové připojení")
				        .setMessage("Pro načtení provozoven je nutné se připojit k internetu.")
				        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dlg, int sumthin) {
				            }
				        })
				       .show();
						// Without a connection no request starts, so the screen leaves its loading
						// state while keeping the chosen place.
						load.setVisibility(View.INVISIBLE);
						list.setVisibility(View.VISIBLE);
						reloading = false;
						
						if (reloading) {
							refreshItem.setActionView(R.layout.progressbar);
							mapItem.setActionView(R.layout.emptylayout);
						}
						else {
							refreshItem.setActionView(null);
							mapItem.setActionView(null);
						}
					}			       
			    }
			});
			AlertDialog alert = builder.create();
			// Touching outside cannot close the choice, so the only ways out are picking an item
			// or the back key handled below.
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			
			// Back leaves the loading state and closes the dialog without searching; the listener
			// returns true for every key, so the dialog's own key handling never runs.
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						load.setVisibility(View.INVISIBLE);
						list.setVisibility(View.VISIBLE);
						reloading = false;
						if (reloading) {
							refreshItem.setActionView(R.layout.progressbar);
							mapItem.setActionView(R.layout.emptylayout);
						}
						else {
							refreshItem.setActionView(null);
							mapItem.setActionView(null);
						}
						alert.dismiss();
					}
					
					return true;
				}
			});
		} else {
			// A single match is used without asking, and it is stored before the connectivity
			// check.
			searchedLocation = data.get(0);
			if(isOnline()) {
				stranka = 0;
				Log.i("TICKETKA DEBUG", "http://venues.example/widget/mobile/provozovny_product.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&product="+ idProduktu +"&stranka=0");
		    	new DownloadXmlTask().execute("http://venues.example/widget/mobile/provozovny_product.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&product="+ idProduktu +"&stranka=0");
			}
			else {
				new AlertDialog.Builder(context)
		        .setTitle("Internetové připojení")
		        .setMessage("Pro načtení provozoven je nutné se připojit k internetu.")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dlg, int sumthin) {
		            }
		        })
		       .show();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				
				if (reloading) {
					refreshItem.setActionView(R.layout.progressbar);
					mapItem.setActionView(R.layout.emptylayout);
				}
				else {
					refreshItem.setActionView(null);
					mapItem.setActionView(null);
				}
			}
		}
	}
}
