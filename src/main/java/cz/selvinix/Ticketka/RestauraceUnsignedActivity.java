/*
 * Shows a paged list of restaurants around the device, or around a place the user searched for,
 * downloaded as XML and parsed into Entry objects. onCreate or refresh waits for a LocationManager
 * fix; the first listener callback starts a DownloadXmlTask for page 0, and endAction fills
 * mEntries and the RestauraceAdapter. A search text is first geocoded by DownloadGeocodingTask,
 * then endActionGoogle settles on one address, asking the user when there are several, and that
 * point drives the same listing download. The flags reloading and loadingMore, the page counter
 * stranka and searchingText are shared by all these paths and keep the progress bar, list and
 * action-bar icons in step. Network work runs in AsyncTasks, and their results are applied back on
 * the UI thread.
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

import cz.selvinix.Ticketka.GeocodeParser.GeocodeAddress;
import cz.selvinix.Ticketka.RestauraceParser.Entry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles taps on list rows itself. Rows 0 and 1 come before the entries, entries start at row 2,
 * and the row right after the last entry requests the next page.
 */
public class RestauraceUnsignedActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	Activity context;
	ListView list;
	ProgressBar load;
	Location location;
	private LocationManager locationManager;
	MenuItem refreshItem;
	MenuItem mapItem;
	/**
	 * True while a location wait, geocoding or download is in flight. Handlers check it so they do
	 * not start a second load, and every exit path sets it back to false.
	 */
	Boolean reloading;
   boolean gps_enabled = false;
   boolean network_enabled = false;
   /**
    * The one list behind the adapter. It is cleared and refilled in place, and it is copied into a
    * new ArrayList before being handed to another activity.
    */
   List<Entry> mEntries = new ArrayList<Entry>();
	RestauraceAdapter adapter;
	/**
	 * Page number sent as the stranka query parameter. It is 0 for a fresh load and goes up by one
	 * on each load-more tap.
	 */
	int stranka;
	/**
	 * Tells endAction whether to append the downloaded entries to mEntries or replace them.
	 */
	Boolean loadingMore;
	/**
	 * Passed to every new adapter. It starts at 1500 and is overwritten by the value the parser
	 * puts in the first entry of each result.
	 */
	int celkem = 1500;
	/**
	 * Null means listings are centred on the device fix held in location.
	 */
	GeocodeAddress searchedLocation = null;
	/**
	 * Last submitted search text. The search bar is reset to it whenever editing is abandoned, and
	 * an empty value means no search is active.
	 */
	String searchingText;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restauraceunsigned);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("     Vyhledávač");
		actionBar.show();
		
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		
		context = this;
		list = (ListView)findViewById(R.id.list);
		list.setOnItemClickListener(this);
	    list.setDividerHeight(0);
	    
	    list.setCacheColorHint(0);
	    

      // The list stays hidden and the progress bar shows until the first result or failure
      // arrives.
      list.setVisibility(View.INVISIBLE);
      searchingText = "";
      searchedLocation = null;

      list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,     
			    int totalItemCount) {
				Log.e("TICKETKA DEBUG", "SCROLL");
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e("TICKETKA DEBUG", "SCROLL STATE CHANGED");
				// Any scroll drops focus from the search bar and throws away text that was typed
				// but not submitted.
				adapter.searchBar.clearFocus();
				adapter.searchBar.setText(searchingText);
			}
	   });

      
      // Starts as a fresh load of page 0. reloading is true because a location wait is about to
      // begin.
      stranka = 0;
      loadingMore = false;
      reloading = true;
      load = (ProgressBar)findViewById(R.id.progressBar1);
      load.setVisibility(View.VISIBLE);
		
		// If the provider check throws, the flag stays false, so a failing provider counts as
		// disabled.
		try{
    		gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	}catch(Exception ex){}
    	try{
    		network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	}catch(Exception ex){}
    	// With no provider enabled, no fix will ever arrive. The code stops the spinner and
    	// installs an empty adapter, so the adapter's search bar is still shown and a search can
    	// run without a device fix.
    	if(!gps_enabled && !network_enabled){
            // notify user
    		new AlertDialog.Builder(this)
            .setTitle("Restaurace ")
            .setMessage("Pro načtení okolních restaurací je nutné povolit aplikaci Ticketka polohové služby v nastavení.")
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dlg, int sumthin) {
            	// do nothing - it will close on its own
            	}
            }).show();

    		load.setVisibility(View.INVISIBLE);
    		list.setVisibility(View.VISIBLE);
    		reloading = false;
    	    mEntries.clear();
    	    adapter = new RestauraceAdapter(mEntries,this,celkem);
    	    list.setAdapter(adapter);
    	}else{
    		Log.d("TICKETKA DEBUG", "ON CREATE STEP 1");
    		
    		Log.d("TICKETKA DEBUG", "ON CREATE STEP 2");
    		
			// When both providers are on, the network provider's last known location overwrites
			// the GPS one. The listeners later replace this value with a fresh fix.
			if(gps_enabled){
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if(network_enabled){
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}		
    		
    		// Asks for updates at most every 10000 ms with no minimum distance. The first callback
    		// from either provider unregisters both listeners.
    		if(gps_enabled){
    			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
    		}
    		if(network_enabled){
    			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);
    		}
    		
    	}
    	
    	
	}
	
	/**
	 * Runs the same provider check as onCreate on an already built screen, and does nothing while
	 * a load is running. It touches refreshItem and mapItem, which onCreateOptionsMenu creates.
	 */
	public void refresh(){
		if(reloading == false){
			loadingMore = false;
			reloading = true;
			
			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			
			try{
	    		gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    	}catch(Exception ex){}
	    	try{
	    		network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    	}catch(Exception ex){}
	    	if(!gps_enabled && !network_enabled){
	            // notify user
	    		new AlertDialog.Builder(this)
	            .setTitle("Restaurace ")
	            .setMessage("Pro načtení okolních restaurací je nutné povolit aplikaci Ticketka polohové služby v nastavení.")
	            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dlg, int sumthin) {
	            	// do nothing - it will close on its own
	            	}
	            }).show();
    			load.setVisibility(View.INVISIBLE);
    			list.setVisibility(View.VISIBLE);
    			
    			// reloading was just set to false, so the else branch runs and the plain refresh
    			// and map icons come back.
    			reloading = false;
    			if(reloading) {
    				refreshItem.setActionView(R.layout.progressbar);
    				mapItem.setActionView(R.layout.emptylayout);
       		  }else{
    				refreshItem.setActionView(null);
    				mapItem.setActionView(null);;
       		  }
	    	}else{
	    		// reloading is true here, so the refresh slot shows a progress bar and the map
	    		// slot is blanked with an empty layout while the fix is awaited.
	    		if(reloading) {
    				refreshItem.setActionView(R.layout.progressbar);
    				mapItem.setActionView(R.layout.emptylayout);
       		  }else{
    				refreshItem.setActionView(null);
    				mapItem.setActionView(null);;
       		  }
	    		
	    		if(gps_enabled){
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if(network_enabled){
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}		
	    		
	    		if(gps_enabled){
	    			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
	    		}
	    		if(network_enabled){
	    			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);
	    		}
	    		
	    	}
		}
	}
	
	/**
	 * Returning true keeps the menu shown. The action views are switched directly elsewhere, not
	 * from here.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
		return true;
	}
	
	/**
	 * Adds two always-visible items: Menu.FIRST is refresh and Menu.FIRST+1 is map. The items copy
	 * the current reloading state, so a menu built during a load already shows the spinner.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");
		refreshItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Aktualizovat");
		refreshItem.setIcon(R.drawable.ic_refresh);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mapItem = menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, "Mapa");
		mapItem.setIcon(R.drawable.ic_map);
		mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if(reloading){
			refreshItem.setActionView(R.layout.progressbar);
			mapItem.setActionView(R.layout.emptylayout);
		}else{
			refreshItem.setActionView(null);
			mapItem.setActionView(null);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case Menu.FIRST:
			// Refresh only runs when no load is in progress. Unsubmitted search text is discarded
			// first.
			if(reloading == false){
				if(adapter != null && adapter.searchBar != null){
					adapter.searchBar.clearFocus();
					adapter.searchBar.setText(searchingText);
				}
				refresh();
			}
			break;
			
		// Opens the map with a copy of the entries, the search text and the centre point. During a
		// load, only the search bar reset happens.
		case Menu.FIRST+1:
			if(adapter != null && adapter.searchBar != null){
				adapter.searchBar.clearFocus();
				adapter.searchBar.setText(searchingText);
			}
			if(reloading == false){
				if(mEntries.size() == 0){
					Toast.makeText(getBaseContext(), "Žádné restaurace k zobrazení na mapě.", Toast.LENGTH_SHORT).show();
					return true;
				}
				Intent intent = new Intent(this, MapaActivity.class);
				ArrayList<Entry> data = new ArrayList<Entry>();
				data.addAll(mEntries);
				intent.putExtra("data", data);
				intent.putExtra("searchBarText", searchingText);
				intent.putExtra("isRestaurant", "1");
				intent.putExtra("soutez", "0");
				// Sends the searched place's coordinates, or 0.0, 0.0 when the list is centred on
				// the device.
				if(searchedLocation != null){
					double[] coords = {searchedLocation.latitude, searchedLocation.longitude};
					intent.putExtra("coords", coords);
				}else{
					intent.putExtra("coords", new double[]{0.0, 0.0});
				}
				// Uses request code 0. Whatever result the child returns is handled in
				// onActivityResult.
				startActivityForResult(intent, 0);
			}
			break;
			
		// The up button behaves like back, after the search bar is reset if the adapter and bar
		// exist.
		case android.R.id.home:
			if(adapter != null)
		    {
		    	if(adapter.searchBar != null)
		        {
			    	adapter.searchBar.clearFocus();
			    	adapter.searchBar.setText(searchingText);
		        }
		    }
			finish();
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        
        // Result codes 1, 2 and 3 from a child are passed on to this activity's caller and this
        // screen closes as well, so the result unwinds one more level. Other codes leave this
        // screen open.
        if(resultCode == 1)
        {
        	setResult(1);
      	  	finish();
        }
        
        if(resultCode == 2 || resultCode == 3)
        {
        	setResult(resultCode);
      	  	finish();
        }
    }
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);
	}
	
	/**
	 * Counts a network that is still connecting as online. A missing active network returns false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    
	    return false;
	}

	@Override
	public void onBackPressed(){
		
		finish();
	}

	/**
	 * Handles the GPS fix. It shares its logic with locationListenerNetwork, so a change to one
	 * must usually be mirrored in the other.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Unregistering both listeners means only the provider that answers first triggers a
			// download. A later fix from the other provider is not delivered.
			locationManager.removeUpdates(this);
			
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
			locationManager.removeUpdates(locationListenerNetwork);
			
			// keep the fix for loading further pages
			RestauraceUnsignedActivity.this.location = location;
			
			Log.i("TICKETKA DEBUG", "LOCATION UPDATE"+location.getLongitude()+location.getLatitude());
			// Clearing searchingText makes later load-more requests use this fix and not an
			// earlier searchedLocation, because onItemClick uses the searched point only while the
			// text is non-empty.
			if(isOnline())
	        {
				searchingText = "";
				if(adapter != null){
					if(adapter.searchBar != null){
						adapter.searchBar.setText(searchingText);
					}
				}
				Log.i("TICKETKA DEBUG", "http://places.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka=0");
	            // Requests page 0 around this fix. endAction replaces the list, because
	            // loadingMore was reset by refresh or is still false from onCreate.
	            new DownloadXmlTask().execute("http://places.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka=0");
	        }else{
	        	new AlertDialog.Builder(context)
              .setTitle("Internetové připojení")
              .setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.")
              .setNeutralButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dlg, int sumthin) {
              // do nothing - it will close on its own
              }
            }).show();

    		// When offline, no request is made. The list comes back, and with reloading false the
    		// else branch restores the action icons.
    		load.setVisibility(View.INVISIBLE);
    		list.setVisibility(View.VISIBLE);
    		reloading = false;
    		if(reloading){
    			refreshItem.setActionView(R.layout.progressbar);
    			mapItem.setActionView(R.layout.emptylayout);
    		}else{
    			refreshItem.setActionView(null);
    			mapItem.setActionView(null);
    		}
	        }

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};

	/**
	 * Same steps as locationListenerGps for a network-provider fix.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
			
			// keep the fix for loading further pages
			RestauraceUnsignedActivity.this.location = location;
			
			Log.d("LOCATION UPDATE", "" + location.getLongitude()+location.getLatitude());
			if(isOnline())
	        {
				searchingText = "";
				if(adapter != null){
					if(adapter.searchBar != null){
						adapter.searchBar.setText(searchingText);
					}
				}
				Log.i("TICKETKA DEBUG", "http://places.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka=0");
	            new DownloadXmlTask().execute("http://places.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka=0");
	        }else{
	        	new AlertDialog.Builder(context)
              .setTitle("Internetové připojení")
              .setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.")
              .setNeutralButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dlg, int sumthin) {
              // do nothing - it will close on its own
              }
            }).show();

    		load.setVisibility(View.INVISIBLE);
    		list.setVisibility(View.VISIBLE);
    		reloading = false;
    		if(reloading){
    			refreshItem.setActionView(R.layout.progressbar);
    			mapItem.setActionView(R.layout.emptylayout);
    		}else{
    			refreshItem.setActionView(null);
    			mapItem.setActionView(null);
    		}
	        }
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};
	
	/**
	 * Takes a parsed page apart. Example: 21 parsed entries whose first has celkem 57 leave celkem
	 * = 57 and add 20 restaurants. An empty list changes neither celkem nor the entries, but it
	 * still ends the load.
	 */
	private void endAction(List<Entry> data){
		
		if(data.size() > 0){
			Entry celkemEntry = data.get(0);
			Log.w("TICKETKA DEBUG", "CELKEM ENTRY: "+celkemEntry.celkem);
			celkem = celkemEntry.celkem;
			data.remove(0);
		}
		
		// A fresh load resets the page to 0 and builds a new adapter, because celkem is given to
		// the adapter only when it is constructed.
		if(loadingMore == false){
			stranka = 0;
		    mEntries.clear();
		    mEntries.addAll(data);
		    adapter = new RestauraceAdapter(mEntries,this,celkem);
		    list.setAdapter(adapter);
		}else{
			mEntries.addAll(data);
		    adapter.notifyDataSetChanged();
		}
		loadingMore = false;
		
		// Ends the load whichever way it went and restores the refresh and map icons.
		reloading = false;
		if(reloading){
			refreshItem.setActionView(R.layout.progressbar);
			mapItem.setActionView(R.layout.emptylayout);
		}else{
			refreshItem.setActionView(null);
			mapItem.setActionView(null);
		}
		
		load.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Downloads and parses one listing page off the UI thread, then hands it to endAction or shows
	 * a failure dialog.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<Entry>> {
		@Override
		protected List<Entry> doInBackground(String... urls) {
			try {
				Log.i("TICKETKA DEBUG", ""+urls[0]);
				// Any IO or parse failure becomes null, which onPostExecute treats as a connection
				// problem.
				return loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
				
				return null;
			} catch (XmlPullParserException e) {
				
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Entry> result) {
			Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
			
			// On failure, existing entries are kept, loadingMore is cleared and stranka goes back
			// to the last loaded page (0 after a first load).
			if(result == null){
				new AlertDialog.Builder(context)
                .setTitle("Internetové připojení")
                .setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dlg, int sumthin) {
                	// do nothing - it will close on its own
                	}
                }).show();
				load.setVisibility(View.INVISIBLE);
	    		list.setVisibility(View.VISIBLE);
	    		reloading = false;
	    		stranka = loadingMore ? stranka - 1 : 0;
	    		loadingMore = false;
	    		if(reloading){
	    			refreshItem.setActionView(R.layout.progressbar);
	    			mapItem.setActionView(R.layout.emptylayout);
	    		}else{
	    			refreshItem.setActionView(null);
	    			mapItem.setActionView(null);
	    		}
			}else{
				Log.i("TICKETKA DEBUG", "FINISH, POCET: "+result.size());
            	endAction(result);
			}			
		}
	}
	
	/**
	 * Submits the text in the adapter's search bar. Blank text only resets the bar and leaves the
	 * current list in place. Other text is geocoded first and then listed by endActionGoogle.
	 */
	public void performSearch(){
		Log.i("TICKETKA DEBUG", "PERFORM SEARCH");
		adapter.searchBar.clearFocus();
		if(adapter.searchBar.getText().toString().equals("")){
			searchingText = "";
			adapter.searchBar.setText(searchingText);
		}else{
			searchingText = adapter.searchBar.getText().toString();
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(adapter.searchBar.getWindowToken(), 0);	
			
			// reloading is set before geocoding so refresh, map and load-more stay blocked until
			// the search finishes or is cancelled in the chooser.
			reloading = true;
			loadingMore = false;

			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			if(reloading){
				refreshItem.setActionView(R.layout.progressbar);
				mapItem.setActionView(R.layout.emptylayout);
			}else{
				refreshItem.setActionView(null);
				mapItem.setActionView(null);
			}
			// Encodes as UTF-8 form data, for example "Nové Město" becomes "Nov%C3%A9+M%C4%9Bsto".
			// If encoding failed, the query would be empty.
			String query = "";
			try {
				query = URLEncoder.encode(searchingText, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The country name is appended after encoding so the geocoder looks only within it.
			// The response is XML, parsed by GeocodeParser.
			new DownloadGeocodingTask().execute("http://maps.google.com/maps/api/geocode/xml?address="+query+",%20Czech%20Republic&sensor=false&language=cs");
		}
		
	}
	
	/**
	 * Downloads and parses a listing page. The stream is closed in finally even when parsing
	 * throws, and exceptions go to doInBackground.
	 */
	private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        RestauraceParser xmlParser = new RestauraceParser();
        List<Entry> entries;

        try {
            stream = downloadUrl(urlString);
            Log.i("TICKETKA DEBUG", "NACTENY TEXT: "+stream);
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
	 * Opens a GET request with a 15 s connect timeout and a 10 s read timeout, asking for Czech
	 * content. The caller owns the returned stream and must close it. HttpURLConnection throws
	 * IOException here on error status codes.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.addRequestProperty("Accept-Language", "cs-CZ");
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }
	
	/**
	 * Taps are checked in order: first the search bar in focus, then the load-more row, then an
	 * entry row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A tap while the search bar has focus only ends editing and does not open anything.
		if(adapter.searchBar.hasFocus()){
			adapter.searchBar.clearFocus();
			adapter.searchBar.setText(searchingText);
		}else if(position == (mEntries.size()+2) && mEntries.size() > 0){
			if(reloading) return;
			if(isOnline()){
				// The page number goes up before the request, so the request asks for the next
				// page, and endAction appends because loadingMore is true.
				stranka++;
				loadingMore = true;
				reloading = true;

				adapter.loadingMore.setVisibility(View.VISIBLE);
				if(reloading) {
	  				refreshItem.setActionView(R.layout.progressbar);
	  				mapItem.setActionView(R.layout.emptylayout);
	  			}else{
	  				refreshItem.setActionView(null);
	  				mapItem.setActionView(null);
	  			}
				// The searched point is used only while a search text is active and geocoding
				// produced a point. Otherwise the last device fix is used.
				if(searchingText.equals("") || searchedLocation == null){
					Log.i("TICKETKA DEBUG", "http://places.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka="+stranka);
					new DownloadXmlTask().execute("http://places.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka="+stranka);
				}else{
					Log.i("TICKETKA DEBUG", "http://places.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka="+stranka);
					new DownloadXmlTask().execute("http://places.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka="+stranka);
				}
						
			}else{
				new AlertDialog.Builder(context)
                .setTitle("Internetové připojení")
                .setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dlg, int sumthin) {
                	// do nothing - it will close on its own
                	}
                }).show();
			}		
		}else if(position != 0 && position != 1){
			Intent intent = new Intent(this, ProvozovnyDetailActivity.class);
			ArrayList<Entry> data = new ArrayList<Entry>();
			data.addAll(mEntries);
			intent.putExtra("data", data);
			intent.putExtra("index", ""+(position-2));
			intent.putExtra("isRestaurant", "1");
			intent.putExtra("soutez", "0");
			startActivityForResult(intent, 0);
			
			
		}
	}
	
	/**
	 * Geocodes the search text off the UI thread. Any failure yields null, which endActionGoogle
	 * treats the same as no match.
	 */
	private class DownloadGeocodingTask extends AsyncTask<String, Void, List<GeocodeAddress>> {
		@Override
		protected List<GeocodeAddress> doInBackground(String... urls) {
			try {
				Log.i("TICKETKA DEBUG", ""+urls[0]);
				return loadXmlFromGoogle(urls[0]);
			} catch (IOException e) {
				
				return null;
			} catch (XmlPullParserException e) {
				
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<GeocodeAddress> result) {
			Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
			endActionGoogle(result);
		}
	}
	
	/**
	 * Holds the geocoding results while the chooser dialog is open.
	 */
	List<GeocodeAddress> data;
	/**
	 * Handles three cases: no match clears the list, several matches ask the user to choose, and
	 * exactly one match is used directly.
	 */
	void endActionGoogle(List<GeocodeAddress> data){
		// With no match, the screen shows an empty list and the search point is cleared, so a
		// later load-more would use the device fix.
		if(data == null || data.size() == 0){
			new AlertDialog.Builder(context)
	            .setTitle("Restaurace")
	            .setMessage("Vašemu hledání neodpovídají žádné restaurace. Zkuste to prosím znovu.")
	            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dlg, int sumthin) {
	            	// do nothing - it will close on its own
	            	}
	            }).show();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				if(reloading) {
	  				refreshItem.setActionView(R.layout.progressbar);
	  				mapItem.setActionView(R.layout.emptylayout);
	  			}else{
	  				refreshItem.setActionView(null);
	  				mapItem.setActionView(null);
	  			}
				stranka = 0;
			    mEntries.clear();
			    adapter = new RestauraceAdapter(mEntries,this,celkem);
			    list.setAdapter(adapter);
			    searchedLocation = null;
			    return;
		}else if(data.size() > 1){
			this.data = data;
			final CharSequence[] cs;
			List<CharSequence> listarray = new ArrayList<CharSequence>();
			// Builds each label from the first non-null fields in the order locality, sublocality,
			// adminArea1, adminArea2, postalCode. The first two form the bold line and the next up
			// to two form the second line. Example: locality, adminArea1 and postalCode give bold
			// "locality, adminArea1" over "postalCode".
			for(int i=0;i<data.size();i++){
				GeocodeAddress adr = data.get(i);		
				if(adr.locality != null){
					if(adr.sublocality != null){
						if(adr.adminArea1 != null){
							if(adr.adminArea2 != null){
								listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"+"<br />"+adr.adminArea1+", "+adr.adminArea2));
							}else{
								if(adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"+"<br />"+adr.adminArea1+", "+adr.postalCode));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"+"<br />"+adr.adminArea1));
								}
							}		
						}else if(adr.adminArea2 != null){
							if(adr.postalCode != null){
								listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"+"<br />"+adr.adminArea2+", "+adr.postalCode));
							}else{
								listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"+"<br />"+adr.adminArea2));
							}
						}else{
							if(adr.postalCode != null){
								listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"+"<br />"+adr.postalCode));
							}else{
								listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"));
							}
						}
					}else{
						if(adr.adminArea1 != null){
							if(adr.adminArea2 != null){
								if(adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b>"+"<br />"+adr.adminArea2+", "+adr.postalCode));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b>"+"<br />"+adr.adminArea2));
								}
							}else{
								if(adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b>"+"<br />"+adr.postalCode));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b>"));
								}
							}		
						}else if(adr.adminArea2 != null){
							if(adr.postalCode != null){
								listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea2+"</b>"+"<br />"+adr.postalCode));
							}else{
								listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea2+"</b>"));
							}
						}else{
							if(adr.postalCode != null){
								listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.postalCode+"</b>"));
							}else{
								listarray.add(Html.fromHtml("<b>"+adr.locality+"</b>"));
							}
						}
					}
				}else if(adr.sublocality != null){
					if(adr.adminArea1 != null){
						if(adr.adminArea2 != null){
							if(adr.postalCode != null){
								listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b>"+"<br />"+adr.adminArea2+", "+adr.postalCode));
							}else{
								listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b>"+"<br />"+adr.adminArea2));
							}
						}else{
							if(adr.postalCode != null){
								listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b>"+"<br />"+adr.postalCode));
							}else{
								listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b>"));
							}
						}		
					}else if(adr.adminArea2 != null){
						if(adr.postalCode != null){
							listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea2+"</b>"+"<br />"+adr.postalCode));
						}else{
							listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea2+"</b>"));
						}
					}else{
						if(adr.postalCode != null){
							listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.postalCode+"</b>"));
						}else{
							listarray.add(Html.fromHtml("<b>"+adr.sublocality+"</b>"));
						}
					}
				}else if(adr.adminArea1 != null){
					if(adr.adminArea2 != null){
						if(adr.postalCode != null){
							listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.adminArea2+"</b>"+"<br />"+adr.postalCode));
						}else{
							listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.adminArea2+"</b>"));
						}
					}else{
						if(adr.postalCode != null){
							listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.postalCode+"</b>"));
						}else{
							listarray.add(Html.fromHtml("<b>"+adr.adminArea1+"</b>"));
						}
					}		
				}else if(adr.adminArea2 != null){
					if(adr.postalCode != null){
						listarray.add(Html.fromHtml("<b>"+adr.adminArea2+", "+adr.postalCode+"</b>"));
					}else{
						listarray.add(Html.fromHtml("<b>"+adr.adminArea2+"</b>"));
					}
				}else{
					if(adr.postalCode != null){
						listarray.add(Html.fromHtml("<b>"+adr.postalCode+"</b>"));
					}else{
						// When no address field is set, the coordinates are shown instead.
						listarray.add(Html.fromHtml("<b>"+adr.latitude+", "+adr.longitude+"</b>"));
					}
				}
			}
			// Labels were added in list order, so the index of a tapped item is the index into the
			// results.
			cs = listarray.toArray(new CharSequence[listarray.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Upřesněte polohu hledaného místa:");
			builder.setItems(cs, new DialogInterface.OnClickListener() {
			    // Picking an address starts page 0 around it. reloading stays true from
			    // performSearch until endAction runs.
			    public void onClick(DialogInterface dialog, int item) {
			    	if(isOnline()){
			    		Log.i("TICKETKA", "VYBRANY INDEX: "+item);
			    		searchedLocation = data.get(item);
			    		stranka = 0;
			    		Log.i("TICKETKA DEBUG", "http://places.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka="+stranka);
			    		new DownloadXmlTask().execute("http://places.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka="+stranka);
					}else{
						new AlertDialog.Builder(context)
		                .setTitle("Internetové připojení")
		                .setMessage("Pro načtení restaurací je nutné se připojit k internetu.")
		                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dlg, int sumthin) {
		                	// do nothing - it will close on its own
		                	}
		                }).show();

						// When offline, the chosen point is not stored, and the screen leaves its
						// loading state.
						load.setVisibility(View.INVISIBLE);
						list.setVisibility(View.VISIBLE);
						reloading = false;
						if(reloading) {
			  				refreshItem.setActionView(R.layout.progressbar);
			  				mapItem.setActionView(R.layout.emptylayout);
			  			}else{
			  				refreshItem.setActionView(null);
			  				mapItem.setActionView(null);
			  			}
					}
			    }
			});
			
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			
			alert.show();
			
			// Every key is consumed. Back also ends the loading state begun in performSearch and
			// dismisses the chooser, since a cancelled choice would otherwise leave the spinner
			// running; a touch outside does not cancel it.
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
			           if (keyCode == KeyEvent.KEYCODE_BACK) {
			        	   load.setVisibility(View.INVISIBLE);
		    				list.setVisibility(View.VISIBLE);
		    				reloading = false;
		    				if(reloading) {
					  				refreshItem.setActionView(R.layout.progressbar);
					  				mapItem.setActionView(R.layout.emptylayout);
					  			}else{
					  				refreshItem.setActionView(null);
					  				mapItem.setActionView(null);
					  			}
		    				alert.dismiss();
			           }
			           return true;
			    }
			});
		}else{
			// A single match is stored before the online check, so a later load-more can use it
			// even if this request is skipped.
			searchedLocation = data.get(0);
			if(isOnline()){
	    		stranka = 0;
	    		Log.i("TICKETKA DEBUG", "http://places.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka="+stranka);
	    		new DownloadXmlTask().execute("http://places.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka="+stranka);
			}else{
				new AlertDialog.Builder(context)
                .setTitle("Internetové připojení")
                .setMessage("Pro načtení restaurací je nutné se připojit k internetu.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dlg, int sumthin) {
                	// do nothing - it will close on its own
                	}
                }).show();

				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				if(reloading) {
	  				refreshItem.setActionView(R.layout.progressbar);
	  				mapItem.setActionView(R.layout.emptylayout);
	  			}else{
	  				refreshItem.setActionView(null);
	  				mapItem.setActionView(null);
	  			}
			}
		}
		
	}
	
	/**
	 * Works like loadXmlFromNetwork but parses geocoding results with GeocodeParser, and also
	 * closes the stream in finally.
	 */
	private List<GeocodeAddress> loadXmlFromGoogle(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        GeocodeParser parser = new GeocodeParser();
        List<GeocodeAddress> entries;

        try {
            stream = downloadUrl(urlString);
            entries = parser.parse(stream);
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
	 * The "\\A" delimiter matches only at the start of input, so the whole stream is read as one
	 * token. An empty stream gives "".
	 */
	static public String convertStreamToString(java.io.InputStream is) {
	    java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}

   public void onNothingSelected(AdapterView<?> arg0) {}
}
