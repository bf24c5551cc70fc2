/*
 * Shows a list of news items fetched as JSON and opens NewsDetailActivity for the tapped one. The
 * reloading flag drives the screen state: while it is true, the list is hidden, the progress bar
 * is shown and the refresh menu item is swapped for a spinner. InitTask downloads in the
 * background and adds one string map per item to mylist; its onPostExecute binds a LazyAdapter,
 * shows the list and clears the flag. onCreateView starts a download only while reloading is true;
 * otherwise it rebinds the existing adapter, so a recreated view reuses the loaded data.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovinkyFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	
	Activity context;
	ListView list;
    LazyAdapter adapter;
    /**
     * Rows of the news list, each map holding id, title, Date, perex, description, image and
     * image_thumb. onItemClick indexes it by list position, so its order must match the list
     * handed to the adapter.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    ProgressBar load;
    /**
     * Starts true so that the first onCreateView loads data. It is set false when a load
     * completes, when JSON parsing fails, or when the first load cannot start for lack of a
     * connection.
     */
    Boolean reloading = true;
    protected InitTask initTask;
    /**
     * Assigned in onCreateOptionsMenu and may still be null when onCreateView runs, which is why
     * each spinner swap checks it first.
     */
    MenuItem refreshItem;
	
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.activity_novinky,container,false);

		getSherlockActivity().getSupportActionBar().setTitle("  Novinky");
		load = (ProgressBar) v.findViewById(R.id.progressBar1);
		context = NovinkyFragment.this.getActivity();
		list =  (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setDividerHeight(0);
        list.setCacheColorHint(0);
        
        // On first creation reloading is still true, so this branch decides between starting a
        // download and showing the offline dialog.
        if (reloading) {
        	   Log.d("KUNDA Z RYBY", "REALODING!!!!!!!");
        	   
        	   if (isOnline()){
        		   reloading=true;
        		   list.setVisibility(View.INVISIBLE);
        		   load.setVisibility(View.VISIBLE);
        		   
        		   if (reloading) {
               			if (refreshItem!=null)	refreshItem.setActionView(R.layout.progressbar);
               		} else {
               			if (refreshItem!=null) refreshItem.setActionView(null);
               		}         		   
               	       initTask = new InitTask();		
               	       initTask.execute(getActivity());      		   
        	   } else {
        		      // Clearing reloading here lets the refresh item start a new attempt later,
        		      // since onOptionsItemSelected ignores it while reloading is true.
        		      reloading = false;
         			list.setVisibility(View.INVISIBLE);
         			load.setVisibility(View.INVISIBLE);         		
           			AlertDialog.Builder no_internet = new AlertDialog.Builder(NovinkyFragment.this.getActivity())
           					.setTitle("Zprávy")
           					.setMessage("Zprávy není možné načíst. Zkontrolujte prosím internetové připojení a zkuste to znovu.")
           					.setNeutralButton("OK", new DialogInterface.OnClickListener() {

           							@Override
           							public void onClick(DialogInterface dlg, int sumthin) {
           							 // do nothing – it will close on its own
           							}
           						}
           				);

           			no_internet.show();
           			if (reloading) {
               			if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
               		} else {
               			if (refreshItem!=null) refreshItem.setActionView(null);
               		} 
           			
       	        }
        	   
        } else {
        	  Log.d("KUNDA Z RYBY", "NOT REALODING!!!!!!!");
        	  reloading = false;
    		  // adapter is the one built by the last completed load, so the rows already
    		  // downloaded reappear without a new request.
    		  list.setAdapter(adapter); 
   	          list.setVisibility(View.VISIBLE);
   	          load.setVisibility(View.INVISIBLE);
   	          if (reloading) {
          			if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
          		} else {
          			if (refreshItem!=null) refreshItem.setActionView(null);
          		}           	          
         }
		
	return v;	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

    /**
     * Casts the host to TabActivity, so the fragment must be attached to that activity. With no
     * attached activity, or with no active network, it reports offline; a connection that is still
     * being set up counts as online.
     */
    public boolean isOnline() {
        boolean nets = false;
        TabActivity activity = (TabActivity)this.getActivity();
        if (activity!=null)
        {
        	ConnectivityManager cm =(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) nets=true; else nets=false;         
        } else {
        	nets=false;
        }
        return nets;
    } 
	
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The map key Date travels as the extra datum. Of these extras, NewsDetailActivity reads
        // only title, image and description.
        Intent myIntent = new Intent(NovinkyFragment.this.getActivity(), NewsDetailActivity.class);
        myIntent.putExtra("title", mylist.get(position).get("title"));
        myIntent.putExtra("perex", mylist.get(position).get("perex"));
        myIntent.putExtra("datum", mylist.get(position).get("Date"));
        myIntent.putExtra("image", mylist.get(position).get("image"));
        myIntent.putExtra("image_small", mylist.get(position).get("image_thumb"));


        myIntent.putExtra("description", mylist.get(position).get("description"));
        startActivity(myIntent);        
    }


    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Removes any menu item with id 10 each time the menu is prepared; the refresh item added
		// here uses id 1.
		menu.removeItem(10);
		Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");
		   // The spinner state is applied as soon as the item exists, because a load started in
		   // onCreateView may still be running.
		   refreshItem = menu.add(0, 1, 0, "Aktualizovat");
		   refreshItem.setIcon(R.drawable.ic_refresh);
		   refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);  
		   if (reloading) {
          			if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar);
          		} else {
          			if (refreshItem!=null) refreshItem.setActionView(null);
          		} 		   
		   
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	switch (item.getItemId()) {
        case 1:

            // A tap while a load is running does nothing, so this path never starts a second
            // InitTask while one is still loading.
            if (!reloading) refresh();
            break;
        default:
            break;
    }
    	return true;
    }

	/**
	 * Unlike onCreateView, it swaps mylist for a new empty list before starting the task, so the
	 * download does not append to the rows already shown. Without a connection it only shows the
	 * dialog and leaves reloading unchanged.
	 */
	public void refresh() {
		      if (isOnline()){
	               reloading=true;
	     		   list.setVisibility(View.INVISIBLE);
	   		   load.setVisibility(View.VISIBLE);
	   		   
       		   if (reloading) {
       			if (refreshItem!=null)	refreshItem.setActionView(R.layout.progressbar);
       		} else {
       			if (refreshItem!=null) refreshItem.setActionView(null);
       		}      		   
	   		   
	               mylist = new ArrayList<HashMap<String, String>>();

	               initTask = new InitTask();		
	               initTask.execute(getActivity());
	            } else {
	         			AlertDialog.Builder no_internet = new AlertDialog.Builder(NovinkyFragment.this.getActivity())
	         					.setTitle("Zprávy")
	         					.setMessage("Zprávy není možné načíst. Zkontrolujte prosím internetové připojení a zkuste to znovu.")
	         					.setNeutralButton("OK", new DialogInterface.OnClickListener() {

	         							@Override
	         							public void onClick(DialogInterface dlg, int sumthin) {
	         							 // do nothing – it will close on its own
	         							}
	         						}
	         				);

	         			no_internet.show();
	     	        }	
	}
		
    private void updateData(){
    	
 		adapter = new LazyAdapter(this, mylist);
	    list.setAdapter(adapter); 
	    list.setVisibility(View.VISIBLE);
	    load.setVisibility(View.INVISIBLE);
	    reloading = false;
   		   if (reloading) {
   		   	if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar); } 
   		   	else { if (refreshItem!=null) refreshItem.setActionView(null); }    	 
    	
    }
    
    // Downloads the news JSON in the background and fills the list
    protected class InitTask extends AsyncTask <Context, Integer, ArrayList<HashMap<String, String>>> 
    {

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Context... params) 
        {   
    		JSONObject json = JSONfunctions.getJSONfromURL("http://news-portal.example/mobile_2014/rss_android.php");
			
				// A JSONException stops at the item that failed; items added before it stay in
				// mylist and are still returned and shown.
				try{

					JSONArray items = json.getJSONArray("data");
					for (int i=0; i<items.length(); i+=1)
					{
							//JSON Object
							JSONObject e = items.getJSONObject(i);
							//RSS Items hashmap
							HashMap<String, String> map = new HashMap<String, String>();
								// id is the item's index in the JSON array, written as a string.
								map.put("id", String.valueOf(i));
								map.put("title", e.getString("title"));
								map.put("Date", e.getString("Date"));
								map.put("perex", e.getString("perex"));
								map.put("description", e.getString("description"));
								map.put("image", e.getString("image"));
								map.put("image_thumb", e.getString("image_thumb"));

							// The worker thread appends to the fragment's own mylist, so the list
							// returned below is that same object.
							mylist.add(map);
					}
					
				}catch (JSONException e) {      
	               	// Clearing the flag here lets a later refresh tap run again; onPostExecute
	               	// clears it too.
	               	reloading = false;
	                   Log.e("log_tag", "Error parsing data "+e.toString());
				};	

            return mylist;
        }

        @Override
        protected void onPreExecute()
        {
            Log.i("makemachine", "onPreExecute()");
            super.onPreExecute();
        }         

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            Log.i("makemachine", "onProgressUpdate(): " + String.valueOf(values[0]));
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            Log.i("makemachine", "onCancelled()");
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> res)
        {
        	initTask.cancel(true);       
    		// onPostExecute runs on the UI thread, so the new adapter over the returned list can
    		// be bound and the views switched back here.
    		adapter = new LazyAdapter(NovinkyFragment.this, res);
		    list.setAdapter(adapter); 
		    list.setVisibility(View.VISIBLE);
		    load.setVisibility(View.INVISIBLE);
		    reloading = false;
	   		   if (reloading) {
	   		   	if (refreshItem!=null) refreshItem.setActionView(R.layout.progressbar); } 
	   		   	else { if (refreshItem!=null) refreshItem.setActionView(null); }               
            super.onPostExecute(res);
        }    
     }    
}
