/*
 * Shows a paged list of restaurants near the device's position or near a place the user searched
 * for. On first creation or refresh it registers GPS and network location listeners. The first fix
 * from either listener removes both and starts DownloadXmlTask for page 0. A text search is
 * geocoded by DownloadGeocodingTask. endActionGoogle then uses the single match, or asks the user
 * to pick one, before fetching restaurants around it. The shared flags reloading and loadingMore,
 * with the page counter stranka, decide whether a response replaces or extends mEntries and
 * whether new requests are ignored.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class RestauraceFragment extends SherlockFragment  implements AdapterView.OnItemClickListener  {

	/**
	 * Rebuilt whenever the list is replaced rather than extended; the fragment reaches into its
	 * searchBar and loadingMore views, so several methods assume it is non-null once a list has
	 * been shown.
	 */
	RestauraceFragmentAdapter adapter;
	ListView list;
	ProgressBar load;
	String searchingText;
	Location location;
	Activity context;
	/**
	 * Page index sent as the stranka query parameter: 0 for a fresh location or search load,
	 * raised by one for each load-more tap, and rolled back when that request fails.
	 */
	int stranka;
	MenuItem refreshItem;
	MenuItem mapItem;
	
	/**
	 * Geocoding candidates kept when the search returns more than one match.
	 */
	List<GeocodeParser.GeocodeAddress> data;

	// flag for GPS status
	boolean gps_enabled = false; 

	// flag for network status
	boolean network_enabled = false; 
	private LocationManager locationManager;

	/**
	 * Single list that backs every adapter instance; it is cleared and refilled in place, and
	 * copied into the map and detail intents.
	 */
	List<RestauraceParser.Entry> mEntries = new ArrayList<RestauraceParser.Entry>();
	/**
	 * Starts true so the first onCreateView performs a location load; when the view is recreated
	 * after loading finished, the existing entries are re-bound instead of fetched again.
	 */
	Boolean reloading = true;
	/**
	 * True only while a next-page request is in flight; endAction uses it to append instead of
	 * replace. It is first assigned in onCreateView, refresh or performSearch.
	 */
	Boolean loadingMore;
	/**
	 * Total reported by the server, taken from the first entry of each response in endAction and
	 * passed to the adapter; 1500 is only the value before any response arrives.
	 */
	int celkem = 1500;

	/**
	 * Place chosen from the geocoding results; while it is null, load-more pages are requested
	 * around the device location.
	 */
	GeocodeParser.GeocodeAddress searchedLocation = null;



	/**
	 * One-shot listener: the first GPS fix unregisters both listeners, so only one download starts
	 * even if the network provider also reports.
	 */
	LocationListener locationListenerGps = new LocationListener() {   
		@Override
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerNetwork);

			Log.i("TICKETKA DEBUG", "LOCATION UPDATE" + location.getLongitude() + location.getLatitude());

			// A fix clears the search text so the list is treated as a nearby result. Offline, the
			// spinner is replaced by the current list and loading ends without a request.
			if(isOnline()){
				RestauraceFragment.this.location = location;
				searchingText = "";
				if (adapter != null && adapter.searchBar != null) adapter.searchBar.setText(searchingText);
				Log.i("TICKETKA DEBUG", "http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+ location.getLongitude()+"&stranka=0");
				new DownloadXmlTask().execute("http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+ location.getLongitude()+"&stranka=0");
			}else{
				new AlertDialog.Builder(context)
				.setTitle("Internetové připojení")
				.setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dlg, int sumthin) {}})
					.show();
					load.setVisibility(View.INVISIBLE);
					list.setVisibility(View.VISIBLE);
					reloading = false;

					if(reloading){
						if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
						mapItem.setActionView(R.layout.emptylayout);
					}else{
						if (refreshItem!=null) refreshItem.setActionView(null);
						if (mapItem!=null) mapItem.setActionView(null);
					}
			}
		}


		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/**
	 * Same one-shot behaviour as the GPS listener; whichever provider answers first wins and
	 * cancels the other.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
			Log.d("LOCATION UPDATE", "" + location.getLongitude() + location.getLatitude());

			if(isOnline()){
				RestauraceFragment.this.location = location;
				searchingText = "";
				if (adapter != null && adapter.searchBar != null) adapter.searchBar.setText(searchingText);
				Log.i("TICKETKA DEBUG", "http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+ location.getLongitude()+"&stranka=0");
				new DownloadXmlTask().execute("http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+ location.getLongitude()+"&stranka=0");
			}else{
				new AlertDialog.Builder(context)
				.setTitle("Internetové připojení")
				.setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dlg, int sumthin) {}})
					.show();
					load.setVisibility(View.INVISIBLE);
					list.setVisibility(View.VISIBLE);
					reloading = false;

					if(reloading){
						if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
						mapItem.setActionView(R.layout.emptylayout);
					}else{
						if (refreshItem!=null) refreshItem.setActionView(null);
						if (mapItem!=null) mapItem.setActionView(null);
					}
			}
		}


		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	/**
	 * On the first creation (reloading still true) it resets the search state and starts the
	 * location lookup. On a later recreation it only re-binds mEntries.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_restauraceunsigned, container, false);

		getSherlockActivity().getSupportActionBar().setTitle("  Vyhledávač");
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		context = getActivity();

		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setDividerHeight(0);
		list.setCacheColorHint(0);
		load = (ProgressBar) v.findViewById(R.id.progressBar1);
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.e("TICKETKA DEBUG", "SCROLL");
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e("TICKETKA DEBUG", "SCROLL STATE CHANGED");
				if (adapter!=null && adapter.searchBar != null){
					adapter.searchBar.clearFocus();
					adapter.searchBar.setText(searchingText);
				}
			}
		});

		if(reloading){
			searchingText = "";
			searchedLocation = null;
			stranka = 0;
			loadingMore = false;
			reloading = true;

			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);

			// A failing provider query leaves the flag at its previous value, which is false on
			// first use.
			try { gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception e) {}
			try { network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception e) {}

			// don't start listeners if no provider is enabled 
			if(!gps_enabled && !network_enabled) { 
				// With no provider enabled it still installs an adapter over the empty list. Other
				// methods dereference adapter.searchBar, and the search row needs an adapter to
				// exist.
				new AlertDialog.Builder(getActivity())
				.setTitle("Restaurace ")
				.setMessage("Pro načtení okolních restaurací je nutné povolit aplikaci Ticketka polohové služby v nastavení.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dlg, int sumthin) {}})
				.show();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;

				mEntries.clear();
				adapter = new RestauraceFragmentAdapter(mEntries, this, celkem);
				list.setAdapter(adapter);
			}else{
				Log.d("TICKETKA DEBUG", "ON CREATE STEP 1");
				Log.d("TICKETKA DEBUG", "ON CREATE STEP 2");
				// When both providers are enabled the network value overwrites the GPS one. The
				// result may be null, and the listener's fix replaces it before any download.
				if(gps_enabled) location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(network_enabled) location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(gps_enabled){
					// Updates every 10000 ms with no minimum distance; the listeners remove
					// themselves after the first fix, so in practice this waits for a single
					// reading.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
				}
				if(network_enabled){
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);
				}
			}	
		}else{
			// The view was destroyed and recreated after data had loaded, so the same entries are
			// shown without a new request.
			adapter = new RestauraceFragmentAdapter(mEntries, this, celkem);
			list.setAdapter(adapter);
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the options-menu callbacks below are not invoked for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Same location-driven reload as the first creation, but it keeps searchedLocation and
	 * searchingText until a fix arrives. It does nothing while a load is already running.
	 */
	public void refresh(){
		if (!reloading){
			loadingMore = false;
			reloading = true;

			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			
			try { gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception e) {}
			try { network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception e) {}
			
			// don't start listeners if no provider is enabled 
			if(!gps_enabled && !network_enabled) { 
				new AlertDialog.Builder(getActivity())
				.setTitle("Restaurace ")
				.setMessage("Pro načtení okolních restaurací je nutné povolit aplikaci Ticketka polohové služby v nastavení.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dlg, int sumthin) {}})
				.show();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;

				if(reloading){
					if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
					mapItem.setActionView(R.layout.emptylayout);
				}else{
					if (refreshItem!=null) refreshItem.setActionView(null);
					if (mapItem!=null) mapItem.setActionView(null);
				}

			}else{

				// reloading is true at this point, so this shows the spinner in the refresh item
				// and blanks the map item while waiting for a fix.
				if(reloading){
					if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
					mapItem.setActionView(R.layout.emptylayout);
				}else{
					if (refreshItem!=null) refreshItem.setActionView(null);
					if (mapItem!=null) mapItem.setActionView(null);
				}

				if(gps_enabled) location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(network_enabled) location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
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
	 * Drops any menu item with id 10 each time the menu is prepared; this fragment itself only
	 * adds ids 1 and 2.
	 */
	@Override public void onPrepareOptionsMenu ( Menu menu ){
		menu.removeItem(10);
		Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
	}
	
	/**
	 * Ids 1 and 2 here are the values onOptionsItemSelected switches on. The action views are set
	 * from reloading, because the menu can be created after a load has already started.
	 */
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater menuInflater) {
		Log.w("TICKETKA DEBUG", "CREATE OPTIONS MENU!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			
			refreshItem = menu.add(0, 1, 0, "Aktualizovat");
			refreshItem.setIcon(R.drawable.ic_refresh);
			refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mapItem = menu.add(0, 2, 0, "Mapa");
			mapItem.setIcon(R.drawable.ic_map);
			mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(reloading){
				if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
				mapItem.setActionView(R.layout.emptylayout);
			}else{
				if (refreshItem!=null) refreshItem.setActionView(null);
				if (mapItem!=null) mapItem.setActionView(null);
			}
	}

	/**
	 * Id 1 clears search focus and reloads by location, ignored while loading. Id 2 opens the map
	 * with a copy of the current entries, or shows a toast when there are none.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 1:
			if (!reloading){
				if (adapter!=null && adapter.searchBar != null){
					adapter.searchBar.clearFocus();
					adapter.searchBar.setText(searchingText);
				}
				refresh();
			}
			break;
		case 2:
			if (adapter!=null && adapter.searchBar != null){
				adapter.searchBar.clearFocus();
				adapter.searchBar.setText(searchingText);
			}
			if (!reloading){
				if (mEntries.size() == 0){
					Toast.makeText(getActivity(), "Žádné restaurace k zobrazení na mapě.", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(getActivity(), MapaActivity.class);
					// putExtra takes the list as a Serializable ArrayList, so mEntries is copied
					// into one and its elements are sent along with it.
					ArrayList<RestauraceParser.Entry> data = new ArrayList<RestauraceParser.Entry>();
					data.addAll(mEntries);
					intent.putExtra("data", data);
					intent.putExtra("searchBarText", searchingText);
					intent.putExtra("isRestaurant", "1");
					intent.putExtra("soutez", "1");
					// Map centre for a searched place; {0,0} is sent when the results came from
					// the device location.
					if (searchedLocation != null){
						double[] coords = {searchedLocation.latitude,searchedLocation.longitude};
						intent.putExtra("coords", coords);
					}else{
						intent.putExtra("coords", new double[]{0,0});
					}
					startActivityForResult(intent,0);
				}
			}
			break;
		}
		return true;
	}



	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Unregisters both listeners so a fix arriving after the view is gone does not start a
	 * download or touch the old list and progress bar.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);
	}

	/**
	 * Returns false when the fragment is detached (no activity), and true for a network that is
	 * connected or still connecting. The activity is cast to TabActivity, so the fragment must be
	 * hosted by one.
	 */
	public boolean isOnline() {
		boolean isOnline = false;
		TabActivity activity = (TabActivity) getActivity();
		if (activity != null){
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				isOnline = true;
			}
		}
		return isOnline;
	}

	public void onBackPressed() {

	}


	/**
	 * The server puts the total count in the first parsed entry, which is removed before display.
	 * Example: 21 parsed entries set celkem from entry 0 and leave 20 restaurants. A fresh load
	 * replaces mEntries and builds a new adapter with the new total; a load-more appends and only
	 * notifies the existing adapter.
	 */
	private void endAction(List<RestauraceParser.Entry> data){
		if (data.size() > 0){
			RestauraceParser.Entry celkemEntry = data.get(0);
			Log.w("TICKETKA DEBUG", "CELKEM ENTRY: " + celkemEntry.celkem);
			celkem = celkemEntry.celkem;
			data.remove(0);
		}

		// A fresh result always starts paging again from page 0.
		if (!loadingMore){
			stranka = 0;
			mEntries.clear();
			mEntries.addAll(data);
			adapter = new RestauraceFragmentAdapter(mEntries, this, celkem);
			list.setAdapter(adapter);
		}else{
			mEntries.addAll(data);
			adapter.notifyDataSetChanged();
		}

		// Both flags are cleared so refresh, map and load-more become available again, then the
		// menu action views are restored.
		loadingMore = false;
		reloading = false;
		if(reloading){
			if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
			mapItem.setActionView(R.layout.emptylayout);
		}else{
			if (refreshItem!=null) refreshItem.setActionView(null);
			if (mapItem!=null) mapItem.setActionView(null);
		}

		load.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}


	/**
	 * Called from the adapter's search bar, so adapter must be set. Empty text only resets the
	 * bar. Otherwise the keyboard is hidden, the loading UI is shown and the text is sent to the
	 * geocoder.
	 */
	public void performSearch() {
		Log.i("TICKETKA DEBUG", "PERFORM SEARCH");
		adapter.searchBar.clearFocus();
		if (adapter.searchBar.getText().toString().equals("")){
			searchingText = "";
			adapter.searchBar.setText(searchingText);
		}else{
			searchingText = adapter.searchBar.getText().toString();
			
			InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(adapter.searchBar.getWindowToken(), 0);

			reloading = true;
			loadingMore = false;
			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);

			if(reloading){
				if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
				mapItem.setActionView(R.layout.emptylayout);
			}else{
				if (refreshItem!=null) refreshItem.setActionView(null);
				if (mapItem!=null) mapItem.setActionView(null);
			}

			// UTF-8 is always supported on the Java platform, so the empty-string fallback is not
			// expected to be used.
			String query = ""; 
			try {
				query = URLEncoder.encode(searchingText,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Restricts matches to the Czech Republic and asks Google's geocoder for Czech names;
			// the result arrives in endActionGoogle.
			new DownloadGeocodingTask().execute("http://maps.google.com/maps/api/geocode/xml?address="+query+",%20Czech%20Republic&sensor=false&language=cs");
		}
	}




	// Downloads XML from the given URL and parses it into restaurant entries.
	private List<RestauraceParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		// The stream is closed in the finally block even when parsing throws, and the exception
		// then reaches DownloadXmlTask.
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


	// Given a string representation of a URL, sets up a connection and gets
	// an input stream.
	private InputStream downloadUrl(String urlString) throws IOException {
		// The caller owns and must close the returned stream. Reads time out after 10 s and
		// connects after 15 s, surfacing as IOException, which the tasks turn into a null result.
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

	/**
	 * A tap while the search bar has focus only dismisses it and restores the last searched text.
	 * Otherwise positions 0 and 1 are fixed rows, entries sit at 2..size+1, and size+2 is the
	 * load-more row. Example: with 20 entries, position 22 loads the next page and position 5
	 * opens entry index 3.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (adapter.searchBar.hasFocus()){
			adapter.searchBar.clearFocus();
			adapter.searchBar.setText(searchingText);
		}else{
			// Load-more is only offered once some results exist, and a tap during any running load
			// is ignored.
			if (position == mEntries.size()+2 && mEntries.size() > 0){
					if (reloading) return;
					if (isOnline()){
						// The page is advanced before the request; DownloadXmlTask rolls it back
						// if the download fails.
						stranka = stranka + 1;
						loadingMore = true;
						reloading = true;
						adapter.loadingMore.setVisibility(View.VISIBLE);
						if(reloading){
							if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
							mapItem.setActionView(R.layout.emptylayout);
						}else{
							if (refreshItem!=null) refreshItem.setActionView(null);
							if (mapItem!=null) mapItem.setActionView(null);
						}
						// Pages follow the device location unless a search text exists and a
						// geocoded place was chosen for it.
						if (searchingText.equals("") || searchedLocation == null){
							Log.i("TICKETKA DEBUG", "http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+ location.getLongitude()+"&stranka="+stranka+"");
							new DownloadXmlTask().execute("http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+location.getLatitude()+"&lng="+ location.getLongitude()+"&stranka="+stranka+"");
						}else{
							Log.i("TICKETKA DEBUG", "http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+ searchedLocation.longitude+"&stranka="+stranka+"");
							new DownloadXmlTask().execute("http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+ searchedLocation.longitude+"&stranka="+stranka+"");
						}
					}else{
						new AlertDialog.Builder(context)
						.setTitle("Internetové připojení")
						.setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dlg, int sumthin) {}})
							.show();
					}
			}else{
				if (position != 0 && position != 1){
					Intent intent = new Intent(getActivity(), ProvozovnyDetailActivity.class);
					ArrayList<RestauraceParser.Entry> data = new ArrayList<RestauraceParser.Entry>();
					data.addAll(mEntries);
					intent.putExtra("data", data);
					// The detail screen receives the whole list plus the index as a String, offset
					// by the two leading rows.
					intent.putExtra("index", "" + (position-2));
					intent.putExtra("isRestaurant", "1");
					intent.putExtra("soutez", "1");
					startActivityForResult(intent,0);
				}
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * A null list means the geocoding download failed, and an empty list means no match; both show
	 * an empty list and forget the searched place. Several matches go through a choice dialog, and
	 * one match is used directly.
	 */
	void endActionGoogle(final List<GeocodeParser.GeocodeAddress> data){
		if (data == null || data.size() == 0){
			new AlertDialog.Builder(context)
			.setTitle("Restaurace")
			.setMessage(data == null ? "Pro načtení restaurací je nutné se připojit k internetu." : "Vašemu hledání neodpovídají žádné restaurace. Zkuste to prosím znovu.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dlg, int sumthin) {}})
				.show();
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
			reloading = false;

			if(reloading){
				if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
				mapItem.setActionView(R.layout.emptylayout);
			}else{
				if (refreshItem!=null) refreshItem.setActionView(null);
				if (mapItem!=null) mapItem.setActionView(null);
			}

			stranka = 0;
			mEntries.clear();
			adapter = new RestauraceFragmentAdapter(mEntries, this, celkem);
			list.setAdapter(adapter);

			searchedLocation = null;
		}else{
			// Each label puts the first two present fields, in the order locality, sublocality,
			// adminArea1, adminArea2, postalCode, in bold, and the next up to two on a second
			// line. Coordinates are shown when all five are missing. Example: only locality A,
			// adminArea2 B and postalCode C present gives bold "A, B" over "C".
			if (data.size() > 1){
					this.data = data;
					List<CharSequence> listarray =new ArrayList<CharSequence>();
					for (int i = 0 ; i < data.size();i++){
						GeocodeParser.GeocodeAddress adr =data.get(i);

						if (adr.locality != null){
							if (adr.sublocality != null){
								if (adr.adminArea1 != null){
									if (adr.adminArea2 != null){
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />" + adr.adminArea1 + ", " + adr.adminArea2));
									}else{
										if (adr.postalCode != null){
											listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />" + adr.adminArea1 + ", " + adr.postalCode));
										}else{
											listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />" + adr.adminArea1));
										}
									}
								}else if (adr.adminArea2 != null){
									if (adr.postalCode != null){
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />" + adr.adminArea2+ ", "+ adr.postalCode));
									}else{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />" + adr.adminArea2));
									}
								}else{
									if (adr.postalCode != null){
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b><br />" + adr.postalCode));
									}else{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.sublocality+"</b>"));
									}
								}
							}else if (adr.adminArea1 != null){
								if (adr.adminArea2 != null){
									if (adr.postalCode != null){
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b><br />" + adr.adminArea2+ ", "+ adr.postalCode));
									}else{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b><br />" + adr.adminArea2));
									}
								}else{
									if (adr.postalCode != null){
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b><br />" + adr.postalCode));
									}else{
										listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea1+"</b>"));
									}
								}
							}else if (adr.adminArea2 != null){
								if (adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea2+"</b><br />" + adr.postalCode));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.adminArea2+"</b>"));
								}
							}else{
								if (adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.locality+", "+adr.postalCode+"</b>"));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.locality+"</b>"));
								}
							}
						}else if (adr.sublocality != null){
							if (adr.adminArea1 != null){
								if (adr.adminArea2 != null){
									if (adr.postalCode != null){
										listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b><br />" + adr.adminArea2 + ", " + adr.postalCode));
									}else{
										listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b><br />" + adr.adminArea2));
									}
								}else{
									if (adr.postalCode != null){
										listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b><br />" + adr.postalCode));
									}else{
										listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea1+"</b>"));
									}
								}
							}else if (adr.adminArea2 != null){
								if (adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea2+"</b><br />" + adr.postalCode));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.adminArea2+"</b>"));
								}
							}else{
								if (adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+", "+adr.postalCode+"</b>"));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.sublocality+"</b>"));
								}
							}
						}else if (adr.adminArea1 != null){
							if (adr.adminArea2 != null){
								if (adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.adminArea2+"</b><br />" + adr.postalCode));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.adminArea2+"</b>"));
								}
							}else{
								if (adr.postalCode != null){
									listarray.add(Html.fromHtml("<b>"+adr.adminArea1+", "+adr.postalCode+"</b>"));
								}else{
									listarray.add(Html.fromHtml("<b>"+adr.adminArea1+"</b>"));
								}
							}
						}else if (adr.adminArea2 != null){
							if (adr.postalCode != null){
								listarray.add(Html.fromHtml("<b>"+adr.adminArea2+", "+adr.postalCode+"</b>"));
							}else{
								listarray.add(Html.fromHtml("<b>"+adr.adminArea2+"</b>"));
							}
						}else if (adr.postalCode != null){
							listarray.add(Html.fromHtml("<b>"+adr.postalCode+"</b>"));
						}else {
							listarray.add(Html.fromHtml("<b>"+adr.latitude+", "+adr.longitude+"</b>"));
						}
					}

					// Items keep the order of data, so the clicked index maps straight to
					// data.get(item).
					final CharSequence[] cs= listarray.toArray(new CharSequence[listarray.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Upřesněte polohu hledaného místa:");
					builder.setItems(cs, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if(isOnline()){
								Log.i("TICKETKA", "VYBRANY INDEX: " + item);
								searchedLocation = data.get(item);
								stranka = 0;
								Log.i("TICKETKA DEBUG", "http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+ searchedLocation.longitude+"&stranka=0");
								new DownloadXmlTask().execute("http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+ searchedLocation.longitude+"&stranka=0");
							}else{
								new AlertDialog.Builder(context)
								.setTitle("Internetové připojení")
								.setMessage("Pro načtení restaurací je nutné se připojit k internetu.")
								.setNeutralButton("OK", new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dlg, int sumthin) {}})
									.show();
									load.setVisibility(View.INVISIBLE);
									list.setVisibility(View.VISIBLE);
									reloading = false;

									if(reloading){
										if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
										mapItem.setActionView(R.layout.emptylayout);
									}else{
										if (refreshItem!=null) refreshItem.setActionView(null);
										if (mapItem!=null) mapItem.setActionView(null);
									}
							}
						}
					});
					final AlertDialog alert = builder.create();
					// Outside touches do not close the dialog. The key listener returns true for
					// every key, so it consumes all keys, and only back dismisses the dialog and
					// restores the list.
					alert.setCanceledOnTouchOutside(false);
					alert.show();
					alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								load.setVisibility(View.INVISIBLE);
								list.setVisibility(View.VISIBLE);
								reloading = false;

								if(reloading){
									if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
									mapItem.setActionView(R.layout.emptylayout);
								}else{
									if (refreshItem!=null) refreshItem.setActionView(null);
									if (mapItem!=null) mapItem.setActionView(null);
								}
								alert.dismiss();
							}
							return true;
						}
					});
			}else{
				// A single match is used without asking the user.
				searchedLocation = data.get(0);
				if(isOnline()){
					stranka = 0;
					Log.i("TICKETKA DEBUG", "http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+ searchedLocation.longitude+"&stranka=0");
					new DownloadXmlTask().execute("http://restaurant-finder.example/widget/mobile/provozovny_ticketka.php?lat="+searchedLocation.latitude+"&lng="+ searchedLocation.longitude+"&stranka=0");
				}else{
					new AlertDialog.Builder(context)
					.setTitle("Internetové připojení")
					.setMessage("Pro načtení restaurací je nutné se připojit k internetu.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dlg, int sumthin) {}})
						.show();
						load.setVisibility(View.INVISIBLE);
						list.setVisibility(View.VISIBLE);
						reloading = false;

						if(reloading){
							if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
							mapItem.setActionView(R.layout.emptylayout);
						}else{
							if (refreshItem!=null) refreshItem.setActionView(null);
							if (mapItem!=null) mapItem.setActionView(null);
						}
				}
			}
		}	
	}


	/**
	 * Same download-and-close pattern as loadXmlFromNetwork, parsing geocoding addresses instead
	 * of restaurants.
	 */
	private List<GeocodeParser.GeocodeAddress> loadXmlFromGoogle(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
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
	 * The \A delimiter matches only at the start of input, so the one token is the entire stream;
	 * an empty stream yields "".
	 */
	public static String convertStreamToString(java.io.InputStream is) {
		java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}


	// Implementation of AsyncTask, to fetch the data in the background away from
	// the UI thread.
	private class DownloadXmlTask extends AsyncTask<String, Void, List<RestauraceParser.Entry>> {
		/**
		 * Runs on a background thread. I/O and parse errors are swallowed and reported as a null
		 * list, which onPostExecute treats as a connection failure.
		 */
		@Override
		protected List<RestauraceParser.Entry> doInBackground(String... urls) {
			List<RestauraceParser.Entry> list = null;
			try {
				Log.i("TICKETKA DEBUG", "" + urls[0]);
				list = loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
			return list;
		}

		/**
		 * Runs on the UI thread, where touching the list, progress bar and menu items is allowed.
		 */
		@Override
		protected void onPostExecute(List<RestauraceParser.Entry> result) {
			Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
			if (result == null){
				new AlertDialog.Builder(context)
				.setTitle("Internetové připojení")
				.setMessage("Pro načtení okolních restaurací je nutné se připojit k internetu.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dlg, int sumthin) {}})
					.show();
					load.setVisibility(View.INVISIBLE);
					list.setVisibility(View.VISIBLE);
					reloading = false;
					// A failed load-more returns to the last page that loaded, e.g. from 3 back to
					// 2; a failed fresh load resets to 0.
					stranka = loadingMore ? stranka - 1 : 0;
					loadingMore = false;

					if(reloading){
						if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
						mapItem.setActionView(R.layout.emptylayout);
					}else{
						if (refreshItem!=null) refreshItem.setActionView(null);
						if (mapItem!=null) mapItem.setActionView(null);
					}
			}else{
				Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());
				endAction(result);
			}
		}
	}


	/**
	 * A failed download yields null, which endActionGoogle reports as a connection problem rather
	 * than as no matches.
	 */
	private class DownloadGeocodingTask extends AsyncTask<String, Void, List<GeocodeParser.GeocodeAddress>> {
		@Override
		protected List<GeocodeParser.GeocodeAddress> doInBackground(String... urls) {
			List<GeocodeParser.GeocodeAddress> list = null;
			try {
				Log.i("TICKETKA DEBUG", "" + urls[0]);
				list = loadXmlFromGoogle(urls[0]);
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<GeocodeParser.GeocodeAddress> result) {
			Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
			endActionGoogle(result);
		}
	}

}
