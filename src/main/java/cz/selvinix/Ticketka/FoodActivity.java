/*
 * Lists nearby restaurants in a ListView. A location fix from GPS or the network provider triggers
 * an XML download of page 0 for that coordinate, which RestauraceParser turns into entries that
 * endAction puts into mEntries behind a RestauraceAdapter; tapping the row after the last entry
 * appends the next page. Search text is first geocoded through Google's geocoding XML service, the
 * user picks one of several matches, and entries around the chosen point are loaded. The flags
 * reloading and loadingMore, the page counter stranka and the shared list mEntries tie these
 * asynchronous paths together. They decide whether a result replaces or extends the list, and they
 * switch the progress bar, the list and the menu action views.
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

/**
 * The activity is also the list's click listener, so row taps reach onItemClick with positions
 * counted including the two header rows that come before the entries.
 */
public class FoodActivity extends SherlockActivity implements AdapterView.OnItemClickListener
{
	/**
	 * True only while a next-page request is in flight; endAction uses it to append instead of
	 * replace, and a failed download uses it to step stranka back.
	 */
	Boolean loadingMore;
	ListView list;
	Activity context;
	ProgressBar load;
	MenuItem refreshItem;
	MenuItem mapItem;
	RestauraceAdapter adapter;
	/**
	 * True while a location fix, geocoding or download is pending; it blocks refresh, the map and
	 * next-page loads, and it decides whether the menu items show a spinner.
	 */
	Boolean reloading;
	boolean gps_enabled = false;
    boolean network_enabled = false;
	/**
	 * Last known or newest fix; its coordinates are sent for the default listing and for next
	 * pages whenever no search is active.
	 */
	Location location;
	/**
	 * Zero-based page index sent as the stranka query parameter; set back to 0 for each new list
	 * and incremented for each next-page request.
	 */
	int stranka;
	private LocationManager locationManager;
	/**
	 * The single list behind the adapter; endAction refills or extends it in place, and the map
	 * and detail activities receive it in a new ArrayList.
	 */
	List<RestauraceParser.Entry> mEntries = new ArrayList<RestauraceParser.Entry>();
	/**
	 * Total count reported by the server in the first entry of each response; it is 1500 until the
	 * first response arrives and is handed to every new adapter.
	 */
	int celkem = 1500;
	/**
	 * Last submitted search text, empty for a position-based listing; it is written back into the
	 * search bar whenever focus is dropped, which discards edits that were typed but not
	 * submitted.
	 */
	String searchingText;
	
