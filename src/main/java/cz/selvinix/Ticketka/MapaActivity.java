/*
 * Displays a list of venue entries received through intent extras as markers on a map, together
 * with a single "Hledaná adresa" centre marker and the device-location overlay. Venues can be
 * replaced by typing an address into the search field. On Enter, performSearch geocodes the text
 * in the background and endActionGoogle either uses the single match, offers a chooser for
 * several, or clears the map for none. A chosen point starts DownloadXmlTask, whose result goes
 * through endAction. endAction replaces mEntries, clears every overlay list and then calls
 * addAnnotations, which rebuilds the map. addAnnotations appends to the shared lists without
 * clearing them, so that order of calls must be kept.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayGestureDetector;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.ZoomEvent;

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
 * Extends the action-bar map activity, so it must implement isRouteDisplayed and host exactly the
 * MapView found in activity_map.
 */
public class MapaActivity extends SherlockMapActivity{
    /**
     * Used by addAnnotations and endActionGoogle to build the gesture overlay that turns map taps
     * into keyboard dismissal and double-tap zoom.
     */
    OverlayManager overlayManager;

    ProgressBar progressBar;
    MapView mapView;
	/**
	 * Entries currently shown. addAnnotations adds one marker per entry in list order.
	 * selfDestruct hands the whole list to the detail screen, so a marker's position in
	 * itemizedOverlay is meant to match its index here.
	 */
	List<RestauraceParser.Entry> mEntries = new ArrayList<RestauraceParser.Entry>();
	/**
	 * One marker per entry. Its m_overlays list is also what addAnnotations scans to compute the
	 * bounding box, so it must be cleared before entries are re-added.
	 */
	MyItemizedOverlay itemizedOverlay;
	/**
	 * Holds the single "Hledaná adresa" marker that addAnnotations places at the searched point,
	 * the device location, or the middle of the markers.
	 */
	MyItemizedOverlayCenter itemizedOverlayCenter;
	Drawable drawable;
    Drawable drawableCenter;
	/**
	 * This is the MapView's own live overlay list, so adding to or clearing it directly changes
	 * what the map draws.
	 */
	List<Overlay> mapOverlays;
	MyLocationOverlay myLocationOverlay;

	Activity context;

	Boolean kont;

	RelativeLayout searchBarBackground;
	EditText searchBar;
    /**
     * Last committed query. backgroundTap restores the field to it, which discards unsent edits.
     * addAnnotations treats an empty value as "no search" when choosing the centre point.
     */
    String searchingText;
    /**
     * Parsed from string extras. 0 selects the provozovna marker icon and wording; any other value
     * selects the restaurant variants.
     */
    int isRestaurant;
    int soutez;
    /**
     * 1 appends " (FOOD)" to every marker title; it defaults to 0 when the extra is absent.
     */
    int food;
    private LocationManager locationManager;
    /**
     * Last known fix read in onCreate. It stays null when both providers are off or none has a
     * fix, and addAnnotations then falls back to the centre of the markers.
     */
    Location location;
    boolean gps_enabled=false;
    boolean network_enabled=false;

    //Pro hledaci funkci
    List<GeocodeParser.GeocodeAddress> data;
    /**
     * Point the venues were searched around. Only its latitude and longitude are read here, and
     * null means no searched point.
     */
    GeocodeParser.GeocodeAddress searchedLocation=null;

    int width;

