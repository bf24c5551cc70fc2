/*
 * Hosts five fragment tabs in the action bar and switches between them with TabListener objects
 * that each attach and detach one fragment. Back and the home button both open a logout dialog,
 * which deletes a local logging file and finishes with RESULT_FIRST_USER. Selecting the "soutez"
 * tab starts location updates. The first fix from either provider stops both listeners and, when
 * online, launches two AsyncTasks that fetch ad XML using a device-derived UUID and the
 * coordinates. The first parsed entry of one feed opens ReklamaActivity and the other posts a
 * notification; a RESULT_FIRST_USER reply sets selectSoutez so onResume reselects tab index 2.
 */
package cz.selvinix.Ticketka;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

// Activity s taby, fragmenty se prepinaji pres ActionBar
public class TabActivity extends SherlockFragmentActivity {
	
	// Odhlaseni - zobrazi to alert jestli se chce odhlasit..
	@Override
	public void onBackPressed() {
		// Back does not finish directly, because the dialog decides. Only "Ano" logs out; "Ne"
		// just closes the dialog and the activity stays.
		new AlertDialog.Builder(this)
		.setTitle("Odhlášení")
		.setMessage("Opravdu si přejete se odhlásit?")
		.setNeutralButton("Ano", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dlg, int sumthin) {
	        	// Smaze se logovaci soubor
	        	String fileName = "logging.txt";
				// getFileStreamPath resolves the name inside the app's private files directory,
				// which is the same place deleteFile works on. The exists check skips deleteFile
				// when there is nothing to remove.
				File file = getBaseContext().getFileStreamPath(fileName);
				if (file.exists()) {
		            deleteFile(fileName);
		        }
				// Vratime vysledek a zavreme activitu
		        setResult(RESULT_FIRST_USER);
				// RESULT_FIRST_USER tells the calling activity this was a logout and not a plain
				// cancel.
				finish();
		    }
		})
		.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
		    // Empty handler; the dialog dismisses itself on any button press.
		    public void onClick(DialogInterface dlg, int sumthin) {
		    }
		}).show();                                    
	}
	
	/**
	 * Set in onActivityResult, then read and reset in onResume, so the tab switch waits until the
	 * activity is resumed.
	 */
	boolean selectSoutez = false;
	
	private LocationManager locationManager;
	/**
	 * Both flags are refreshed on each selection of the soutez tab and decide which providers get
	 * a listener.
	 */
	boolean gps_enabled=false;
	boolean network_enabled=false;
	/**
	 * Last known fix from the enabled providers. When both are enabled, the network fix wins
	 * because it is read second.
	 */
	Location location;
	
	/**
	 * mEntries holds the latest in-app ad feed and mEntriesNotification holds the notification
	 * feed. endAction and endActionNotification each replace their list whole.
	 */
	List<ReklamaParser.Entry> mEntries = new ArrayList<ReklamaParser.Entry>();
	List<ReklamaParser.Entry> mEntriesNotification = new ArrayList<ReklamaParser.Entry>();
	
	// Funkce vytvori hlavicku tab selektoru
	private View createTabView(final int id, final String text) {
	  // Inflated with a null parent, so the root's layout params are not applied until the action
	  // bar adds the view.
	  View view = getLayoutInflater().inflate(R.layout.tab_header, null);
	  ImageView i = (ImageView) view.findViewById(R.id.tab_icon);
	  i.setImageResource(id);
	  TextView tv = (TextView) view.findViewById(R.id.tab_title);
	  tv.setText(text);
	  return view;
	}
	
	// Vytvari prvni tabulku atd..
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Aktivace managera polohy
        locationManager = (LocationManager) this
		.getSystemService(Context.LOCATION_SERVICE);
        
        // Smazu notifikace
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app posted, including an ad notification left from an
        // earlier session.
        notificationManager.cancelAll();
        
        // Nastavime actionbar
        final ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        // Tabs mode is set before any addTab, and each tab gets its own TabListener that owns one
        // fragment by tag.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayUseLogoEnabled(true);
        bar.setLogo(R.drawable.blank);
        bar.setTitle("  Vyhledávač");
        
        // Nastavime tabulky
        bar.addTab(bar.newTab().setCustomView(createTabView(R.drawable.ic_restaurace, "Restaurace"))
		        .setTabListener(new TabListener<RestauraceFragment>(this,"restaurace", RestauraceFragment.class, null)));
        
        // The order of the addTab calls fixes the indices: restaurace 0, produkty 1, soutez 2,
        // novinky 3, nastaveni 4. Index 2 is hard-coded below and in onResume.
        bar.addTab(bar.newTab().setCustomView(createTabView(R.drawable.ic_provozovny, "Provozovny"))
		        .setTabListener(new TabListener<ProduktyFragment>(this,"produkty", ProduktyFragment.class, null)));
        
        bar.addTab(bar.newTab().setCustomView(createTabView(R.drawable.ic_soutez, "Soutěž"))
		        .setTabListener(new TabListener<SoutezFragment>(this,"soutez", SoutezFragment.class, null)));
        
        bar.addTab(bar.newTab().setCustomView(createTabView(R.drawable.ic_novinky, "Novinky"))
		        .setTabListener(new TabListener<NovinkyFragment>(this,"novinky", NovinkyFragment.class, null)));
        
        bar.addTab(bar.newTab().setCustomView(createTabView(R.drawable.ic_nastaveni, "Nastavení"))
		        .setTabListener(new TabListener<NastaveniFragment>(this,"nastaveni", NastaveniFragment.class, null)));
               
        // Centralni tabulka se nastavi jako aktivni..
        Log.w("TICKETKA DEBUG","ON CREATE");
        // Restores the index saved under "tab" in onSaveInstanceState, defaulting to 0 if the key
        // is absent. A fresh start selects soutez, which fires its onTabSelected and so begins the
        // location lookup.
        if (savedInstanceState != null) {
            bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        } else {
        	bar.setSelectedNavigationItem(2);
        }
    }
    
    // Pro zpracovani notifikacni reklamy
    private void endActionNotification(List<ReklamaParser.Entry> data) {
    		// Prevezmou se data
    		mEntriesNotification.clear();
    		// The list is copied in place rather than kept. An empty result leaves nothing to
    		// show.
    		mEntriesNotification.addAll(data);
    		// Pokud tam neco je
    		if (mEntriesNotification.size() > 0) {
    	        // Vezme se reklama
    			ReklamaParser.Entry e = mEntriesNotification.get(0);
    			// Only the first entry is used, and stav must equal "OK" exactly (case-sensitive);
    			// anything else is only logged.
    			if (e.stav.equals("OK")) {
    				Log.w("TICKETKA DEBUG","STAV JE OK U NOTIFIKACE!!!!!!");
    				// Zobrazi se notifikace
    				Notification(e.nazev,e.text);
    			} else {
    				Log.w("TICKETKA DEBUG","STAV JE KO U NOTIFIKACE!!!!!!");
    			}
    		}
    	
    }
    
    // Notifikace
    private void Notification(String notificationTitle, String notificationMessage){ 
    	// Ziskani reklamy
	    ReklamaParser.Entry e = mEntriesNotification.get(0);
	    
	    // Priprava data a textu notifikace
	    NotificationManager notificationManager = 
	      (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
	    // Tapping the notification opens TitleActivity. With request code 0 and flags 0, repeated
	    // posts reuse a matching PendingIntent.
	    Intent notificationIntent = new Intent(this, TitleActivity.class); 
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0); 
	 
	    // The ticker reads nazev from the stored first entry, the same value endActionNotification
	    // passes in as the title.
	    Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_soutez).setTicker(e.nazev)
	      .setWhen(System.currentTimeMillis()).setContentTitle(notificationTitle).setContentText(notificationMessage)
	      .setContentIntent(pendingIntent).build(); 
	    // The fixed id 10001 makes a later ad notification replace the earlier one instead of
	    // stacking, and cancelAll in onCreate removes it.
	    notificationManager.notify(10001, notification); 
	} 
    
    // Pripraveni na pusteni aktivity s reklamou
    private void endAction(List<ReklamaParser.Entry> data) {
    		// Prevezmou se data
    		mEntries.clear();
    		mEntries.addAll(data);
    		// Pokud tam neco je
    		if (mEntries.size() > 0) {
    	        // Vezme se reklama
    			ReklamaParser.Entry e = mEntries.get(0);
    			// Same rule as the notification path: the first entry is used only if its stav is
    			// "OK".
    			if (e.stav.equals("OK")) {
    				Log.w("TICKETKA DEBUG","STAV JE OK!!!!!!");
    				// Pusti se aktivita
    				Intent intent = new Intent(TabActivity.this, ReklamaActivity.class);
    		    	// Concatenating with "" turns a null field into the string "null" rather than
    		    	// a null extra.
    		    	intent.putExtra("nazev", ""+e.nazev);
    		    	intent.putExtra("text", ""+e.text);
    				// Uses request code 0. The reply arrives in onActivityResult, where
    				// RESULT_FIRST_USER queues a switch to the soutez tab.
    				startActivityForResult(intent, 0);
    			} else {
    				Log.w("TICKETKA DEBUG","STAV JE KO!!!!!!");
    			}
    		}
    	
    }
    
    // Nacitani reklamy
    private List<ReklamaParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        // Called only from the tasks' doInBackground, so the network work runs off the UI thread.
        InputStream stream = null;
        // Instantiate the parser
        ReklamaParser xmlParser = new ReklamaParser();
        List<ReklamaParser.Entry> entries = null;

        try {
            stream = downloadUrl(urlString);        
            // Logs the stream object's toString, not the downloaded text.
            Log.i("TICKETKA DEBUG","NACTENY TEXT: "+ stream); 
            // Parsing reads the stream while it is still open. The finally block closes it even if
            // the download or parse throws, and the exception still propagates to the task.
            entries = xmlParser.parse(stream);
            
        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        } finally {
            if (stream != null) {
                stream.close();
            } 
        }
        // This is whatever parse returned. Failures arrive as exceptions, not as a null here.
        return entries;
    }
    
    // Pro stazeni obsahu
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The read timeout is 10 s and the connect timeout is 15 s. Exceeding either raises an
        // IOException, which the tasks catch and turn into a null result.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // HttpURLConnection throws IOException here for HTTP error statuses, so a server error
        // also ends as a null result.
        return conn.getInputStream();
    }
    
    // Zjisteni jestli jsme online
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network. A connecting network
        // counts as online, so a request can still fail and be dropped silently.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    
    /*
     * Listnery pro lokaci pro polohu
     * */
  	LocationListener locationListenerGps = new LocationListener() {
  		public void onLocationChanged(Location location) {
  			// The first fix from either provider removes both listeners, so each tab selection
  			// leads to at most one pair of requests from this listener.
  			locationManager.removeUpdates(this);           
 			locationManager.removeUpdates(locationListenerGps);
  			locationManager.removeUpdates(this);
  			locationManager.removeUpdates(locationListenerNetwork);
  			Log.i("TICKETKA DEBUG","LOCATION UPDATE"+ location.getLongitude() + location.getLatitude());
  			
  			if (isOnline()) {
	  		    // Reading the device id and SIM serial needs the phone-state permission.
	  		    final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

	  			final String tmDevice, tmSerial, androidId;
	  			// The "" prefix turns a null result into "null", so the hashCode calls below never
	  			// receive null.
	  			tmDevice = "" + tm.getDeviceId();
	  			tmSerial = "" + tm.getSimSerialNumber();
	  			androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

	  			// The high 64 bits are the ANDROID_ID hash sign-extended. The low 64 bits put the
	  			// device-id hash in the upper half and OR in the SIM hash, which is also
	  			// sign-extended. For example, device hash 1 with SIM hash -1 gives low bits
	  			// 0xFFFFFFFFFFFFFFFF.
	  			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	  			String deviceId = deviceUuid.toString();
	  			
	  			// Both feeds use the same id and fix but finish independently, in either order.
	  			new DownloadXmlTask().execute("https://banners.example/mobile_2014/vrat_banner_android.php?zarizeni="+ deviceId + "&lat="+location.getLatitude()+"&lng=" +location.getLongitude());
	  			new DownloadXmlTaskNotification().execute("https://banners.example/mobile_2014/vrat_banner_notifikace_android.php?zarizeni="+ deviceId + "&lat="+location.getLatitude()+"&lng=" +location.getLongitude());
  			}
  		}
  		// Provider state changes are ignored here, because the tab selection rechecks which
  		// providers are enabled each time.
  		public void onProviderDisabled(String provider) {}
  		public void onProviderEnabled(String provider) {}
  		public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    
    /*
     * Listnery pro lokaci pro polohu
     * */
  	LocationListener locationListenerNetwork = new LocationListener() {
  		// Mirrors the GPS listener, so whichever provider reports first does the work.
  		public void onLocationChanged(Location location) {
  			locationManager.removeUpdates(this);           
 			locationManager.removeUpdates(locationListenerGps);
  			locationManager.removeUpdates(locationListenerNetwork);
  			// Longitude and latitude are joined with no separator.
  			Log.d("LOCATION UPDATE", ""+location.getLongitude() + location.getLatitude());
  			
  			if (isOnline()) {
	  		    final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

	  			final String tmDevice, tmSerial, androidId;
	  			tmDevice = "" + tm.getDeviceId();
	  			tmSerial = "" + tm.getSimSerialNumber();
	  			androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

	  			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	  			String deviceId = deviceUuid.toString();

	  			new DownloadXmlTask().execute("https://banners.example/mobile_2014/vrat_banner_android.php?zarizeni="+ deviceId + "&lat="+location.getLatitude()+"&lng=" +location.getLongitude());
	  			new DownloadXmlTaskNotification().execute("https://banners.example/mobile_2014/vrat_banner_notifikace_android.php?zarizeni="+ deviceId + "&lat="+location.getLatitude()+"&lng=" +location.getLongitude());
  			}
  		}
  		public void onProviderDisabled(String provider) {}
  		public void onProviderEnabled(String provider) {}
  		public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    
    
    
    /*
     * Funkce, ktera stahuje a zpracuje obsah XML z URL
     * */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<ReklamaParser.Entry>> {
    	// Stahneme XML
    	@Override
        protected List<ReklamaParser.Entry> doInBackground(String... urls) {
    		// Any IOException or parse error leaves results null, which onPostExecute treats as
    		// nothing to show.
    		List<ReklamaParser.Entry> results = null;
            try {
                Log.i("TICKETKA DEBUG", ""+ urls[0]);  
            	results = loadXmlFromNetwork(urls[0]);              
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
            }
            return results;
        } 
    	// Skocime do dalsi funkce
    	@Override
        protected void onPostExecute(final List<ReklamaParser.Entry> result) {
    		// onPostExecute runs on the UI thread, which is why endAction can start an activity
    		// from here.
    		Log.i("TICKETKA DEBUG","ON POST EXECUTE");
            if (result != null) {
            	Log.i("TICKETKA DEBUG","FINISH, POCET: "+ result.size());
            	endAction(result);	
            }
    	}
    }
    
    
    /*
     * Funkce, ktera stahuje a zpracuje obsah XML z URL
     * */
    private class DownloadXmlTaskNotification extends AsyncTask<String, Void, List<ReklamaParser.Entry>> {
    	// Stahneme XML
    	@Override
        protected List<ReklamaParser.Entry> doInBackground(String... urls) {
    		// Same error handling as DownloadXmlTask: any failure yields null.
    		List<ReklamaParser.Entry> results = null;
            try {
                Log.i("TICKETKA DEBUG", ""+ urls[0]);  
            	results = loadXmlFromNetwork(urls[0]);              
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
            }
            return results;
        } 
    	// Skocime do dalsi funkce
    	@Override
        protected void onPostExecute(final List<ReklamaParser.Entry> result) {
    		Log.i("TICKETKA DEBUG","ON POST EXECUTE");
            if (result != null) {
            	Log.i("TICKETKA DEBUG","FINISH, POCET: "+ result.size());
            	// Routes to the notification path instead of starting ReklamaActivity.
            	endActionNotification(result);	
            }
    	}
    }
     
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Item id 10 has an empty title and no case in onOptionsItemSelected, so selecting it
    	// falls through to the superclass.
    	menu.add(0, 10, 0, "");
        return(true);
    }
    
    
    // Tlacotko + odhlaseni
  	@Override
      public boolean onOptionsItemSelected(MenuItem item) {  
          switch (item.getItemId()) {  
		  case android.R.id.home:  
              // The home button, enabled by setDisplayHomeAsUpEnabled in onCreate, shows the same
              // logout dialog as onBackPressed.
              new AlertDialog.Builder(this)
              .setTitle("Odhlašení")
              .setMessage("Opravdu si přejete se odhlásit?")
              .setNeutralButton("Ano", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dlg, int sumthin) {
                	// Smaze se logovaci soubor
                	String fileName = "logging.txt";
    				File file = getBaseContext().getFileStreamPath(fileName);
    				if (file.exists()) {
                        deleteFile(fileName);
                    }
    				// Vratime vysledek a zavreme activitu
                    setResult(RESULT_FIRST_USER);
    				finish();
                  }
              })
              .setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dlg, int sumthin) {
                  }
              }).show();                                    
   
			  break;
  		  default: break;
          }  
          // Returns the superclass result right after showing the dialog. The logout itself
          // happens later, only when "Ano" is pressed.
          return super.onOptionsItemSelected(item);  
      } 
  	
  	// Stara se o pozici a zaznam, aktivita (tab)...
  	@Override
  	protected void onActivityResult(int requestCode, int resultCode,
  			Intent data) {
  		super.onActivityResult(requestCode, resultCode, data);

  		// requestCode is not checked, so RESULT_FIRST_USER from any activity started here triggers
  		// the switch.
  		if (resultCode == RESULT_FIRST_USER)
  		{
  			// The tab is not changed here. onActivityResult runs before onResume, which reads and
  			// clears this flag.
  			selectSoutez = true;
	        Log.w("TICKETKA DEBUG","ON ACTIVITY RESULT");
  		}
 
  	}
  	
  	// On Stop
  	@Override
  	 public void onStop() {
      super.onStop();
  	 }
  	
  	// On Destroy
  	@Override
  	 protected void onDestroy() {
      super.onDestroy();
      // Stops location updates so the listeners cannot start downloads after the activity is
      // destroyed.
      locationManager.removeUpdates(locationListenerGps);
      locationManager.removeUpdates(locationListenerNetwork);
  	 }
  	
  	// On Resume
    @Override
     public void onResume() {
        super.onResume();
        // Selecting index 2 runs the soutez TabListener, which restarts the location lookup and
        // therefore the ad requests.
        if (selectSoutez) {
        	ActionBar bar = getSupportActionBar();
    		
        	// Nastavime soutez
        	bar.setSelectedNavigationItem(2);
        }
        // Reset on every resume, so each result causes at most one switch.
        selectSoutez = false;
        Log.w("TICKETKA DEBUG","ON RESUME");
      }
    
  	// Kdyz se pouzije zaloha.
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the tab
        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        Log.w("TICKETKA DEBUG","ON SAVE INSTANCE");
    }
            
    // Listeren pro tabulku
    public class TabListener<T extends Fragment> implements ActionBar.TabListener {
        private final FragmentActivity mActivity;
        private final String mTag;
        /**
         * mClass's name is passed to Fragment.instantiate on first selection, and mArgs is null
         * for every tab created in onCreate.
         */
        private final Class<T> mClass;
        private final Bundle mArgs;
        private Fragment mFragment;

        // Tag fragmentu
        public TabListener(final FragmentActivity activity, final String fragmentTag, final Class<T> clz, final Bundle args) {
            mActivity = activity;
            mTag = fragmentTag;
            mClass = clz;
            mArgs = args;

            // Find the fragment
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            // After recreation the fragment manager has already restored fragments by tag.
            // Detaching an attached one stops all restored tabs from showing at once until the
            // selected tab reattaches its own.
            mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);

            if (mFragment != null && !mFragment.isDetached()) {
                ft.detach(mFragment);
                ft.commit();
            }
        }

        // Kdyz je vyber new
        public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ignored) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            Log.i("TICKETKA DEBUG","TAGGYS: "+mTag);
            
            // U souteze se zjistuje poloha
            if (mTag.equals("soutez")) {
				// isProviderEnabled can throw, for example without location permission. A failure
				// leaves the flag at its value from the previous selection.
				try {
					gps_enabled=locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch (Exception ex) {
				}
				try {
					network_enabled = locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				} catch (Exception ex) {
				}

				if (!gps_enabled && !network_enabled) {
				}

				// If both providers are enabled, the GPS fix is read first and then overwritten by
				// the network one.
				if (gps_enabled) {
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (network_enabled) {
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				
				// minTime is 10000 ms and minDistance is 0. The listeners unregister themselves
				// after the first fix.
				if (gps_enabled) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 10000, 0,
							locationListenerGps);
				}
				if (network_enabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 10000, 0,
							locationListenerNetwork);
				}
            }

            // The first selection creates the fragment in android.R.id.content under its tag.
            // Later selections reattach the same instance, so its state survives tab switches.
            if (mFragment == null) {
                // If not, instantiate and add it to the activity
                mFragment = Fragment.instantiate(mActivity, mClass.getName(),
                		mArgs);
                // The transaction passed in by the action bar is ignored, and a new one is
                // committed right away.
                ft.add(android.R.id.content, mFragment, mTag);
                ft.commit();
            } else {
                // If it exists, simply attach it in order to show it
                ft.attach(mFragment);
                ft.commit();
            }
        }

        // Kdyz je vyber old
        public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ignored) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            if (mFragment != null) {
                // Detach the fragment, because another one is being attached
                ft.detach(mFragment);                
                // commitAllowingStateLoss lets the detach go through even after
                // onSaveInstanceState, where a plain commit would throw IllegalStateException.
                ft.commitAllowingStateLoss();
            }
        }
        
        /**
         * Reselecting does nothing, so the location lookup runs only when the tab is actually
         * selected.
         */
        public void onTabReselected(final ActionBar.Tab tab,
        		final FragmentTransaction ignored) {
        }
    }
}