	/**
	 * Sets up the action bar, list and flags. With location services off it shows an empty list at
	 * once. Otherwise it seeds location from a cached fix and registers both listeners; the first
	 * download starts only when a listener delivers a fix.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restauraceunsigned);
        
        //SUPPORT ACTION BAR
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("  Vyhledávač FOOD");
        actionBar.show();
        
     // Get LocationManager object from System Service LOCATION_SERVICE
   		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                     
        context = this;
       	list = (ListView) findViewById(R.id.list);
       	list.setOnItemClickListener(this);
       	list.setDividerHeight(0);
       	list.setCacheColorHint(0);
       	// Hidden until the first load finishes or fails; endAction and every failure path make it
       	// visible again.
       	list.setVisibility(View.INVISIBLE);
		searchingText = "";
	    searchedLocation=null;
		
	   	// Any scroll state change drops the search bar's focus and restores searchingText, so
	   	// scrolling away cancels an unfinished edit.
	   	list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.e("TICKETKA DEBUG", "SCROLL");
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e("TICKETKA DEBUG", "SCROLL STATE CHANGED");
				adapter.searchBar.clearFocus();
	    		adapter.searchBar.setText(searchingText);
			}
		});
        
        // Starting state: page 0, replacing rather than appending, and reloading true so the menu
        // shows a spinner once it is created.
        stranka = 0;
		loadingMore=false;
		reloading=true;
		load = (ProgressBar) findViewById(R.id.progressBar1);
		load.setVisibility(View.VISIBLE);
			
        
        //Exceptions will be thrown when provider is not permitted.
        try{gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
        try{network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
       
        // Location services are off: show an empty list
        if(!gps_enabled && !network_enabled)
        {
	  		// With neither provider enabled no fix can ever arrive, so the spinner is replaced by
	  		// an alert and an empty list instead of waiting forever.
	  		new AlertDialog.Builder(this).setTitle( "Restaurace FOOD").setMessage("Pro načtení okolních restaurací je nutné povolit aplikaci Ticketka polohové služby v nastavení.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {}
			}).show();
	  					    	
      		load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
			reloading = false;
			
			//LOAD EMPTY LIST
			mEntries.clear();
       		// An adapter is built even for an empty list so that the header rows and the search
       		// bar exist; later code dereferences adapter.searchBar.
       		adapter = new RestauraceAdapter(mEntries, this, celkem, true);
       		list.setAdapter(adapter);
         }
       	 else
       	 {
       		Log.d("TICKETKA DEBUG","ON CREATE STEP 1");
     		Log.d("TICKETKA DEBUG","ON CREATE STEP 2");
     		
     		// When both providers are enabled the network fix overwrites the GPS one;
     		// getLastKnownLocation may return null when a provider has no cached fix.
     		if(gps_enabled){location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);}
            if(network_enabled){location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);}
     		
     		// Updates are requested every 10000 ms with no minimum distance; the first fix from
     		// either listener removes both listeners, so each registration leads to one download.
     		if(gps_enabled){ locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);}
   			if(network_enabled){ locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);}			
       	 }
    }
    
    /**
     * Restarts the location flow and does nothing while a load is pending. It re-checks the
     * providers, hides the list behind the spinner and re-registers the listeners, so the next fix
     * triggers a fresh page-0 download.
     */
    public void refresh()
    {
    	if(!reloading)
    	{       			
			// loadingMore is reset so that the coming result replaces the list instead of being
			// appended to it.
			loadingMore=false;	reloading=true;	load.setVisibility(View.VISIBLE); list.setVisibility(View.INVISIBLE);
			
         //Exceptions will be thrown when provider is not permitted.
         try{gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
         try{network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
        
         // Location services are off: stop reloading
         if(!gps_enabled && !network_enabled)
         {
        	 new AlertDialog.Builder(this).setTitle( "Restaurace FOOD").setMessage("Pro načtení okolních restaurací je nutné povolit aplikaci Ticketka polohové služby v nastavení.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dlg, int sumthin) {}
 			}).show();
 	  					    	
         		// No fix can come, so the loading state is undone here and the menu items go back
         		// to their plain icons.
         		load.setVisibility(View.INVISIBLE);
 				list.setVisibility(View.VISIBLE);
 				reloading = false;
 				if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
    			else { refreshItem.setActionView(null);	mapItem.setActionView(null); }
     	 }
        	 else
        	 {
        		 // reloading is true at this point, so the refresh item shows the progress layout
        		 // and the map item an empty layout for the duration of the load.
        		 if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
      			else { refreshItem.setActionView(null);	mapItem.setActionView(null); }
      			
      			// Same order as in onCreate: the network fix wins over the GPS fix when both are
      			// enabled, then both providers are asked for updates.
      			if(gps_enabled){location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);}
      			if(network_enabled){location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);}
      			if(gps_enabled){ locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);}
      			if(network_enabled){ locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);}			
            }
    	}
    }
    
  	/**
  	 * Returns true so the menu is displayed; nothing in it changes between displays.
  	 */
  	@Override public boolean onPrepareOptionsMenu(Menu menu) 
    {
  		Log.d("TICKETKA DEBUG","PREPARE OPTIONS MENU");
        return true;
    }
    
  	/**
  	 * Items get ids 1 and 2, which onOptionsItemSelected switches on. Their action views follow
  	 * reloading at creation time, because onCreate may already have started loading.
  	 */
  	@Override public boolean onCreateOptionsMenu(Menu menu) 
  	{
  		Log.d("TICKETKA DEBUG","CREATE OPTIONS MENU");
    	refreshItem = menu.add(0, 1, 0, "Aktualizovat");
	    	refreshItem.setIcon(R.drawable.ic_refresh);
	    	refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    mapItem = menu.add(0, 2, 0, "Mapa");
	    	mapItem.setIcon(R.drawable.ic_map);
	    	mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
		else { refreshItem.setActionView(null);	mapItem.setActionView(null); }
		return super.onCreateOptionsMenu(menu);
  	}
  	
  	/**
  	 * Each action first drops the search bar's focus and restores searchingText. Home finishes the
  	 * activity, id 1 refreshes unless a load is pending, and id 2 opens the map.
  	 */
  	@Override public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
  	{
  		super.onOptionsItemSelected(item);
    	switch (item.getItemId()) 
    	{
    		case android.R.id.home: if(adapter!=null) if(adapter.searchBar!=null) {adapter.searchBar.clearFocus(); adapter.searchBar.setText(searchingText);} finish();  
    			return true;
    		case 1: if(!reloading) {if(adapter!=null) if(adapter.searchBar!=null) {adapter.searchBar.clearFocus();	adapter.searchBar.setText(searchingText);} refresh();} return true;
    		case 2: if(adapter!=null) if(adapter.searchBar!=null) {adapter.searchBar.clearFocus(); adapter.searchBar.setText(searchingText);}
    			// The map is refused while loading; the toast appears only when idle with no
    			// entries to show.
    			if(reloading || mEntries.size()==0) {if(!reloading){Toast.makeText(getBaseContext(), "Žádné restaurace k zobrazení na mapě.", Toast.LENGTH_SHORT).show();}}
    			else
    			{
    				// coords carries the searched point when a search is active and resolved,
    				// otherwise (0, 0).
    				double[] coords = new double[2];
        			Intent intent = new Intent(this, MapaActivity.class);
        			// A new ArrayList is filled from mEntries and put into the intent under
        			// "data".
        			ArrayList<RestauraceParser.Entry> data= new ArrayList<RestauraceParser.Entry>();
        	    	data.addAll(mEntries);
        	    	intent.putExtra("data", data); 
        	    	intent.putExtra("searchBarText", searchingText); 
        	    	intent.putExtra("isRestaurant", "1"); 
        	    	intent.putExtra("soutez", "0"); 
        	    	intent.putExtra("food", "1"); 
        	    	if(!searchingText.equals("") && searchedLocation!=null)
        	    	{
        	    		coords[0]=searchedLocation.latitude;
        	    		coords[1]=searchedLocation.longitude;
        	    		intent.putExtra("coords", coords);
        	    	}
        	    	else
        	    	{
        	    		coords[0]=0;
        	    		coords[1]=0;
        	    		intent.putExtra("coords", coords);
        	    	}
        			// Request code 0; whatever the map returns is handled in onActivityResult.
        			startActivityForResult(intent, 0);
    			}
    			return true;
    		default: return true;
    	}
  	}
    
    /**
     * Result codes 1, 2 and 3 from the map or detail activity are passed on to this activity's
     * caller and close this activity too; any other code leaves it open.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(resultCode==1)
    	{
    		setResult(1);
    		finish();
    	}    	
    	if(resultCode==2 || resultCode==3)
    	{
    		setResult(resultCode);
    		finish();
    	}    	
    }
    
    @Override public void onResume() 
	{	
	    super.onResume();
	}
    
    /**
     * Both listeners are removed so that a late fix cannot start a download for a destroyed
     * activity.
     */
    @Override protected void onDestroy() 
	{	
	    super.onDestroy();
	    locationManager.removeUpdates(locationListenerGps);
	    locationManager.removeUpdates(locationListenerNetwork);
	}
	
	//NETWORK CHECK
	public boolean isOnline() 
	{
	    // True when the active network is connected or connecting; no active network means null
	    // info and false.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnectedOrConnecting());
	}	
	
	/**
	 * Finishes directly, without restoring the search bar text as the home action does.
	 */
	@Override  public void onBackPressed() {	    	finish();	}
	
	 // onLocationChanged gps-------------------------------------------
    LocationListener locationListenerGps;
    {
    	// Created in an instance initializer, so the listener exists before onCreate registers it.
    	// On the first fix it removes both listeners, stores the fix and, if online, starts a
    	// page-0 download; offline, it shows an alert and clears the loading state.
    	locationListenerGps = new LocationListener(){
			public void onLocationChanged(Location location) {
				
				// Removing both listeners makes the first reporting provider win, so the other
				// cannot start a second download.
				locationManager.removeUpdates(this);
	            locationManager.removeUpdates(locationListenerGps);
					    		
		
				locationManager.removeUpdates(this);
	            locationManager.removeUpdates(locationListenerNetwork);
				
				// keep the position so that further pages use the same place
				FoodActivity.this.location = location;
				
				Log.i("TICKETKA DEBUG", "LOCATION UPDATE"+location.getLongitude()+""+location.getLatitude());
				if(isOnline())
			    {
					// Clearing searchingText makes later next-page requests use this fix, because
					// onItemClick uses searchedLocation only while the search text is non-empty.
					searchingText = "";
			    	if(adapter!=null)
			    		if(adapter.searchBar!=null)
			    			adapter.searchBar.setText(searchingText);
					Log.i("TICKETKA DEBUG", "http://food-search.example/widget/mobile/provozovny_food.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka=0");					
					// loadingMore is still false here, so endAction will replace the list and
					// reset stranka to 0.
					new DownloadXmlTask().execute("http://food-search.example/widget/mobile/provozovny_food.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka=0");
			  	}
			  	else
			  	{
		    		// Offline: the listeners are already removed, so only refresh can start a new
		    		// attempt after the loading state is cleared below.
		    		new AlertDialog.Builder(context).setTitle( "Internetové připojení").setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {}
					}).show();
	  					    	
		    		load.setVisibility(View.INVISIBLE);
					list.setVisibility(View.VISIBLE);
					reloading = false;
					if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
	    			else { refreshItem.setActionView(null);	mapItem.setActionView(null); }  
			  	}
				
			}
			public void onProviderDisabled(String provider){}
			public void onProviderEnabled(String provider){}
			public void onStatusChanged(String provider, int status, Bundle extras){}	
    		
    	};
    	
    }
    	
  	LocationListener locationListenerNetwork;
   	{  		
   		// Mirrors the GPS listener: the first fix from either provider stops both and drives the
   		// same page-0 download or offline alert.
   		locationListenerNetwork = new LocationListener(){
			public void onLocationChanged(Location location)
			{
				
				locationManager.removeUpdates(this);
	            locationManager.removeUpdates(locationListenerGps);
				
						    		
		
				locationManager.removeUpdates(this);
	            locationManager.removeUpdates(locationListenerNetwork);
				
				// keep the position so that further pages use the same place
				FoodActivity.this.location = location;
				
				Log.d("LOCATION UPDATE", ""+location.getLongitude()+""+location.getLatitude());			
				if(isOnline())
			    {
					searchingText = "";
			    	if(adapter!=null)
			    		if(adapter.searchBar!=null)
			    			adapter.searchBar.setText(searchingText);
					Log.i("TICKETKA DEBUG", "http://food-search.example/widget/mobile/provozovny_food.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka=0");					
					new DownloadXmlTask().execute("http://food-search.example/widget/mobile/provozovny_food.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka=0");
			  	}
			  	else
			  	{
		    		new AlertDialog.Builder(context).setTitle( "Internetové připojení").setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {}
					}).show();
	  					    	
		    		load.setVisibility(View.INVISIBLE);
					list.setVisibility(View.VISIBLE);
					reloading = false;
					if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
	    			else { refreshItem.setActionView(null);	mapItem.setActionView(null); }  
			  	}
			}
			public void onProviderDisabled(String provider){}
			public void onProviderEnabled(String provider){}
			public void onStatusChanged(String provider, int status, Bundle extras){}	
   		};	
    }

	/**
	 * The first entry of each response carries the total count; it is stored in celkem and removed
	 * before the rest is used. Example: a response of 21 entries puts 20 into the list. A fresh
	 * load replaces mEntries and builds a new adapter, while a next page is appended to the
	 * existing one.
	 */
	private void endAction(List<RestauraceParser.Entry> data) 
	{
		//CELKEM ENTRY - zachytavam pocet celkem provozoven - preda se i adaptru
		if(data.size()>0)
		{
			RestauraceParser.Entry celkemEntry = (RestauraceParser.Entry) data.get(0);
			Log.w("TICKETKA DEBUG", "CELKEM ENTRY: "+celkemEntry.celkem);
			celkem=celkemEntry.celkem;
			// Removing index 0 shifts the real entries down so that they start at 0 in mEntries.
			data.remove(0);
		}
							
		if(!loadingMore)
		{
			stranka=0;
	    	mEntries.clear();
	    	mEntries.addAll(data);
	    	// A new adapter is built on each replace so that it receives the current celkem.
	    	adapter=new RestauraceAdapter(mEntries, this, celkem, true);
	    	list.setAdapter(adapter); 
		}
		else
		{
			mEntries.addAll(data);
			adapter.notifyDataSetChanged(); 
		}
		// Both flags are cleared only after the data is in place, which allows the next refresh,
		// search or next-page tap.
		loadingMore=false;
		reloading = false;
		
		if(reloading){ refreshItem.setActionView(R.layout.progressbar); mapItem.setActionView(R.layout.emptylayout); }
		else { refreshItem.setActionView(null); mapItem.setActionView(null); }
		
		load.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}
	
	//ASYNC
	private class DownloadXmlTask extends AsyncTask<String, Void, List<RestauraceParser.Entry>> 
	{	    	
		/**
		 * IO and parse errors both become null, which onPostExecute treats as a lost connection.
		 */
		@Override protected List<RestauraceParser.Entry> doInBackground(String... urls) 
		{
            try { Log.i("TICKETKA DEBUG","" + urls[0] ); return loadXmlFromNetwork(urls[0]); } 
            catch (IOException e) { return null; } 
            catch (XmlPullParserException e) { return null; }
        }
		
		@Override protected void onPostExecute(List<RestauraceParser.Entry> result) 
		{
			Log.i("TICKETKA DEBUG","ON POST EXECUTE");
			if(result == null)
			{
				new AlertDialog.Builder(context).setTitle("Internetové připojení").setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {}
				}).show();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				// A failed next page steps stranka back so that a retry asks for the same page:
				// with stranka at 3 it becomes 2, and the next tap sends 3 again. A failed fresh
				// load resets it to 0.
				stranka = loadingMore ? stranka - 1 : 0;
				loadingMore=false;
				if(reloading){ refreshItem.setActionView(R.layout.progressbar); mapItem.setActionView(R.layout.emptylayout); }
				else { refreshItem.setActionView(null); mapItem.setActionView(null); }
			}
			else
			{
				Log.i("TICKETKA DEBUG","FINISH, POCET: "+result.size());
				endAction(result);
			}   
        }    	
    }
    
    //LOAD FROM WEB PARSING -------------------------------------------------------------------------------------  
    private List<RestauraceParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        // The stream is closed in finally whether parsing succeeds or throws; exceptions propagate
        // to doInBackground.
        InputStream stream = null;
        List<RestauraceParser.Entry> entries;
        RestauraceParser xmlParser = new RestauraceParser();
        try {
            stream = downloadUrl(urlString);        
            Log.i("TICKETKA DEBUG","NACTENY TEXT: "+stream);
            entries = xmlParser.parse(stream); 
        } finally {
            if (stream != null) {
                stream.close();
            } 
        }
        return entries;
    }
    
    /**
     * Opens a GET with a 15 s connect and 10 s read timeout and a Czech Accept-Language header;
     * the caller owns the returned stream and must close it. getInputStream throws IOException for
     * HTTP error statuses.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
    	
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.addRequestProperty("Accept-Language", "cs-CZ");
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
       
        conn.connect();
        
        return conn.getInputStream(); 
    }

// LIST CLICK	
	
	@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		
		// A tap while the search bar has focus only dismisses the focus and restores the text; the
		// row itself is not acted on.
		if(adapter.searchBar.hasFocus())
		{
			adapter.searchBar.clearFocus();
	    	adapter.searchBar.setText(searchingText);
		}
		else
		{
			// row after the last entry (two header rows precede the entries) loads the next page
			if ((position == mEntries.size()+2) && (mEntries.size()>0))
			{
				// Ignored while a load is pending so that repeated taps cannot request the same
				// page twice. Example: with 20 entries, positions 0 and 1 are headers, 2 to 21 are
				// entries and 22 is this row.
				if(reloading) return;
				if(isOnline())
			  	{
					// The page is advanced before the request; the failure path in onPostExecute
					// takes it back.
					stranka++;
					loadingMore=true;
					reloading = true;
					// Shows the adapter's own progress view in the next-page row, while the list
					// stays visible.
					adapter.loadingMore.setVisibility(View.VISIBLE);
					
					if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
	    			else { refreshItem.setActionView(null);	mapItem.setActionView(null); }
	    			
					// Pages follow the device fix unless a search has both text and a resolved
					// point.
					if(searchingText.equals("") || searchedLocation==null) 
					{
						Log.i("TICKETKA DEBUG", "http://food-search.example/widget/mobile/provozovny_food.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka="+stranka);
						new DownloadXmlTask().execute("http://food-search.example/widget/mobile/provozovny_food.php?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&stranka="+stranka);
					}
					else 
					{
						Log.i("TICKETKA DEBUG", "http://food-search.example/widget/mobile/provozovny_food.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka="+stranka);
						new DownloadXmlTask().execute("http://food-search.example/widget/mobile/provozovny_food.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka="+stranka);
					}
			  	}
			  	else
			  	{
		    		// Offline: none of the state has been changed yet, so only the alert is
		    		// needed.
		    		new AlertDialog.Builder(context).setTitle( "Internetové připojení").setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {}
					}).show();					
			  	}
			}
			else if (position==0)
			{
				// Position 0 is the first header row and opens the rules screen.
				Intent intent = new Intent(this, FoodPravidlaActivity.class);
		    	startActivity(intent);
			}
			else if (position==1)
			{
				//PRAZDNY RADEK HNED POD SLOGANEM
			}
			else	
			{
				// The detail screen gets all entries and the entry index as a string, with the two
				// header rows subtracted: position 5 sends "3".
				Intent intent = new Intent(this, ProvozovnyDetailActivity.class);
				
				ArrayList<RestauraceParser.Entry> data= new ArrayList<RestauraceParser.Entry>();
		    	data.addAll(mEntries);
		    	intent.putExtra("data", data); 
				
		    	intent.putExtra("index", ""+(position-2)); 
				intent.putExtra("isRestaurant", "1"); 
				intent.putExtra("soutez", "0"); 
				intent.putExtra("food", "1"); 
		    	startActivityForResult(intent, 0);
			}
		}
	    	
	}

	public void onNothingSelected(AdapterView<?> parent) {}
	
	//SEARCH	

 	public void performSearch()
 	{
 		// Empty text only resets searchingText. Non-empty text becomes searchingText, hides the
 		// keyboard, enters the loading state and is geocoded; endActionGoogle continues from the
 		// result.
 		Log.i("TICKETKA DEBUG", "PERFORM SEARCH");
 		adapter.searchBar.clearFocus();
 		
 		// An empty submission leaves the list and searchedLocation as they are, but with
 		// searchingText empty, later pages follow the device fix again.
 		if(adapter.searchBar.getText().toString().equals(""))
 		{
 			searchingText = "";
			adapter.searchBar.setText(searchingText);
 		}
 		else
 		{
	 		searchingText =  adapter.searchBar.getText().toString();
			
			//SKRYJ KLAVESNICI
		    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    mgr.hideSoftInputFromWindow(adapter.searchBar.getWindowToken(), 0);
		    
	    	reloading = true; loadingMore=false; load.setVisibility(View.VISIBLE); list.setVisibility(View.INVISIBLE);
	    	
	    	if(reloading){ refreshItem.setActionView(R.layout.progressbar); mapItem.setActionView(R.layout.emptylayout); }
			else { refreshItem.setActionView(null); mapItem.setActionView(null); }
			
			String query="";
			// The text is URL-encoded as UTF-8; Java always supports UTF-8, so the catch is not
			// reached in practice.
			try {	query = URLEncoder.encode(searchingText,"utf-8");} 
			catch (UnsupportedEncodingException e) { e.printStackTrace();}
		
			//PARSUJ GOOGLE GEOCODING XML
		   	new DownloadGeocodingTask().execute("http://maps.google.com/maps/api/geocode/xml?address="+query+",%20Czech%20Republic&sensor=false&language=cs");
 		}
 	}
 	
 	//PARSE GOOGLE MAPS GEOCODING -------------------------------------------------------------------------------------  
 	GeocodeParser.GeocodeAddress searchedLocation = null;
    /**
     * Same download, parse and close-in-finally pattern as loadXmlFromNetwork, with GeocodeParser
     * producing address matches.
     */
    private List<GeocodeParser.GeocodeAddress> loadXmlFromGoogle(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        List<GeocodeParser.GeocodeAddress> entries;
        GeocodeParser parser = new GeocodeParser();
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
     * Returns null on IO or parse errors; onPostExecute passes the result on unchanged, and
     * endActionGoogle tells null apart from an empty list.
     */
    private class DownloadGeocodingTask extends AsyncTask<String, Void, List<GeocodeParser.GeocodeAddress>> 
	{	    			
		@Override protected List<GeocodeParser.GeocodeAddress> doInBackground(String... urls) 
		{
            try { Log.i("TICKETKA DEBUG","" + urls[0] ); return loadXmlFromGoogle(urls[0]); } 
            catch (IOException e) { return null; } 
            catch (XmlPullParserException e) { return null; }
        }	
		@Override protected void onPostExecute(List<GeocodeParser.GeocodeAddress> result) 
		{
			Log.i("TICKETKA DEBUG","ON POST EXECUTE");
			endActionGoogle(result);
        }    	
    }
    /**
     * The delimiter \A matches only at the start of input, so the single token is the whole
     * stream; an empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

 	//PRACE S VYSLEDKY GEOCODING
 	List<GeocodeParser.GeocodeAddress> data;
    /**
     * Null means the request failed and empty means there was no match; both show an alert and
     * reset to an empty page-0 list with no searched point. One match is loaded directly, and
     * several matches are offered in a choice dialog first.
     */
    void endActionGoogle(List<GeocodeParser.GeocodeAddress> data) 
    {
    	if(data==null || data.size()==0) 
    	{
    		new AlertDialog.Builder(context).setTitle("Restaurace FOOD").setMessage(data==null ? "Pro načtení restaurací je nutné se připojit k internetu." : "Vašemu hledání neodpovídají žádné restaurace. Zkuste to prosím znovu.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {	}
			}).show(); 
    		load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
			reloading = false;
			if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
			else { refreshItem.setActionView(null);	mapItem.setActionView(null); }  
			
			stranka = 0;
			mEntries.clear();
			// An empty adapter keeps the header rows and the search bar on screen after a failed
			// search.
			adapter = new RestauraceAdapter(mEntries, this, celkem, true);
			list.setAdapter(adapter); 
    		searchedLocation=null;
    	}
       	//SHOW DIALOG
    	else
    	{				
			if(data.size()>1)
			{
				// Kept in the field so that the dialog's item index can be resolved against the
				// same list once it is clicked.
				this.data=data;
				List<CharSequence> listarray =  new ArrayList<CharSequence>();
				// Each label shows the first two present of locality, sublocality, adminArea1,
				// adminArea2 and postalCode in bold, and the next two on a second line. With all
				// five present, postalCode is left out; with none present, the coordinates are
				// shown.
				for(int i=0;i<data.size();i++)
				{
					GeocodeParser.GeocodeAddress adr = data.get(i);
					if(adr.locality!=null)
					{
						if(adr.sublocality!=null)
						{
							if(adr.adminArea1!=null)
							{
								if(adr.adminArea2!=null)
								{
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />"+adr.adminArea1+", "+adr.adminArea2));
								}
								else
								{
									if(adr.postalCode!=null)
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />"+adr.adminArea1+", "+adr.postalCode));
									}
									else
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />"+adr.adminArea1));
									}
								}
							}
							else
							{
								if(adr.adminArea2!=null)
								{
									if(adr.postalCode!=null)
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />"+adr.adminArea2+", "+adr.postalCode));
									}
									else
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />"+adr.adminArea2));
									}
								}
								else
								{
									if(adr.postalCode!=null)
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />"+adr.postalCode));
									}
									else
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"));
									}
								}
							}	
						}
						else
						{
							if(adr.adminArea1!=null)
							{
								if(adr.adminArea2!=null)
								{
									if(adr.postalCode!=null)
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b><br />"+adr.adminArea2+", "+adr.postalCode));
									}
									else
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b><br />"+adr.adminArea2));
									}
								}
								else
								{
									if(adr.postalCode!=null)
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b><br />"+adr.postalCode));
									}
									else
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b>"));
									}
								}
							}
							else
							{
								if(adr.adminArea2!=null)
								{
									if(adr.postalCode!=null)
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea2+"</b><br />"+adr.postalCode));
									}
									else
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea2+"</b>"));
									}
								}
								else
								{
									if(adr.postalCode!=null)
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.postalCode+"</b>"));
									}
									else
									{
										listarray.add(Html.fromHtml("<b>"+adr.locality+"</b>"));
									}
								}
							}
						}
					}
					else if(adr.sublocality!=null)
					{
						if(adr.adminArea1!=null)
						{
							if(adr.adminArea2!=null)
							{
								if(adr.postalCode!=null)
								{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b><br />"+adr.adminArea2+", "+adr.postalCode));
								}
								else
								{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b><br />"+adr.adminArea2));
								}
							}
							else
							{
								if(adr.postalCode!=null)
								{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b><br />"+adr.postalCode));
								}
								else
								{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b>"));
								}
							}
						}
						else
						{
							if(adr.adminArea2!=null)
							{
								if(adr.postalCode!=null)
								{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea2+"</b><br />"+adr.postalCode));
								}
								else
								{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea2+"</b>"));
								}
							}
							else
							{
								if(adr.postalCode!=null)
								{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.postalCode+"</b>"));
								}
								else
								{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+"</b>"));
								}
							}
						}
					}
					else if(adr.adminArea1!=null)
					{
						if(adr.adminArea2!=null)
						{
							if(adr.postalCode!=null)
							{
								listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.adminArea2+"</b><br />"+adr.postalCode));
							}
							else
							{
								listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.adminArea2+"</b>"));
							}
						}
						else
						{
							if(adr.postalCode!=null)
							{
								listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.postalCode+"</b>"));
							}
							else
							{
								listarray.add(Html.fromHtml("<b>"+adr.adminArea1+"</b>"));
							}
						}
					}
					else if(adr.adminArea2!=null)
					{
						if(adr.postalCode!=null)
						{
							listarray.add(Html.fromHtml("<b>"+adr.adminArea2+", "+adr.postalCode+"</b>"));
						}
						else
						{
							listarray.add(Html.fromHtml("<b>"+adr.adminArea2+"</b>"));
						}
					}
					else if(adr.postalCode!=null)
					{
						listarray.add(Html.fromHtml("<b>"+adr.postalCode+"</b>"));
					}
					else
					{
						listarray.add(Html.fromHtml("<b>"+adr.latitude+", "+adr.longitude+"</b>"));
					}
				}		
				
				// The array keeps the order of data, so the clicked index maps straight to
				// data.get(item).
				final CharSequence[] cs = listarray.toArray(new CharSequence[listarray.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Upřesněte polohu hledaného místa:");
				builder.setItems(cs, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	
				    	// loadingMore was set false in performSearch, so this download replaces
				    	// the list; stranka is reset to match.
				    	if(isOnline())
				 	  	{
				    		Log.i("TICKETKA", "VYBRANY INDEX: "+item);
				    		searchedLocation=data.get(item);
				    		
				    		stranka = 0;
				    		Log.i("TICKETKA DEBUG", "http://food-search.example/widget/mobile/provozovny_food.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka=0");
							new DownloadXmlTask().execute("http://food-search.example/widget/mobile/provozovny_food.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka=0");
				    	}
				    	else
				    	{
				    		new AlertDialog.Builder(context).setTitle( "Internetové připojení").setMessage("Pro načtení restaurací je nutné se připojit k internetu.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {}
							}).show();
				    		load.setVisibility(View.INVISIBLE);
							list.setVisibility(View.VISIBLE);
							reloading = false;
							if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
			    			else { refreshItem.setActionView(null);	mapItem.setActionView(null); }     		
						}	
				    }
				});
				final AlertDialog alert = builder.create();
				// An outside touch cannot close the dialog. Back is handled below to clear the
				// loading state, which would otherwise leave the list hidden with no request
				// pending.
				alert.setCanceledOnTouchOutside(false);
				alert.show();  
				// The listener returns true for every key, so all key events sent to the dialog
				// are consumed; only Back also dismisses it.
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
				
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					  if (keyCode == KeyEvent.KEYCODE_BACK) { load.setVisibility(View.INVISIBLE); list.setVisibility(View.VISIBLE); reloading = false;	if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
			    			else { refreshItem.setActionView(null);	mapItem.setActionView(null); } alert.dismiss(); }
					  return true;
					}
		        });
		    }
			else
			{
	    		// A single match is used without asking, and it becomes the point for this and all
	    		// later pages of the search.
	    		searchedLocation=data.get(0);
    		
    			if(isOnline())
		 	  	{
    				stranka = 0;
		    		Log.i("TICKETKA DEBUG", "http://food-search.example/widget/mobile/provozovny_food.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka=0");
					new DownloadXmlTask().execute("http://food-search.example/widget/mobile/provozovny_food.php?lat="+searchedLocation.latitude+"&lng="+searchedLocation.longitude+"&stranka=0");
		    	}
		    	else
		    	{
		    		new AlertDialog.Builder(context).setTitle( "Internetové připojení").setMessage("Pro načtení restaurací je nutné se připojit k internetu.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {}
					}).show();
		    		load.setVisibility(View.INVISIBLE);
					list.setVisibility(View.VISIBLE);
					reloading = false;
					if(reloading){ refreshItem.setActionView(R.layout.progressbar);	mapItem.setActionView(R.layout.emptylayout); }
	    			else { refreshItem.setActionView(null);	mapItem.setActionView(null); }     		
				}   
	    	}
    	}
    }
}
