/*
 * Shows a list of nearby places loaded from a web service for the device's current location, and
 * keeps it refreshable from the action bar. When the view is created, or refresh() is called, the
 * code checks the GPS and network providers. If neither is enabled, it shows a dialog and an empty
 * list. Otherwise it seeds location from the last known fix and registers both listeners. The
 * first fix from either provider unregisters both and, if the device is online, starts
 * DownloadXmlTask with lat, lng and page 0. The task parses the XML off the UI thread; endAction
 * then stores the total, fills mEntries and clears the reloading flag that guards the whole cycle.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

import org.xmlpull.v1.XmlPullParserException;

public class SoutezFragment extends SherlockFragment  implements android.widget.AdapterView.OnItemClickListener {
	
	/**
	 * Activity captured in onCreateView; the listeners and the download task use it as the dialog
	 * context after the view exists.
	 */
	Activity context;
	ListView list;
	ProgressBar load;
	
	MenuItem refreshItem;
	MenuItem mapItem;
	SoutezAdapter adapter;
	
	boolean gps_enabled = false;
	boolean network_enabled = false;
	
	/**
	 * One list instance handed to every SoutezAdapter; endAction clears and refills it in place
	 * rather than replacing it, so the adapter and onItemClick see the same data.
	 */
	List<RestauraceParser.Entry> mEntries = new ArrayList<RestauraceParser.Entry>();
	
	/**
	 * True while a location-and-download cycle is pending. It starts true so the first
	 * onCreateView runs the load path; a view recreated after a finished load (false) just rebinds
	 * mEntries. It also blocks refresh() and drives the refresh spinner.
	 */
	Boolean reloading = true;
	
	/**
	 * Total handed to SoutezAdapter; stays 1500 until a response's leading entry overwrites it in
	 * endAction.
	 */
	int celkem = 1500;
	String searchingText;
	Address searchedLocation = null;
	Location location;
	/**
	 * Page counter; every request built here sends page 0, and endAction and the failure path
	 * reset it to 0.
	 */
	int stranka;
	/**
	 * Chooses append (true) or replace (false) in endAction; the code in this class only ever sets
	 * it to false.
	 */
	Boolean loadingMore;
	
	private LocationManager locationManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.activity_restauraceunsigned, container, false);
		
		this.getSherlockActivity().getSupportActionBar().setTitle("  Soutěž");
				
		locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
		context = getActivity();
		
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setDividerHeight(0);
		list.setCacheColorHint(0x00000000);
		
		load = (ProgressBar) v.findViewById(R.id.progressBar1);
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e("TICKETKA DEBUG", "SCROLL STATE CHANGED");
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.e("TICKETKA DEBUG", "SCROLL");
			}
		});
		
		// Load path only runs while a load is pending; otherwise the retained entries are rebound
		// in the else branch.
		if(reloading) {
			searchingText = "";
			searchedLocation = null;
			stranka = 0;
			loadingMore = false;
			reloading = true;
			
			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			
			// Any exception from the provider check is swallowed, leaving the flag at its previous
			// value (false on first use).
			try{gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
			try{network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
			
		    // With no provider, an empty adapter is still bound so the list is visible and
		    // attached instead of left hidden behind the progress bar.
		    if(!gps_enabled && !network_enabled){
		    	AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle("Restaurace ");
				alertDialog.setMessage("Pro načtení okolních restaurací je nutné povolit aplikaci Ticketka polohové služby v nastavení.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
	                    new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dlg, int which) {
	            	   
	               }
	            });
	            alertDialog.show();
	            
	            load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				
				mEntries.clear();
				adapter = new SoutezAdapter(mEntries, this, celkem);
				list.setAdapter(adapter);
		    }
		    else
		    {
		    	Log.d("TICKETKA DEBUG", "ON CREATE STEP 1");
		    	
		    	Log.d("TICKETKA DEBUG", "ON CREATE STEP 2");
		    	// When both providers are enabled, the network fix overwrites the GPS one; either
		    	// call may return null if the provider has no cached fix.
		    	if(gps_enabled){
		    		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		    	}
		    	if(network_enabled){
		    		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    	}
		    	
		    	if(gps_enabled){
		    		// Updates at most every 10000 ms with no minimum distance; whichever listener
		    		// fires first removes both, so only one download starts per cycle.
		    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
		    	}
		    	if(network_enabled){
		    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);
		    	}
		    }
		}
		else
		{
			// Rebinds the entries kept by the fragment to the newly inflated ListView and hides
			// the progress bar.
			adapter = new SoutezAdapter(mEntries, this, celkem);
	    	list.setAdapter(adapter);
			
	    	load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
		}
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and refreshItem stays null, which the
		// spinner updates dereference.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Ignored while a cycle is running. Unlike onCreateView it keeps searchingText and the page.
	 * It needs refreshItem, so the options menu must already have been created.
	 */
	public void refresh()
	{
		if(!reloading)
		{
			loadingMore = false;
			reloading = true;
			
			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			
			try{gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
			try{network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
			
			if(!gps_enabled && !network_enabled){
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle("Restaurace ");
				alertDialog.setMessage("Pro načtení okolních restaurací je nutné povolit aplikaci Ticketka polohové služby v nastavení.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {

					}
				});
				alertDialog.show();

				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				// reloading was just set to false, so this branch clears the refresh spinner.
				if(reloading){
		    		refreshItem.setActionView(R.layout.progressbar);
				}
		    	else{
		    		refreshItem.setActionView(null);
		    	}
			}
			else
			{
				// reloading is true here, so the refresh item shows the progress-bar action view
				// until the download finishes.
				if(reloading){
					refreshItem.setActionView(R.layout.progressbar);
				}
				else{
					refreshItem.setActionView(null);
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
	
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
    	// Drops any item with id 10 each time the menu is prepared; this fragment's own items use
    	// ids 1 and 2.
    	menu.removeItem(10);
    	Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");
				
		// Id 1 is the one onOptionsItemSelected reacts to.
		refreshItem = menu.add(0, 1, 0, "Aktualizovat");
		refreshItem.setIcon(R.drawable.ic_refresh);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		mapItem = menu.add(0, 2, 0, "Moje Ticketky");
		mapItem.setIcon(R.drawable.ic_map);
		mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		LayoutInflater inflater2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater2.inflate(R.layout.button_mojeticketky, null);
		
		SAutoBgButton mojeTicketkyButton = (SAutoBgButton)v.findViewById(R.id.rowButton);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "MyriadPro-BoldIt.otf");
		mojeTicketkyButton.setTypeface(font);
		
		mojeTicketkyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.w("TICKETKA DEBUG", "WOTKAFAAAAAK");
				Intent intent3 = new Intent(getActivity(), MojeTicketkyActivity.class);
	            startActivityForResult(intent3, 0);
			}
		});
		
		// The map item shows the inflated button instead of its icon; taps go to the button's
		// click listener, which opens MojeTicketkyActivity, so id 2 needs no case below.
		mapItem.setActionView(v);
		
		// Matches the spinner to the current state, because the menu can be created after a load
		// has started.
		if(reloading){
    		refreshItem.setActionView(R.layout.progressbar);
		}
    	else{
    		refreshItem.setActionView(null);
    	} 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case 1:
			if(!reloading)
			{
				refresh();
			}
			break;
		default:
			break;
		}
		
		// Reports every item as handled, including ids this switch ignores.
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops location updates so a fix arriving after the view is gone does not start a
		// download against released views.
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);
	}
	
	public boolean isOnline() {
	    // The host must be a TabActivity, or the cast throws. A detached fragment (null activity)
	    // counts as offline.
	    TabActivity context = (TabActivity) this.getActivity();
	    if(context != null){
		    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo != null && netInfo.isConnectedOrConnecting())
		        return true;
		    else
		        return false;
	    }
	    else
	    {
	    	return false;
	    }
	}
	
	public void onBackPressed()
	{
		
	}
	
	/**
	 * Unregisters both listeners first so only the first fix from either provider triggers a
	 * download. It then remembers that fix for the detail screen.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerNetwork);
			
			// remember the fix the list is loaded for
			SoutezFragment.this.location = location;
			
			Log.i("TICKETKA DEBUG", "LOCATION UPDATE" + location.getLongitude() + location.getLatitude());
			
			if(isOnline())
	  		{
				searchingText = "";
				
				// Request for page 0 around the fix, e.g. lat 50.08, lng 14.42 gives
				// ?lat=50.08&lng=14.42&stranka=0.
				Log.i("TICKETKA DEBUG", "http://listings.example/widget/mobile/provozovny_ticketka.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&stranka=" + 0);
				new DownloadXmlTask().execute("http://listings.example/widget/mobile/provozovny_ticketka.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&stranka=" + 0);
	  		}
	  		else
	  		{
	  			// Offline: tells the user, shows the current list and ends the cycle so refresh is
	  			// accepted again.
	  			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("Internetové připojení");
				alertDialog.setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
	                    new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dlg, int which) {
	            	   
	               }
	            });
	            alertDialog.show();
	            
	            load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				if(reloading){
		    		refreshItem.setActionView(R.layout.progressbar);
				}
		    	else{
		    		refreshItem.setActionView(null);
		    	}
	  		}
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};
	
	/**
	 * Same handling as the GPS listener; only the log line differs.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
			
			// remember the fix the list is loaded for
			SoutezFragment.this.location = location;
			
			Log.d("LOCATION UPDATE", ""+location.getLongitude()+location.getLatitude());
			
	  		if(isOnline())
	  		{
				searchingText = "";
				
				Log.i("TICKETKA DEBUG", "http://listings.example/widget/mobile/provozovny_ticketka.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&stranka=" + 0);
				new DownloadXmlTask().execute("http://listings.example/widget/mobile/provozovny_ticketka.php?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&stranka=" + 0);
	  		}
	  		else
	  		{
	  			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("Internetové připojení");
				alertDialog.setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
	                    new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dlg, int which) {
	            	   
	               }
	            });
	            alertDialog.show();
	            
	            load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				if(reloading){
		    		refreshItem.setActionView(R.layout.progressbar);
				}
		    	else{
		    		refreshItem.setActionView(null);
		    	}
	  		}
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};
	
	/**
	 * doInBackground runs on a worker thread; onPostExecute runs on the UI thread and may touch
	 * the views. A null result means the download or parse failed.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<RestauraceParser.Entry>> {
        @Override
        protected List<RestauraceParser.Entry> doInBackground(String... urls) {
        	List<RestauraceParser.Entry> pole = null;
            
            try {
            	Log.i("TICKETKA DEBUG", "" + urls[0]);
                // Only the first URL argument is used; IO and parse exceptions are swallowed, so
                // the task returns null.
                pole = loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
            	
            } catch (XmlPullParserException e) {
            	
            } 
            
            return pole;
        }

        @Override
        protected void onPostExecute(List<RestauraceParser.Entry> result) {
        	Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
        	// Failure path: dialog, list shown, and loading flags and page reset so a later
        	// refresh starts clean.
        	if(result == null)
        	{
        		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("Internetové připojení");
				alertDialog.setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
	                    new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dlg, int which) {
	            	   
	               }
	            });
	            alertDialog.show();
	            
	            load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				loadingMore = false;
				stranka = 0;
				if(reloading){
		    		refreshItem.setActionView(R.layout.progressbar);
				}
		    	else{
		    		refreshItem.setActionView(null);
		    	}
        	}
        	else
        	{
        		Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());
        		endAction(result);
        	}
        }
	}
	
	/**
	 * The first parsed entry is a header carrying the total and is removed before display.
	 * Example: 21 entries whose first has celkem 40 give celkem = 40 and 20 rows. With zero
	 * entries celkem is unchanged and, when replacing, the list becomes empty.
	 */
	private void endAction(List<RestauraceParser.Entry> data)
	{
		if(data.size() > 0){
    		RestauraceParser.Entry celkemEntry = data.get(0);
    		Log.w("TICKETKA DEBUG", "CELKEM ENTRY: " + celkemEntry.celkem);
    		celkem = celkemEntry.celkem;
    		data.remove(0);
    	}
		
		if(!loadingMore)
		{
			stranka = 0;
			mEntries.clear();
			mEntries.addAll(data);
			
			// A fresh adapter is built because celkem may have changed, and the adapter takes it
			// only in its constructor.
			adapter = new SoutezAdapter(mEntries, this, celkem);
			list.setAdapter(adapter);
		}
		else
		{
			mEntries.addAll(data);
			// Append path reuses the existing adapter and just signals that mEntries grew.
			adapter.notifyDataSetChanged();
		}
		
		// Both flags are cleared here, so the spinner branch below always clears the refresh item.
		loadingMore = false;
		reloading = false;
		if(reloading){
    		refreshItem.setActionView(R.layout.progressbar);
		}
    	else{
    		refreshItem.setActionView(null);
    	}
    	
    	load.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The stream is closed in finally even when parsing throws; the exception then propagates to
	 * doInBackground.
	 */
	private List<RestauraceParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        RestauraceParser xmlParser = new RestauraceParser();
        List<RestauraceParser.Entry> entries = null;
        
        try {
            stream = downloadUrl(urlString);
            Log.i("TICKETKA DEBUG", "NACTENY TEXT: " + stream);
            entries = xmlParser.parse(stream);
        } finally {
            if (stream != null) {
                 stream.close();
            }
        }
        
        return entries;
    }
	
	/**
	 * Connects with a 15 s connect and 10 s read timeout and returns the body stream, which the
	 * caller must close. An HTTP status of 400 or higher makes getInputStream throw IOException.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
                
        conn.connect();
        return conn.getInputStream();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// Row 0 is not an entry; row n maps to mEntries[n-1], e.g. tapping row 3 sends index "2".
		if(position != 0)
        {
			Intent intent = new Intent(getActivity(), SoutezDetailActivity.class);
            
            // Copied into an ArrayList so the list can be put as a Serializable extra.
            ArrayList<RestauraceParser.Entry> data = new ArrayList<RestauraceParser.Entry>();
            data.addAll(mEntries);
            
            intent.putExtra("data", data);
            intent.putExtra("index", ""+(position-1));
            intent.putExtra("isRestaurant", "1");
            
            // Coordinates of the stored fix are passed as strings, matching how index and
            // isRestaurant are sent.
            intent.putExtra("lat", ""+location.getLatitude());
            intent.putExtra("lng", ""+location.getLongitude());
            
            startActivityForResult(intent, 0);
        }
        
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