    /**
     * Reads the extras, prepares overlays and location providers, and then either renders straight
     * away (no provider enabled) or waits for the first fix. The map is rendered only by
     * addAnnotations, called from here or from a listener. Until then the search field and its
     * background stay GONE.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("     Mapa");
        ab.show();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        context = this;

    	mapView = (MapView) findViewById(R.id.mapview);
    	mapView.setBuiltInZoomControls(true);
        overlayManager = new OverlayManager(getApplication(), mapView);

        progressBar = (ProgressBar)findViewById(R.id.progressBar1);

        searchBar = (EditText) findViewById(R.id.searchfield);
        searchBar.setVisibility(View.GONE);
        searchBarBackground = (RelativeLayout) findViewById(R.id.searchfieldbackground);
        searchBarBackground.setVisibility(View.GONE);

        // On finger lift, shows the cursor at the end of the text. Returning false lets the
        // EditText still process the touch normally.
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    searchBar.setCursorVisible(true);
                    searchBar.setSelection(searchBar.getText().toString().length());
                }
                return false;
            }
        });

        // Any key other than Enter re-shows the cursor at the end. Enter on key-down hides the
        // keyboard and runs the search, and returns true so the field does not also handle it. The
        // Enter key-up falls through and returns false.
        searchBar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode!=KeyEvent.KEYCODE_ENTER){
                    searchBar.setCursorVisible(true);
                    searchBar.setSelection(searchBar.getText().toString().length());
                }
                Log.e("TICKETKA DEBUG","KEYCODE "+keyCode);
                // if the event is a key down event on the enter button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // perform action on key press
                    Log.e("TICKETKA DEBUG","SCHOVANI "+keyCode);
                    searchBar.setCursorVisible(false);
                    searchBar.clearFocus();
                    searchBarBackground.clearFocus();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                    performSearch();
                    return true;
                }
                return false;
            }
        });

		getIntent().getExtras();

		// The "data" extra is required: addAll on a null list throws NullPointerException.
		ArrayList<RestauraceParser.Entry> entries = (ArrayList<RestauraceParser.Entry>)getIntent().getSerializableExtra("data");
		mEntries.addAll(entries);

		searchingText = getIntent().getStringExtra("searchBarText");
		// "isRestaurant" and "soutez" arrive as strings and must be present and numeric, or
		// parseInt throws NumberFormatException.
		isRestaurant = Integer.parseInt(getIntent().getStringExtra("isRestaurant"));
        soutez = Integer.parseInt(getIntent().getStringExtra("soutez"));
        if(getIntent().hasExtra("food")){
            food = Integer.parseInt(getIntent().getStringExtra("food"));
        }else{
            food = 0;
        }

		searchBar.setText(searchingText);

        searchedLocation = null;
        // The "coords" extra is required and needs two elements. A point is taken only when both
        // are non-zero, so {0.0, 14.42} counts as no searched location, while {50.08, 14.42}
        // becomes searchedLocation.
        double[] coords = getIntent().getDoubleArrayExtra("coords");
        if(coords[0]!=0.0 && coords[1]!=0.0){
            searchedLocation = new GeocodeParser.GeocodeAddress(null,null,null,null,null,0.0,0.0);
            searchedLocation.latitude = coords[0];
            searchedLocation.longitude = coords[1];
        }

    	// The marker icon depends on isRestaurant; the centre marker always uses
    	// R.drawable.marker.
    	if(isRestaurant==0){
            drawable = getResources().getDrawable(R.drawable.ic_mapmarkerprovozovna);
        }else{
            drawable = getResources().getDrawable(R.drawable.ic_mapmarkerrestaurace);
        }

        drawableCenter = getResources().getDrawable(R.drawable.marker);
	    itemizedOverlay = new MyItemizedOverlay(drawable,mapView);
	    itemizedOverlay.activity = this;
        itemizedOverlayCenter = new MyItemizedOverlayCenter(drawableCenter,mapView);
	    
	    mapOverlays = mapView.getOverlays();

        // Created here, enabled on each resume, and added to the map at the end of addAnnotations.
        myLocationOverlay = new FixedMyLocationOverlay(this,mapView);
        Log.d("MAPA","ON CREATE");

        // A provider whose check throws keeps its flag false and is treated as disabled.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        // With no provider available, the user is told once, the map is drawn without a device
        // location, and the method returns before any listener is registered.
        if(!gps_enabled && !network_enabled) {
            new AlertDialog.Builder(this)
                    .setTitle("Polohové služby")
                    .setMessage("Pro zobrazení vaší polohy je nutné povolit aplikaci Ticketka polohové služby v nastavení.")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {}
                    }).show();

            location = null;
            addAnnotations();
            mapView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchBarBackground.setVisibility(View.VISIBLE);
            return;
        }else{
            // When both providers are enabled, the network provider's last fix overwrites the GPS
            // one. Either call may return null.
            if(gps_enabled){
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if(network_enabled){
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        // Updates are requested every 10 s with no minimum distance. The first fix from either
        // listener renders the map and unregisters both, so rendering happens once.
        if(gps_enabled){
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
        }
        if(network_enabled){
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);
        }
    }

    /**
     * Invoked by a single tap on the map's gesture overlay. It drops focus and the keyboard, and
     * resets the field to the last committed query.
     */
    public void backgroundTap(){
        searchBar.setCursorVisible(false);
        searchBar.clearFocus();
        searchBarBackground.clearFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);

