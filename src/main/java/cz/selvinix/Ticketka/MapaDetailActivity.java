/*
 * Shows one entry from a list passed in the launching intent as a marker on a map, then lets the
 * user open that entry's address in an external map app. onCreate reads the extras, builds the
 * marker and overlays, and checks the location providers. If both providers are off, it adds the
 * annotations at once. Otherwise it requests updates, and the map stays hidden behind a progress
 * bar until the first fix arrives. addAnnotations places the marker, fits the view to it, and
 * attaches a gesture overlay and a my-location overlay.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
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

import java.util.ArrayList;
import java.util.List;

public class MapaDetailActivity extends SherlockMapActivity {
	ProgressBar progressBar;
	
	/**
	 * Filled once in onCreate from the serialized "data" extra; every later lookup reads the
	 * element at position index.
	 */
	List<RestauraceParser.Entry> mEntries = new ArrayList<RestauraceParser.Entry>();

    MapView mapView;
    
    Drawable drawable, drawableCenter;
    
    Boolean kont;
    
    OverlayManager overlayManager;
	
	Activity context;
	MyItemizedOverlayDetail itemizedOverlay;
    List<Overlay> mapOverlays;
    MyLocationOverlay myLocationOverlay;
    
	/**
	 * index, isRestaurant and food come from string extras parsed to int; width is not assigned
	 * here.
	 */
	int isRestaurant, index, width, food;
	
	/**
	 * Set in onCreate by asking LocationManager whether each provider is enabled; both stay false
	 * if the check throws.
	 */
	boolean gps_enabled=false;
	boolean network_enabled=false;
	/**
	 * Last known fix. When both providers are enabled it ends up holding the network one, because
	 * that read comes second.
	 */
	Location location;
	
	private LocationManager locationManager;
	/**
	 * The first GPS fix removes both listeners, so whichever provider reports first stops the
	 * other. Like the network listener, it adds the annotations and then reveals the map.
	 */
	LocationListener locationListenerGps = new LocationListener() {
	    public void onLocationChanged(Location location) {
	      locationManager.removeUpdates(this);
	      locationManager.removeUpdates(locationListenerGps);
	      locationManager.removeUpdates(this);
	      locationManager.removeUpdates(locationListenerNetwork);
	      Log.d("LOCATION UPDATE2", "" + location.getLongitude() + location.getLatitude() );
	      addAnnotations();
	      mapView.setVisibility(View.VISIBLE);
		  progressBar.setVisibility(View.INVISIBLE);
	    }
	    public void onProviderDisabled(String provider) {}
	    public void onProviderEnabled(String provider) {}
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	/**
	 * The first network fix removes both listeners, adds the annotations and then swaps the
	 * progress bar for the map.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
		    locationManager.removeUpdates(locationListenerGps);
		    locationManager.removeUpdates(this);
		    locationManager.removeUpdates(locationListenerNetwork);
			Log.d("LOCATION UPDATE1", "" + location.getLongitude() + location.getLatitude() );
		    addAnnotations();
			mapView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
	    }
	    public void onProviderDisabled(String provider) {}
	    public void onProviderEnabled(String provider) {}
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_mapdetail);
	    
	    ActionBar actionBar = getSupportActionBar();    
	    actionBar.setDisplayShowTitleEnabled(true);    
	    actionBar.setDisplayShowHomeEnabled(false);      
	    actionBar.setDisplayHomeAsUpEnabled(true);    
	    actionBar.setTitle("     Mapa");
	    actionBar.show();

	    locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	    
	    context = this;
	    
	    mapView = (MapView) findViewById(R.id.mapview);
	    mapView.setBuiltInZoomControls(true);

	    // The overlay manager is bound to this mapView; addAnnotations later creates its gesture
	    // overlay from it.
	    overlayManager = new OverlayManager(getApplication(), mapView);
	    
	    progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	    
		Bundle extras = getIntent().getExtras();
		
	    @SuppressWarnings("unchecked")
		ArrayList<RestauraceParser.Entry> data = (ArrayList<RestauraceParser.Entry>) getIntent().getSerializableExtra("data");
	
	    // Assumes the "data" extra is present; addAll throws NullPointerException if it is null.
	    mEntries.addAll(data);
		
	    // Integer.parseInt throws NumberFormatException if the "index" or "isRestaurant" extra is
	    // missing or not numeric.
	    index = Integer.parseInt(getIntent().getStringExtra("index"));
		isRestaurant = Integer.parseInt(getIntent().getStringExtra("isRestaurant"));
		
		// food is optional and falls back to 0; a value of 1 adds a " (FOOD)" suffix to the marker
		// title.
		if(getIntent().hasExtra("food")) {
			food = Integer.parseInt(getIntent().getStringExtra("food"));
		} else {
			food = 0;
		}
		
		// isRestaurant 0 selects the provozovna marker; any other value, for example 1 or 2,
		// selects the restaurace marker.
		if (isRestaurant == 0) {
	    	drawable = getResources().getDrawable(R.drawable.ic_mapmarkerprovozovna);
	    } else {
	    	drawable = getResources().getDrawable(R.drawable.ic_mapmarkerrestaurace);
	    }
		
		drawableCenter = getResources().getDrawable(R.drawable.marker);
		
		// The itemized overlay keeps a back reference to this activity through its activity field.
		itemizedOverlay = new MyItemizedOverlayDetail(drawable, mapView);    
	    itemizedOverlay.activity = this;

		mapOverlays = mapView.getOverlays();
		
		myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
	    
	    
	    Log.d("MAPA", "ON CREATE");
	    
	    try {
	       gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch(Exception ex) {}
	    
	    try {
	       network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    } catch(Exception ex) {}

	    // With no provider enabled no listener is registered, so the dialog is shown and the map
	    // is revealed right away with location left null.
	    if(!gps_enabled && !network_enabled){
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	        dialog.setTitle("Polohové služby")
	    	.setMessage("Pro zobrazení vaší polohy je nutné povolit aplikaci Ticketka polohové služby v nastavení.")
	    	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dlg, int sumthin) {
	    		}
	    	}).show();
			location = null;
			addAnnotations();
			mapView.setVisibility(View.VISIBLE);
	    	progressBar.setVisibility(View.INVISIBLE);
	    } else {
	    	
		    if(gps_enabled){
			   location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		    if(network_enabled){
			   location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		    
		    // Updates are requested with a 10000 ms minimum interval and 0 m minimum distance; the
		    // listeners remove themselves on the first fix.
		    if(gps_enabled){
			   locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
			}
		    if(network_enabled){
		       locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);
		    }
	    	
	    }
	  }
	
	//VOLA SE KDYZ TAPNEM DO POZADI
	public void backgroundTap() {
 		
 	}
	
	/**
	 * Builds the overlay stack in order: the entry marker, the gesture-listening overlay, then the
	 * my-location overlay. Each call appends new overlays to mapOverlays.
	 */
	public void addAnnotations() {
		// GeoPoint takes microdegrees, so lat 50.0875 becomes (int)(50.0875*1E6) = 50087500; the
		// cast truncates anything finer.
		GeoPoint detailPoint = new GeoPoint((int)(mEntries.get(index).lat*1E6),(int)(mEntries.get(index).lng*1E6));
		
		OverlayItem overlayitem = new OverlayItem(detailPoint, mEntries.get(index).nazev, mEntries.get(index).ulice + ", " + mEntries.get(index).mesto);
		// The marker is rebuilt with a " (FOOD)" title suffix when food is 1, keeping the same
		// point and snippet.
		if(food == 1) {
			overlayitem = new OverlayItem(detailPoint, mEntries.get(index).nazev + " (FOOD)", mEntries.get(index).ulice + ", " + mEntries.get(index).mesto);	
		}
		itemizedOverlay.addOverlay(overlayitem);
		
		if (mEntries.size()!=0) {
	        mapOverlays.add(itemizedOverlay);
	  }
		
		final MapController mc = mapView.getController();
		
		// The blank-drawable overlay and its item at (0,0) exist to receive gestures on the map,
		// not to show a visible marker.
		final ManagedOverlay managedOverlay = overlayManager.createOverlay("listenerOverlay", getResources().getDrawable(R.drawable.blank));
		final ManagedOverlayItem defaultItem = managedOverlay.createItem(new GeoPoint(0, 0), "Blank Item");
        managedOverlay.setOnOverlayGestureListener(new ManagedOverlayGestureDetector.OnOverlayGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay,
					GeoPoint point, ManagedOverlayItem item) {
				// A double tap centres the map on the tapped point and zooms in one level,
				// consuming the event.
				mc.animateTo(point);
				mc.zoomIn();  
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e, ManagedOverlay overlay) {

			}

			@Override
			public void onLongPressFinished(MotionEvent e,
					ManagedOverlay overlay, GeoPoint point,
					ManagedOverlayItem item) {

			}

			@Override
			public boolean onScrolled(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY, ManagedOverlay overlay) {
				return false;
			}

			@Override
			public boolean onSingleTap(MotionEvent e, ManagedOverlay overlay,
					GeoPoint point, ManagedOverlayItem item) {
				// A single tap is passed to backgroundTap and returns false, so the event still
				// reaches other overlays.
				backgroundTap();
				return false;
			}

			@Override
			public boolean onZoom(ZoomEvent e, ManagedOverlay overlay) {
				return false;
			}
        });
        
        mapOverlays.add(managedOverlay);
        
		// Starting values are chosen so that the first item replaces both extremes; with no items
		// the span math below would work on these sentinels.
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		
		for (OverlayItem item : itemizedOverlay.m_overlays) {
		    int lat = item.getPoint().getLatitudeE6();
		    int lon = item.getPoint().getLongitudeE6();
		
		    maxLat = Math.max(lat, maxLat);
		    minLat = Math.min(lat, minLat);
		    maxLon = Math.max(lon, maxLon);
		    minLon = Math.min(lon, minLon);
		}
		
		// The bounding box is padded by 1.5x. With a single marker min equals max, so both spans
		// are 0.
		mc.zoomToSpan((int)(Math.abs(maxLat - minLat) * 1.5), (int)(Math.abs(maxLon - minLon) *1.5));
        // The centre is the midpoint of the box; for one item at 50087500 it is 50087500 itself.
        mc.animateTo(new GeoPoint( (maxLat + minLat)/2, (maxLon + minLon)/2 ));
        
        myLocationOverlay.getMyLocation();
        // The my-location overlay is added last, so it draws above the marker and the gesture
        // overlay.
        mapOverlays.add(myLocationOverlay);
        myLocationOverlay.enableMyLocation();
        
   }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu){
        
        Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
        
        return true;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");

        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		super.onOptionsItemSelected(item);
		
        switch (item.getItemId()) {
            case android.R.id.home: // action bar up button
                finish();
                break;
        }

        return true;
	}
	
	/**
	 * Returns true when the active network is connected or connecting, and false when there is no
	 * active network.
	 */
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }
	
	@Override
    protected boolean isRouteDisplayed() {
        return false;
    }
	
	@Override
    public void onBackPressed() {
		// Location tracking is turned off before the activity is finished.
		myLocationOverlay.disableMyLocation();
    	finish();
    }
	
	/**
	 * These lifecycle methods enable or disable the my-location overlay and log which one ran;
	 * onDestroy also unregisters the first-fix listeners.
	 */
	public void onResume() {
		super.onResume();
		Log.d("MAPA", "ON RESUME");
		myLocationOverlay.enableMyLocation();
	}

	public void onPause() {
		super.onPause();
		Log.d("MAPA", "ON PAUSE");
		myLocationOverlay.disableMyLocation();
	}
	
	public void onDestroy() {
		super.onDestroy();
		Log.d("MAPA", "ON DESTROY");
		myLocationOverlay.disableMyLocation();
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);
	}
	
	public void onRestart() {
		super.onRestart();
		Log.d("MAPA", "ON RESTART");
        myLocationOverlay.enableMyLocation();
	}
	
	public void onStop() {
		super.onStop();
		Log.d("MAPA", "ON STOP");
		myLocationOverlay.disableMyLocation();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	Log.d("MAPA", "ON SAVE");
    	// Any balloon shown by a BalloonItemizedOverlay is hidden before state is saved.
    	for (Overlay overlay: mapOverlays) {
    		if (overlay instanceof BalloonItemizedOverlay) {
    			((BalloonItemizedOverlay) overlay).hideBalloon();
    		}
    	}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	Log.d("MAPA", "ON RESTORE");
    	// Tracking is turned back on when state is restored.
    	kont = false;
    	myLocationOverlay.enableMyLocation();
    }
	
	
	/**
	 * Takes a View so it can be bound as a click handler. It resets each balloon overlay through
	 * indexNavrat, then opens the entry's address with an ACTION_VIEW geo intent.
	 */
	public void selfDestruct(View view) {
	
	    List<Overlay> mapOverlays = mapView.getOverlays();
	    for (Overlay overlay: mapOverlays) {
			if (overlay instanceof BalloonItemizedOverlay) {
				((BalloonItemizedOverlay) overlay).indexNavrat();   
			}
		}
	    
	    String latstr = "" + mEntries.get(index).lat;
	    String longstr = "" + mEntries.get(index).lng;
	    
	    // For lat 50.1 and lng 14.4 this gives "geo:50.1,14.4?q=" followed by the street, " - "
	    // and the city, as plain concatenated text.
	    String uri = "geo:" + latstr + "," + longstr + "?q=" + mEntries.get(index).ulice + " - " + mEntries.get(index).mesto;
	    Log.d("TICKETKA DEBUG", "URI: " + uri);
	    
	    Intent view1 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
	    // The intent is started through the context field, which onCreate set to this activity.
	    context.startActivity(view1);
	}

}
