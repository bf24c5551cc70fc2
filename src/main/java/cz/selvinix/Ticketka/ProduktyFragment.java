/*
 * Downloads a product list as XML over HTTP, parses it with ProduktyParser and shows it through
 * ProduktyFragmentAdapter. The reloading flag ties the parts together. It starts true so the first
 * onCreateView fetches, refresh runs only while it is false, and each completion path sets it
 * false and swaps the refresh item back from a spinner to its icon. DownloadXmlTask fetches and
 * parses off the UI thread. Its onPostExecute either shows an offline dialog with an empty list or
 * hands the result to endAction. mEntries is one list, cleared and refilled in place and given to
 * a new adapter each time.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.xmlpull.v1.XmlPullParserException;

public class ProduktyFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	ListView list;
	ProduktyFragmentAdapter adapter;
	List<ProduktyParser.Entry> mEntries = new ArrayList<ProduktyParser.Entry>();
	Activity context;
	ArrayList<Drawable> buttons = new ArrayList<Drawable>();
	/**
	 * True while a download is running, and also at the start so that the first view creation
	 * begins a load.
	 */
	Boolean reloading = true;
	ProgressBar load;
	/**
	 * Created in onCreateOptionsMenu, so it can still be null when onCreateView first runs.
	 */
	MenuItem refreshItem;
	int celkem = 1500;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_produktyunsigned, container, false);
		
		getSherlockActivity().getSupportActionBar().setTitle("  Vyhledávač");
		buttons.add(getResources().getDrawable(R.drawable.logoticketrestaurant));
		buttons.add(getResources().getDrawable(R.drawable.logoticketcisty));
		buttons.add(getResources().getDrawable(R.drawable.logoticketkids));
		buttons.add(getResources().getDrawable(R.drawable.logoticketcompliments));
		buttons.add(getResources().getDrawable(R.drawable.logoticketsportkultura)); // SPORT & KULTURA
		buttons.add(getResources().getDrawable(R.drawable.logoticketholiday));
		buttons.add(getResources().getDrawable(R.drawable.logoticketacademica));
		buttons.add(getResources().getDrawable(R.drawable.logoticketmedica));
		buttons.add(getResources().getDrawable(R.drawable.logoticketmulti));
		buttons.add(getResources().getDrawable(R.drawable.logoticketservice));

		context = getActivity();
		
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setDividerHeight(0);
		list.setCacheColorHint(0);
		
		load = (ProgressBar) v.findViewById(R.id.progressBar1);
		
		// When the view is re-created after a load has finished (reloading false), mEntries is
		// reused without fetching again.
		if(reloading) {
			reloading=true;
			if(isOnline()) {
				list.setVisibility(View.INVISIBLE);
				load.setVisibility(View.VISIBLE);
				Log.i("TICKETKA DEBUG", "http://products.example/widget/mobile/product_list.php");
				new DownloadXmlTask().execute(new String[]{"http://products.example/widget/mobile/product_list.php"});
			} else {
				new AlertDialog.Builder(context)
				.setTitle("Internetové připojení")
				.setMessage("Pro načtení produktů je nutné se připojit k internetu.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
					}
				})
				.show();	
				// When offline, an empty list is shown so the screen does not stay on the progress
				// bar.
				mEntries.clear();
				adapter = new ProduktyFragmentAdapter(mEntries,this);
				list.setAdapter(adapter);
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading=false;
				// the options menu may not exist yet when the view is first created
				if (refreshItem != null) {
					if(reloading) refreshItem.setActionView(R.layout.progressbar);
					else refreshItem.setActionView(null);
				}
			} 
		} else {
			adapter = new ProduktyFragmentAdapter(mEntries,this);
			list.setAdapter(adapter);
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
		}
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    // Without this, onCreateOptionsMenu is not called and the refresh item never exists.
	    setHasOptionsMenu(true);
	}
	
	/**
	 * Does nothing while a load is running. refreshItem is used without a null check, so the
	 * options menu must already have been created.
	 */
	public void refresh() {
		if (!reloading) {
			reloading = true;
			load.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			if (isOnline()) {
				Log.i("TICKETKA DEBUG", "http://products.example/widget/mobile/product_list.php");
				new DownloadXmlTask().execute(new String[]{"http://products.example/widget/mobile/product_list.php"});

			} else {
				new AlertDialog.Builder(context).setTitle("Internetové připojení").setMessage("Pro načtení produktů je nutné se připojit k internetu.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
					}
				}).show();
				mEntries.clear();
				adapter = new ProduktyFragmentAdapter(mEntries, this);
				list.setAdapter(adapter);
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;

			}
			// When online, reloading stays true and the item shows the spinner until
			// DownloadXmlTask finishes.
			if (reloading)
				refreshItem.setActionView(R.layout.progressbar);
			else
				refreshItem.setActionView(null);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(10);
		Log.d("TICKETKA DEBUG","PREPARE OPTIONS MENU");
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");
	    // Item id 1 is the one onOptionsItemSelected reacts to.
	    refreshItem = menu.add(0, 1, 0, "Aktualizovat");
	    refreshItem.setIcon(R.drawable.ic_refresh);
	    refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // Shows the spinner if a load started in onCreateView is still running when the menu is
	    // built.
	    if(reloading) refreshItem.setActionView(R.layout.progressbar);
		else refreshItem.setActionView(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
	    switch(item.getItemId()){
	        case 1:
	            // refresh also checks reloading, so this check only avoids the call.
	            if(!reloading) refresh();
	            break;
	        default:
	            break;
	    }
	    // Returns true for every item, marking it as handled, including ids other than 1.
	    return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private class DownloadXmlTask extends AsyncTask<String, Void, List<ProduktyParser.Entry>> {
	    @Override
	    protected List<ProduktyParser.Entry> doInBackground(String... urls) {
	        try {
	        	Log.i("TICKETKA DEBUG",""+urls[0]);
	            return loadXmlFromNetwork(urls[0]);
	        } catch (IOException e) {
	            return null;
	        } catch (XmlPullParserException e) {
	        	return null;
	        }
	    }
		
	    @Override
	    protected void onPostExecute(List<ProduktyParser.Entry> result) {
	    	Log.i("TICKETKA DEBUG","ON POST EXECUTE");
	    	if(result==null){
	    		new AlertDialog.Builder(context)
				.setTitle("Internetové připojení")
				.setMessage("Pro načtení produktů je nutné se připojit k internetu.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
					}
				})
				.show();	
	    		load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				// reloading is cleared before the check below, so that check always takes the else
				// branch and removes the spinner.
				reloading=false;
				mEntries.clear();
				adapter = new ProduktyFragmentAdapter(mEntries,ProduktyFragment.this);
				list.setAdapter(adapter);
				if(reloading) refreshItem.setActionView(R.layout.progressbar);
				else refreshItem.setActionView(null);
	    	} else {
		    	Log.i("TICKETKA DEBUG","FINISH, POCET: "+result.size()); 
		    	endAction(result);
	    	}
	    }
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View vi, int index, long arg3) {
	}
	
	private void endAction(List<ProduktyParser.Entry> data) {
		
		// Copies into the existing list rather than keeping data, so mEntries stays the one list
		// handed to adapters.
		mEntries.clear();
		mEntries.addAll(data);
		adapter = new ProduktyFragmentAdapter(mEntries,ProduktyFragment.this);
		list.setAdapter(adapter);
		// Clearing the flag first means the check below always restores the plain icon.
		reloading=false;
		if(reloading) refreshItem.setActionView(R.layout.progressbar);
		else refreshItem.setActionView(null);
		load.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}
	
	// Downloads the product XML and parses it into entries.
    private List<ProduktyParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        ProduktyParser xmlParser = new ProduktyParser();
        // If downloadUrl throws, stream is still null and the finally block has nothing to close.
        // Once the stream is open, it is closed whether parse succeeds or throws.
        List<ProduktyParser.Entry> entries = null;
        try {
            stream = downloadUrl(urlString);        
            Log.i("TICKETKA DEBUG","NACTENY TEXT: "+stream);
            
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
    
    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
        // Starts the query
        conn.setReadTimeout(10000 /* milliseconds */);
        // The read timeout is 10 s and the connect timeout 15 s. Either one expiring throws an
        // IOException, which reaches onPostExecute as a null result.
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        return conn.getInputStream();
    }
    
	/**
	 * Returns false when the fragment has no activity or no network is active. The host activity
	 * must be a TabActivity, or the cast throws ClassCastException.
	 */
	public boolean isOnline() {
        boolean result = false;
        TabActivity activity = (TabActivity)getActivity();
        if(activity != null) {
	        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A connection that is still coming up counts as online. If the download then fails,
			// it takes the null-result path.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			    result = true;
			}
        }
        return result;
    }

	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
}
