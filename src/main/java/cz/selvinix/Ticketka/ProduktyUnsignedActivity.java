/*
 * Shows a product list that is fetched as XML over HTTP and parsed off the UI thread. onCreate and
 * refresh check connectivity, then either start DownloadXmlTask or show a connection dialog with
 * an empty list. The task's onPostExecute either shows the same dialog or hands the entries to
 * endAction, which refills the shared mEntries list and installs a new ProduktyAdapter. The
 * reloading flag is set while a download runs, blocks overlapping refreshes, and decides whether
 * the refresh menu item shows a progress spinner. Result codes 1, 2 and 3 from a started activity
 * are passed back to this activity's caller before it finishes.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ProduktyUnsignedActivity extends SherlockActivity implements AdapterView.OnItemClickListener{
	
	ListView list;
	ProduktyAdapter adapter;
	/**
	 * Kept as one list instance; every load clears and refills it rather than replacing it.
	 */
	List<ProduktyParser.Entry> mEntries = new ArrayList<ProduktyParser.Entry>();
	Activity context;
	ArrayList<Drawable> buttons = new ArrayList<Drawable>();
	
	ProgressBar load;
	/**
	 * True from onCreate or refresh until a load ends or fails; the menu code reads it to choose
	 * the refresh item's action view.
	 */
	Boolean reloading;
	int celkem = 1500;
    /**
     * Null until onCreateOptionsMenu runs, which can happen after onCreate has already started the
     * download.
     */
    MenuItem refreshItem;
	
    /**
     * The URL arrives as the first execute argument, and a null result stands for any network or
     * parse failure.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<ProduktyParser.Entry>> {
		@Override
		protected List<ProduktyParser.Entry> doInBackground(String... urls) {
			try {
				Log.i("TICKETKA DEBUG", ""+urls[0]);
				return loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
				return null;
			} catch (XmlPullParserException e) {
			}
			return null;
		}
	   
		@Override
		protected void onPostExecute(List<ProduktyParser.Entry> result) {
			Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
			if (isFinishing()) return;
			if(result==null){
				 new AlertDialog.Builder(context)
			     .setTitle("Internetové připojení")
			     .setMessage("Pro načtení produktů je nutné se připojit k internetu.")
			     .setNeutralButton("OK",new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dlg, int sumthin) {
			    	   
			    } })

				.show();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
				// Installing an adapter over the emptied list drops rows left from an earlier
				// successful load.
				mEntries.clear();
				adapter = new ProduktyAdapter(mEntries, ProduktyUnsignedActivity.this);
				list.setAdapter(adapter);
				if(reloading){
		    		refreshItem.setActionView(R.layout.progressbar);
		    	}else{
		    		refreshItem.setActionView(null);
		    	}
			}else{
				Log.i("TICKETKA DEBUG", "FINISH, POCET: "+result.size());
				endAction(result);
			}
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_produktyunsigned);
	    ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setTitle("     Vyhledávač");
		actionBar.show();
	    buttons.add(getResources().getDrawable(R.drawable.logoticketrestaurant));
		buttons.add(getResources().getDrawable(R.drawable.logoticketcisty));
		buttons.add(getResources().getDrawable(R.drawable.logoticketkids));
		buttons.add(getResources().getDrawable(R.drawable.logoticketcompliments));
		buttons.add(getResources().getDrawable(R.drawable.logoticketsportkultura));
		buttons.add(getResources().getDrawable(R.drawable.logoticketholiday));
		buttons.add(getResources().getDrawable(R.drawable.logoticketacademica));
		buttons.add(getResources().getDrawable(R.drawable.logoticketmedica));
		buttons.add(getResources().getDrawable(R.drawable.logoticketmulti));
		buttons.add(getResources().getDrawable(R.drawable.logoticketservice));
		
		context = this;
		list = (ListView)findViewById(R.id.list);
	    list.setOnItemClickListener(this);
	    
	    list.setDividerHeight(0);
	    list.setCacheColorHint(0);
	    // The list stays hidden behind the progress bar until a load completes or fails.
	    list.setVisibility(View.INVISIBLE);
	    
	    reloading = true;
	    load = (ProgressBar)findViewById(R.id.progressBar1);
	    load.setVisibility(View.VISIBLE);
	    // Only a connected or connecting network starts the download; otherwise the failure path
	    // runs immediately.
	    if(isOnline()){
    		Log.i("TICKETKA DEBUG", "http://outlet-search.example/widget/mobile/product_list.php");

	    	new DownloadXmlTask().execute("http://outlet-search.example/widget/mobile/product_list.php");
	    }else{
	    	 new AlertDialog.Builder(context)
		     .setTitle("Internetové připojení")
		     .setMessage("Pro načtení produktů je nutné se připojit k internetu.")
		     .setNeutralButton("OK",new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dlg, int sumthin) {
		    	   
		    } })

			.show();
			mEntries.clear();
			adapter = new ProduktyAdapter(mEntries, ProduktyUnsignedActivity.this);
			list.setAdapter(adapter);
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
			reloading = false;
			// The options menu is not created yet at this point
			if(refreshItem != null){
				if(reloading){
		    		refreshItem.setActionView(R.layout.progressbar);
		    	}else{
		    		refreshItem.setActionView(null);
		    	}
			}
			
	    }
	}
    
    /**
     * Does nothing while a load is in progress, so repeated taps start only one task.
     */
    public void refresh() {
	    if (!reloading){
	    	reloading = true;
	    	load.setVisibility(View.VISIBLE);
	    	list.setVisibility(View.INVISIBLE);
	    	if(isOnline()){
	    		Log.i("TICKETKA DEBUG", "http://outlet-search.example/widget/mobile/product_list.php");
	    		new DownloadXmlTask().execute("http://outlet-search.example/widget/mobile/product_list.php");
	    	}else{
	    		new AlertDialog.Builder(context)
			     .setTitle("Internetové připojení")
			     .setMessage("Pro načtení produktů je nutné se připojit k internetu.")
			     .setNeutralButton("OK",new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dlg, int sumthin) {
			    	   
			    } })

				.show();
				mEntries.clear();
				adapter = new ProduktyAdapter(mEntries, ProduktyUnsignedActivity.this);
				list.setAdapter(adapter);
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				reloading = false;
	    	}
	    	// On the shown path, refresh is reached through the menu's refresh item, so
	    	// refreshItem is already set. Online this shows the spinner; offline, reloading is
	    	// already false and the action view is cleared.
	    	if(reloading){
	    		refreshItem.setActionView(R.layout.progressbar);
	    	}else{
	    		refreshItem.setActionView(null);
	    	}
	    }
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)   {
    	Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU" );
		
  	    return true;
  	}
  	
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU" );
	    
	    // Item id 1 is the value that onOptionsItemSelected matches to trigger refresh.
	    refreshItem = menu.add(0, 1, 0, "Aktualizovat");
	    refreshItem.setIcon(R.drawable.ic_refresh);
	    refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // Covers a menu created while the first download is still running.
	    if(reloading){
    		refreshItem.setActionView(R.layout.progressbar);
    	}else{
    		refreshItem.setActionView(null);
    	}
	   	return super.onCreateOptionsMenu(menu);
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  
	    // The result of super is ignored, and true is always returned, marking every item as
	    // handled.
	    super.onOptionsItemSelected(item);
	    switch(item.getItemId()) {
	    case 1: // Refresh.
    		if(!reloading){
    			refresh();
    		}
    		break;
    	// The up arrow enabled in onCreate closes the activity.
    	case android.R.id.home:
        	finish();
        	break;
    	}
	    return true;
	  }
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		  super.onActivityResult(requestCode, resultCode, data); 
		  
		  if(resultCode==1){
			  setResult(1);
			  finish();
		  }
		  if(resultCode==2||resultCode==3){
			  setResult(resultCode);
			  finish();
		  }
	  }
	  
	  @Override
	    public void onResume(){
	    super.onResume();
	    }
	  
	  /**
	   * getActiveNetworkInfo returns null when no network is active, which counts as offline. A
	   * network that is only connecting counts as online, so the download can still fail and take
	   * the null-result path.
	   */
	  public boolean isOnline() {
		    ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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
	    
	    @Override
    	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
	    	
    	}

		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
		/**
		 * Clears and refills mEntries from the parsed list, installs a fresh adapter over it, then
		 * swaps the progress bar for the list.
		 */
		private void endAction(List<ProduktyParser.Entry> data){
			mEntries.clear();
			mEntries.addAll(data);
	    	adapter = new ProduktyAdapter(mEntries, this);
	    	list.setAdapter(adapter);
			reloading = false;
			if(reloading){
	    		refreshItem.setActionView(R.layout.progressbar);
	    	}else{
	    		refreshItem.setActionView(null);
	    	}
			load.setVisibility(View.INVISIBLE);
	    	list.setVisibility(View.VISIBLE);
		}
		
	    /**
	     * Any exception from the download or the parse propagates to doInBackground. The stream is
	     * closed in finally here as well as inside parse.
	     */
	    private List<ProduktyParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
	        InputStream stream = null;
	        // Instantiate the parser
	        ProduktyParser xmlParser = new ProduktyParser();
	        List<ProduktyParser.Entry> entries = null;
	        
	        try {
	            stream = downloadUrl(urlString);
	            
	            try {
	            	Log.i("TICKETKA DEBUG", "NACTENY TEXT: "+stream);
	            	entries = xmlParser.parse(stream);
	            } catch (Exception e){
	            	throw e;
	            }  
	        } finally {
	            if (stream != null) {
	                stream.close();
	            } 
	        }
	        
	        return entries;
	    }
	    
	    /**
	     * Returns the response body stream, which loadXmlFromNetwork closes. getInputStream throws
	     * an IOException for an HTTP error status, which ends in the same connection dialog.
	     */
	    private InputStream downloadUrl(String urlString) throws IOException {
	        URL url = new URL(urlString);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        // This timeout defines the number of milliseconds that a buffered input 
	        // stream will wait for data to be available.
	        conn.setReadTimeout(10000 /* milliseconds */);
	        // This timeout defines the number of milliseconds that the the client will wait for a connection to be established. 
	        conn.setConnectTimeout(15000 /* milliseconds */);;
	        // For this use case, set HTTP method to GET.
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        // Starts the query
	        conn.connect();
	        
	        return conn.getInputStream();
	    }

}