        searchBar.setText(searchingText);
    }

    /**
     * One-shot handler: it unregisters both listeners and renders the map. The parameter shadows
     * the field and is only logged, so addAnnotations still uses the last-known location read in
     * onCreate.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerGps);

            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerNetwork);

            Log.d("LOCATION UPDATE2",""+location.getLongitude()+location.getLatitude());
            addAnnotations();
            mapView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchBarBackground.setVisibility(View.VISIBLE);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Same behaviour as locationListenerGps, triggered by the network provider.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerGps);

            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerNetwork);

            Log.d("LOCATION UPDATE1",""+location.getLongitude()+location.getLatitude());
            addAnnotations();
            mapView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchBarBackground.setVisibility(View.VISIBLE);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    
    /**
     * Builds the whole map content: entry markers, the tap-handling overlay, zoom and centring on
     * the markers, the centre marker, and finally the location overlay. Everything is appended
     * without clearing, so callers other than the first render must clear mapOverlays and both
     * marker lists first, as endAction does.
     */
    public void addAnnotations(){
    	GeoPoint point;
    	OverlayItem overlayitem;
    	
    	for(int x = 0; x < mEntries.size();x++){
    		// Degrees become integer microdegrees by truncation, e.g. lat 50.0875 gives 50087500.
    		point = new GeoPoint((int)(mEntries.get(x).lat*1e6),(int)(mEntries.get(x).lng*1e6));
    		// Title is the entry's nazev and snippet is "ulice, mesto". The food variant replaces
    		// the item just built.
    		overlayitem = new OverlayItem(point, mEntries.get(x).nazev, mEntries.get(x).ulice+", "+mEntries.get(x).mesto);
            if(food==1){
                overlayitem = new OverlayItem(point, mEntries.get(x).nazev+" (FOOD)", mEntries.get(x).ulice+", "+mEntries.get(x).mesto);
            }

    		itemizedOverlay.addOverlay(overlayitem);
    	}
    	
    	// The marker overlay is attached only when there is at least one entry.
    	if(mEntries.size()!=0){
    		mapOverlays.add(itemizedOverlay);
    	}

        final MapController mc = mapView.getController();

        // A listener overlay with one blank-drawable item at (0,0). It carries the gesture
        // callbacks below rather than any visible content.
        ManagedOverlay managedOverlay = overlayManager.createOverlay("listenerOverlay", getResources().getDrawable(R.drawable.blank));
        managedOverlay.createItem(new GeoPoint(0,0), "Blank Item");

        // Double tap animates to the tapped point, zooms in one level and consumes the event.
        // Single tap dismisses the keyboard via backgroundTap but returns false so the tap is not
        // consumed. Scroll, long press and pinch zoom are left unhandled.
        ManagedOverlayGestureDetector.OnOverlayGestureListener ovlistener = new ManagedOverlayGestureDetector.OnOverlayGestureListener() {
            @Override
            public boolean onDoubleTap( MotionEvent e, ManagedOverlay overlay, GeoPoint where, ManagedOverlayItem item ) {

                mc.animateTo(where);
                mc.zoomIn();
                return true;
            }
            @Override
            public boolean onScrolled( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay ){ return false; }
            @Override
            public void onLongPress( MotionEvent e, ManagedOverlay overlay ) {}
            @Override
            public void onLongPressFinished( MotionEvent e, ManagedOverlay overlay, GeoPoint where, ManagedOverlayItem item ){}
            @Override
            public boolean onSingleTap( MotionEvent e, ManagedOverlay overlay, GeoPoint where, ManagedOverlayItem item ){
                backgroundTap();
                return false;
            }
            @Override
            public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay){ return false; }
        };

        managedOverlay.setOnOverlayGestureListener(ovlistener);

        mapOverlays.add(managedOverlay);

        // Bounding box of all entry markers. Example: latitudes 50000000 and 50100000 give a span
        // of 100000, zoomToSpan(150000, …) for a 1.5x margin, and centre 50050000. With no
        // markers, the min and max stay at the integer limits: max - min overflows to 1 and (max +
        // min) / 2 is 0, so the map centres on (0,0).
        int minLatitude = Integer.MAX_VALUE;
        int maxLatitude = Integer.MIN_VALUE;
        int minLongitude = Integer.MAX_VALUE;
        int maxLongitude = Integer.MIN_VALUE;
        GeoPoint pt;

        for (OverlayItem item : itemizedOverlay.m_overlays) {

            pt = item.getPoint();

            int lat = pt.getLatitudeE6();
            int lon = pt.getLongitudeE6();
            maxLatitude = Math.max(lat, maxLatitude);
            minLatitude = Math.min(lat, minLatitude);
            maxLongitude = Math.max(lon, maxLongitude);
            minLongitude = Math.min(lon, minLongitude);
        }

        mc.zoomToSpan((int)(Math.abs(maxLatitude - minLatitude)*1.5), (int)(Math.abs(maxLongitude - minLongitude)*1.5));
        mc.animateTo(new GeoPoint((maxLatitude + minLatitude)/2,(maxLongitude + minLongitude)/2));

        // Picks the centre marker's position. For an empty query it uses the device location, else
        // the box centre. For a real query it uses searchedLocation first, then the device
        // location, then the box centre. Exactly one centre marker is added in every branch.
        if(searchingText.equals("")){
            if(location==null){
                point = new GeoPoint((maxLatitude + minLatitude)/2,(maxLongitude + minLongitude)/2);
                overlayitem = new OverlayItem(point, "Hledaná adresa", "");
                itemizedOverlayCenter.addOverlay(overlayitem);
            }else{
                point = new GeoPoint((int)(location.getLatitude()*1e6),(int)(location.getLongitude()*1e6));
                overlayitem = new OverlayItem(point, "Hledaná adresa", "");
                itemizedOverlayCenter.addOverlay(overlayitem);
            }
            mapOverlays.add(itemizedOverlayCenter);
        }else{
            if(searchedLocation!=null){
                point = new GeoPoint((int)(searchedLocation.latitude*1e6),(int)(searchedLocation.longitude*1e6));
                overlayitem = new OverlayItem(point, "Hledaná adresa", "");
                itemizedOverlayCenter.addOverlay(overlayitem);
            }else{
                if(location==null){
                    point = new GeoPoint((maxLatitude + minLatitude)/2,(maxLongitude + minLongitude)/2);
                    overlayitem = new OverlayItem(point, "Hledaná adresa", "");
                    itemizedOverlayCenter.addOverlay(overlayitem);
                }else{
                    point = new GeoPoint((int)(location.getLatitude()*1e6),(int)(location.getLongitude()*1e6));
                    overlayitem = new OverlayItem(point, "Hledaná adresa", "");
                    itemizedOverlayCenter.addOverlay(overlayitem);
                }
            }
            mapOverlays.add(itemizedOverlayCenter);
        }

        myLocationOverlay.getMyLocation();

        // Added last so it is drawn above the markers. enableMyLocation starts its location
        // updates, which onBackPressed and endAction turn off.
        mapOverlays.add(myLocationOverlay);
        myLocationOverlay.enableMyLocation();
    }
    
    /**
     * Only logs; returning true keeps the menu displayable.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	Log.d("TICKETKA DEBUG","PREPARE OPTIONS MENU");
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.d("TICKETKA DEBUG","CREATE OPTIONS MENU");
    	boolean ret = super.onCreateOptionsMenu(menu);
        return ret;
    }
    
    /**
     * android.R.id.home is the up arrow enabled in onCreate and simply closes the screen. Every
     * item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        /* Handle item selection */
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * True when the active network is connected or still connecting. The venue download starts
     * only when this holds.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Stops location updates before closing so the overlay does not keep requesting fixes.
     */
    @Override
    public void onBackPressed() {
        myLocationOverlay.disableMyLocation();

        this.finish();
    }

    /**
     * Each of these lifecycle methods logs a tag and switches myLocationOverlay updates on or off;
     * onDestroy also unregisters the first-fix listeners.
     */
    public void onResume() {
    	super.onResume();
    	Log.d("MAPA","ON RESUME");
    	myLocationOverlay.enableMyLocation();
    }
    public void onPause() {
    	super.onPause();
    	Log.d("MAPA","ON PAUSE");
    	myLocationOverlay.disableMyLocation();
    }
    public void onDestroy() {
    	super.onDestroy();
    	Log.d("MAPA","ON DESTROY");
    	myLocationOverlay.disableMyLocation();
    	locationManager.removeUpdates(locationListenerGps);
    	locationManager.removeUpdates(locationListenerNetwork);
    }
    public void onRestart() {
    	super.onRestart();
    	Log.d("MAPA","ON RESTART");
    	myLocationOverlay.enableMyLocation();
    }
    public void onStop() {
    	super.onStop();
    	Log.d("MAPA","ON STOP");
    	myLocationOverlay.disableMyLocation();
    }
    
    /**
     * Closes any open balloon on BalloonItemizedOverlay layers. Nothing is written into the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    	Log.d("MAPA","ON SAVE");
        for (Overlay overlay: mapOverlays){
            if (overlay instanceof BalloonItemizedOverlay<?>) {
                ((BalloonItemizedOverlay<?>) overlay).hideBalloon();
            }
        }
    }

    /**
     * Resets kont and resumes the location overlay.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
    	Log.d("MAPA","ON RESTORE");
        kont = false;
        myLocationOverlay.enableMyLocation();
    }
    
    /**
     * Takes a View, so it can be bound as a click handler. It reads the selected index from the
     * BalloonItemizedOverlay layers, where the last one in the list wins and -1 means none was
     * found. It then opens the detail screen with the full entry list and the flags, all passed as
     * strings.
     */
    public void selfDestruct(View v){
    	int selectedIndex = -1;
    	List<Overlay> mapOverlays = mapView.getOverlays();
    	for(Overlay i : mapOverlays){
            if (i instanceof BalloonItemizedOverlay<?>) {
        		selectedIndex = ((BalloonItemizedOverlay<?>) i).indexNavrat();
        	}
    	}
        Intent i = new Intent(this, ProvozovnyDetailActivity.class);
        ArrayList<RestauraceParser.Entry> data = new ArrayList<RestauraceParser.Entry>();
        data.addAll(mEntries);
        i.putExtra("data",data);
        i.putExtra("index", ""+selectedIndex);
        i.putExtra("isRestaurant", ""+isRestaurant);
        i.putExtra("soutez", ""+soutez);
        i.putExtra("food", ""+food);
        startActivityForResult(i, 0);
    }

    /**
     * Result code 1 from the detail screen is passed on to this screen's caller and closes this
     * one too, so the whole chain unwinds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1){
            setResult(1);
            finish();
        }
    }

    /**
     * Required by the map base class; no route is drawn here.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * Downloads and parses the venue list off the UI thread. IO and parse errors are swallowed and
     * yield null. onPostExecute runs on the UI thread, where null shows a connection message and
     * restores the UI, and a list is passed to endAction.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<RestauraceParser.Entry>> {
        @Override
        protected List<RestauraceParser.Entry> doInBackground(String... urls) {
        	List<RestauraceParser.Entry> result = null;
    		try {
    			Log.i("TICKETKA DEBUG",""+urls[0]);
				result = loadXmlFromNetwork(urls[0]);	
    		} catch (IOException e){
    		} catch (XmlPullParserException e) {
    		}
    		return result;
        }

        @Override
        protected void onPostExecute(List<RestauraceParser.Entry> result) {
        	Log.i("TICKETKA DEBUG","ON POST EXECUTE");
            if(result==null) {
                String message;
                if (isRestaurant == 0) {
                    message = "Pro načtení okolních provozoven je nutné se připojit k internetu.";
                } else {
                    message = "Pro načtení okolních restaurací je nutné se připojit k internetu.";
                }
                new AlertDialog.Builder(context)
                        .setTitle("Internetové připojení")
                        .setMessage(message)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                            }
                        }).show();

                progressBar.setVisibility(View.INVISIBLE);
                mapView.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                searchBarBackground.setVisibility(View.VISIBLE);
                return;
            }
            Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());
            endAction(result);
        }
    }
    
    /**
     * Geocodes the search text off the UI thread. Failures become null, which endActionGoogle
     * treats the same as "no match".
     */
    private class DownloadGeocodingTask extends AsyncTask<String, Void, List<GeocodeParser.GeocodeAddress>> {
        @Override
        protected List<GeocodeParser.GeocodeAddress> doInBackground(String... urls) {
            List<GeocodeParser.GeocodeAddress> result = null;
            try {
                Log.i("TICKETKA DEBUG",""+urls[0]);
                result = loadXmlFromGoogle(urls[0]);
            } catch (IOException e){
            } catch (XmlPullParserException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<GeocodeParser.GeocodeAddress> result) {
            Log.i("TICKETKA DEBUG","ON POST EXECUTE");
            endActionGoogle(result);
        }
    }

    /**
     * Swaps the map contents for a freshly downloaded list. It trims the first record, replaces
     * mEntries, empties every overlay and marker list, and then lets addAnnotations rebuild
     * everything from scratch.
     */
    private void endAction(List<RestauraceParser.Entry> result){
        // the first entry carries only the total count
        if(result.size()>0){
            RestauraceParser.Entry celkemEntry = result.get(0);
            Log.w("TICKETKA DEBUG", "CELKEM ENTRY: " + celkemEntry.celkem);
            // Mutates the caller's list, so the count record is gone from result before it is
            // copied into mEntries.
            result.remove(0);
        }

        mEntries.clear();
        mEntries.addAll(result);

        mapView.getOverlays().clear();
        mapOverlays.clear();
        // Both marker lists must be emptied, since addAnnotations appends to them and computes the
        // bounding box from itemizedOverlay.m_overlays.
        itemizedOverlay.m_overlays.clear();
        itemizedOverlayCenter.m_overlays.clear();

        // addAnnotations adds the location overlay again and re-enables it, so this pause spans
        // only the rebuild.
        myLocationOverlay.disableMyLocation();

        addAnnotations();

        progressBar.setVisibility(View.INVISIBLE);
        mapView.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.VISIBLE);
        searchBarBackground.setVisibility(View.VISIBLE);
    }

    /**
     * An empty field only resets the committed query, with no network call and no map change; the
     * next addAnnotations will then treat the state as "no search". Otherwise it closes balloons,
     * swaps the map for the progress bar, URL-encodes the text and starts geocoding. For example,
     * "Nové Město" is encoded as "Nov%C3%A9+M%C4%9Bsto".
     */
    public void performSearch(){
        Log.i("TICKETKA DEBUG","PERFORM SEARCH");
        if(searchBar.getText().toString().equals("")){
            searchingText = "";
            searchBar.setText(searchingText);
        }else{
            searchingText = searchBar.getText().toString();

            for(Overlay i : mapOverlays){
                if (i instanceof BalloonItemizedOverlayCenter) {
                    ((BalloonItemizedOverlayCenter) i).hideBalloon();
                }
                if (i instanceof BalloonItemizedOverlay) {
                    ((BalloonItemizedOverlay) i).hideBalloon();
                }
            }

            progressBar.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.INVISIBLE);
            searchBar.setVisibility(View.GONE);
            searchBarBackground.setVisibility(View.GONE);

            String query = "";
            try {
                // If UTF-8 were rejected, query stays empty and only the country suffix is sent.
                query = URLEncoder.encode(searchingText, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The request appends ", Czech Republic" to narrow the search and asks for
            // Czech-language results.
            new DownloadGeocodingTask().execute("http://maps.google.com/maps/api/geocode/xml?address="+ query + ",%20Czech%20Republic&sensor=false&language=cs");
        }
    }

    /**
     * Download and parse happen in one try so the stream is closed in finally even when parsing
     * throws. The exceptions propagate to DownloadXmlTask.
     */
    private List<RestauraceParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        RestauraceParser xmlParser = new RestauraceParser();
        List<RestauraceParser.Entry> entries = null;
        try {
            stream = downloadUrl(urlString);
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
     * Same pattern as loadXmlFromNetwork, but parses geocoding addresses with GeocodeParser.
     */
    private List<GeocodeParser.GeocodeAddress> loadXmlFromGoogle(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        GeocodeParser parser = new GeocodeParser();
        List<GeocodeParser.GeocodeAddress> entries = null;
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
     * The "\A" delimiter matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream yields "".
     */
    public static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Opens a GET with a 15 s connect timeout, a 10 s read timeout and a Czech Accept-Language
     * header. Error statuses surface as an IOException from getInputStream. The caller owns and
     * closes the returned stream.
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
     * Handles the geocoding outcome in three cases. With no result, the user is told and the map
     * is emptied. With several results, a chooser dialog is shown. With exactly one, venues are
     * fetched around it directly, provided a network is available.
     */
    void endActionGoogle(List<GeocodeParser.GeocodeAddress> result){
        if(result==null || result.size()==0){
            if(isRestaurant==0){
                new AlertDialog.Builder(context)
                        .setTitle("Provozovny")
                        .setMessage("Vašemu hledání neodpovídají žádné provozovny. Zkuste to prosím znovu.")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                            }
                        }).show();
            }else{
                new AlertDialog.Builder(context)
                        .setTitle("Restaurace")
                        .setMessage("Vašemu hledání neodpovídají žádné restaurace. Zkuste to prosím znovu.")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                            }
                        }).show();
            }


            progressBar.setVisibility(View.INVISIBLE);
            mapView.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchBarBackground.setVisibility(View.VISIBLE);

            // Clearing removes markers, the centre marker and the location overlay from the map.
            // Only a new gesture overlay is added back, so taps still dismiss the keyboard.
            mEntries.clear();
            mapView.getOverlays().clear();
            mapOverlays.clear();

            searchedLocation = null;

            final MapController mc = mapView.getController();

            ManagedOverlay managedOverlay = overlayManager.createOverlay("listenerOverlay", getResources().getDrawable(R.drawable.blank));
            managedOverlay.createItem(new GeoPoint(0,0), "Blank Item");

            ManagedOverlayGestureDetector.OnOverlayGestureListener ovlistener = new ManagedOverlayGestureDetector.OnOverlayGestureListener() {
                @Override
                public boolean onDoubleTap( MotionEvent e, ManagedOverlay overlay, GeoPoint where, ManagedOverlayItem item ) {

                    mc.animateTo(where);
                    mc.zoomIn();
                    return true;
                }
                @Override
                public boolean onScrolled( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay ){ return false; }
                @Override
                public void onLongPress( MotionEvent e, ManagedOverlay overlay ) {
                }
                @Override
                public void onLongPressFinished( MotionEvent e, ManagedOverlay overlay, GeoPoint where, ManagedOverlayItem item ){}
                @Override
                public boolean onSingleTap( MotionEvent e, ManagedOverlay overlay, GeoPoint where, ManagedOverlayItem item ){
                    backgroundTap();
                    return false;
                }
                @Override
                public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay){ return false; }
            };

            managedOverlay.setOnOverlayGestureListener(ovlistener);

            mapOverlays.add(managedOverlay);

        }else if(result.size()>1){
            // Stored in a field so the chooser's click handler can look up the picked candidate by
            // index.
            data = result;
            List<CharSequence> listarray = new ArrayList<CharSequence>();

            // Each label lists the non-null fields in the order locality, sublocality, adminArea1,
            // adminArea2, postalCode. The first two are bold and the next up to two go on a second
            // line; any fifth field is dropped. For example, locality Praha, sublocality Žižkov
            // and postalCode 130 00 give "<b>Praha, Žižkov</b><br />130 00". With every field
            // null, the coordinates are shown instead.
            for (int i = 0; i < result.size(); i++) {
                GeocodeParser.GeocodeAddress adr = result.get(i);
                if (adr.locality != null) {
                    if (adr.sublocality != null) {
                        if (adr.adminArea1 != null) {
                            if (adr.adminArea2 != null) {
                                listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea1 + ", " + adr.adminArea2));
                            } else if (adr.postalCode != null) {
                                listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea1 + ", " + adr.postalCode));
                            } else {
                                listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea1));
                            }
                        } else if (adr.adminArea2 != null) {
                            if (adr.postalCode != null) {
                                listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea2 + ", " + adr.postalCode));
                            } else {
                                listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.adminArea2));
                            }
                        } else if (adr.postalCode != null) {
                            listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b><br />" + adr.postalCode));
                        } else {
                            listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.sublocality + "</b>"));
                        }
                    } else if (adr.adminArea1 != null) {
                        if (adr.adminArea2 != null) {
                            if (adr.postalCode != null) {
                                listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea1 + "</b><br />" + adr.adminArea2 + ", " + adr.postalCode));
                            } else {
                                listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea1 + "</b><br />" + adr.adminArea2));
                            }
                        } else if (adr.postalCode != null) {
                            listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea1 + "</b><br />" + adr.postalCode));
                        } else {
                            listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea1 + "</b>"));
                        }
                    } else if (adr.adminArea2 != null) {
                        if (adr.postalCode != null) {
                            listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea2 + "</b><br />" + adr.postalCode));
                        } else {
                            listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.adminArea2 + "</b>"));
                        }
                    } else if (adr.postalCode != null) {
                        listarray.add(Html.fromHtml("<b>" + adr.locality + ", " + adr.postalCode + "</b>"));
                    } else {
                        listarray.add(Html.fromHtml("<b>" + adr.locality + "</b>"));
                    }
                } else if (adr.sublocality != null) {
                    if (adr.adminArea1 != null) {
                        if (adr.adminArea2 != null) {
                            if (adr.postalCode != null) {
                                listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea1 + "</b><br />" + adr.adminArea2 + ", " + adr.postalCode));
                            } else {
                                listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea1 + "</b><br />" + adr.adminArea2));
                            }
                        } else if (adr.postalCode != null) {
                            listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea1 + "</b><br />" + adr.postalCode));
                        } else {
                            listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea1 + "</b>"));
                        }
                    } else if (adr.adminArea2 != null) {
                        if (adr.postalCode != null) {
                            listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea2 + "</b><br />" + adr.postalCode));
                        } else {
                            listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.adminArea2 + "</b>"));
                        }
                    } else if (adr.postalCode != null) {
                        listarray.add(Html.fromHtml("<b>" + adr.sublocality + ", " + adr.postalCode + "</b>"));
                    } else {
                        listarray.add(Html.fromHtml("<b>" + adr.sublocality + "</b>"));
                    }
                } else if (adr.adminArea1 != null) {
                    if (adr.adminArea2 != null) {
                        if (adr.postalCode != null) {
                            listarray.add(Html.fromHtml("<b>" + adr.adminArea1 + ", " + adr.adminArea2 + "</b><br />" + adr.postalCode));
                        } else {
                            listarray.add(Html.fromHtml("<b>" + adr.adminArea1 + ", " + adr.adminArea2 + "</b>"));
                        }
                    } else if (adr.postalCode != null) {
                        listarray.add(Html.fromHtml("<b>" + adr.adminArea1 + ", " + adr.postalCode + "</b>"));
                    } else {
                        listarray.add(Html.fromHtml("<b>" + adr.adminArea1 + "</b>"));
                    }
                } else if (adr.adminArea2 != null) {
                    if (adr.postalCode != null) {
                        listarray.add(Html.fromHtml("<b>" + adr.adminArea2 + ", " + adr.postalCode + "</b>"));
                    } else {
                        listarray.add(Html.fromHtml("<b>" + adr.adminArea2 + "</b>"));
                    }
                } else if (adr.postalCode != null) {
                    listarray.add(Html.fromHtml("<b>" + adr.postalCode + "</b>"));
                } else {
                    listarray.add(Html.fromHtml("<b>" + adr.latitude + ", " + adr.longitude + "</b>"));
                }
            }
            final CharSequence[] cs = listarray.toArray(new CharSequence[listarray.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Upřesněte polohu hledaného místa:");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                // Runs when a candidate is picked. It stores the candidate and starts the venue
                // download for its coordinates, or tells the user they are offline and restores
                // the map and search field. The progress view stays up until one of those paths
                // finishes.
                public void onClick(DialogInterface dialog, int item) {
                    if (isOnline()) {
                        Log.i("TICKETKA", "VYBRANY INDEX: " + item);
                        searchedLocation = data.get(item);
                        Log.i("TICKETKA DEBUG", "http://venues.example/widget/mobile/provozovny_ticketka.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&stranka=0");
                        // Coordinates are concatenated with Java's default double formatting, e.g.
                        // 50.0875.
                        new DownloadXmlTask().execute("http://venues.example/widget/mobile/provozovny_ticketka.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&stranka=0");
                    } else {
                        String message;
                        if (isRestaurant == 0) {
                            message = "Pro načtení okolních provozoven je nutné se připojit k internetu.";
                        } else {
                            message = "Pro načtení okolních restaurací je nutné se připojit k internetu.";
                        }
                        new AlertDialog.Builder(context)
                                .setTitle("Internetové připojení")
                                .setMessage(message)
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int sumthin) {
                                    }
                                }).show();

                        progressBar.setVisibility(View.INVISIBLE);
                        mapView.setVisibility(View.VISIBLE);
                        searchBar.setVisibility(View.VISIBLE);
                        searchBarBackground.setVisibility(View.VISIBLE);
                    }
                }
            });
            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();

            // Consumes every key while the chooser is open. Back restores the map and search field
            // and dismisses it without starting a download.
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        progressBar.setVisibility(View.INVISIBLE);
                        mapView.setVisibility(View.VISIBLE);
                        searchBar.setVisibility(View.VISIBLE);
                        searchBarBackground.setVisibility(View.VISIBLE);

                        alert.dismiss();
                    }
                    return true;
                }
            });
        }else{
            // A single match needs no chooser and is used directly as the searched point.
            searchedLocation = result.get(0);
            if (isOnline()) {
                Log.i("TICKETKA DEBUG", "http://venues.example/widget/mobile/provozovny_ticketka.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&stranka=0");
                new DownloadXmlTask().execute("http://venues.example/widget/mobile/provozovny_ticketka.php?lat=" + searchedLocation.latitude + "&lng=" + searchedLocation.longitude + "&stranka=0");
            } else {
                String message;
                if (isRestaurant == 0) {
                    message = "Pro načtení okolních provozoven je nutné se připojit k internetu.";
                } else {
                    message = "Pro načtení okolních restaurací je nutné se připojit k internetu.";
                }
                new AlertDialog.Builder(context)
                        .setTitle("Internetové připojení")
                        .setMessage(message)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                            }
                        }).show();

                progressBar.setVisibility(View.INVISIBLE);
                mapView.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                searchBarBackground.setVisibility(View.VISIBLE);
            }
        }
    }
}
