/*
 * Shows the settings screen as a list of four fixed entries and acts on a tap by its position. The
 * entries open the statistics activity, send a share text through a chooser, open the support
 * activity, or ask to log out. Logging out deletes a file and finishes the host activity with
 * result code 1.
 */
package cz.selvinix.Ticketka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.io.File;
import java.util.ArrayList;

public class NastaveniFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener {
	ArrayList<String> items = new ArrayList<String>();
	NastaveniAdapter adapter;

	ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout containing the settings list.
		View v = inflater.inflate(R.layout.activity_nastaveni, container,
				false);
		getSherlockActivity().getSupportActionBar().setTitle("  Nastavení");

	
		// onCreateView can run again on the same fragment instance; clearing first keeps the
		// entries from being added twice.
		items.clear();
		
		
		
		// The order here must match the position checks in onItemClick.
		items.add("Moje Ticketky");
		items.add("Doporučit aplikaci");
		items.add("Technická podpora");
		items.add("Odhlásit se");
		
		

		list = (ListView) v.findViewById(R.id.list);

		
		adapter = new NastaveniAdapter(this, items);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(this);
		list.setDividerHeight(0);
		// A cache colour hint of 0 is transparent, so the list background stays visible while
		// scrolling.
		list.setCacheColorHint(0);
		
		

		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this call the fragment's options-menu callbacks are not invoked.
	    setHasOptionsMenu(true);
	}
	
	@Override
     public void onPrepareOptionsMenu(Menu menu) { 
		// Removes the menu item with ID 10 before the menu is shown.
		menu.removeItem(10);

    	Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
     }
	 	
     @Override
     public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {	 	
    	Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");   		
 	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		
		if(position == 0){
            Intent intent = new Intent(getActivity(), MojeTicketkyActivity.class);                                          
            // Request code 0 is passed to the started activity.
            startActivityForResult(intent, 0);
		}
		else if(position == 1){
	   	 Intent intent = new Intent(Intent.ACTION_SEND);   
        
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Ticketka");
        // Share body with a store link, sent as plain text to whichever app the user picks.
        intent.putExtra(android.content.Intent.EXTRA_TEXT,"Vyhrávejte obědy zdarma s Ticket Restaurant po celý rok. Google Play: https://play.google.com/store/apps/details?id=cz.selvinix.Ticketka");
        startActivity(Intent.createChooser(intent, "Doporučit aplikaci.."));
		}
		
		else if(position == 2){
	            Intent intent = new Intent(getActivity(), PodporaActivity.class);                                          
	            startActivity(intent);
		}
		
		else if(position == 3){
        	
        	new AlertDialog.Builder(this.getActivity())
    	    .setTitle("Odhlášení")
    	    .setMessage("Opravdu si přejete se odhlásit?")
    	    .setNeutralButton("Ano", new DialogInterface.OnClickListener() {							
    						@Override
    						public void onClick(DialogInterface dlg, int which) {
    							
    							String filename = "logging.txt";
    						    // Deleted only if it exists in the app's private files directory.
    						    File file = getActivity().getBaseContext().getFileStreamPath(filename);
    						    if(file.exists()){
    						        getActivity().deleteFile(filename);
    						    }

    							// Result code 1 is returned to whoever started the host activity,
    							// which is then finished.
    							getActivity().setResult(1);
    							getActivity().finish();
    							
    						}
    					})
    	    .setNegativeButton("Ne", new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(DialogInterface dlg, int which) {
					
				}
			})
    	    .show();
		
			
		}
		
	}
}
