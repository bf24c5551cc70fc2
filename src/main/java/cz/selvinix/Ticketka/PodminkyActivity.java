/*
 * Shows contest terms, downloaded as XML, in the news detail layout's WebView and reports through
 * its result code whether the user accepted them. The intent extra show must hold an integer
 * string; when it is 1, a confirm item is added to the action bar. DownloadXmlTask fetches and
 * parses the document off the UI thread with PodminkyParser, and endAction loads the first entry's
 * text into the WebView. Result 10 means the user agreed in the confirmation dialog; 11 is set on
 * back, on home, or when nothing could be loaded.
 */
package cz.selvinix.Ticketka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import cz.selvinix.Ticketka.PodminkyParser.Entry;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class PodminkyActivity extends SherlockActivity {
	
	List<Entry> mEntries = new ArrayList<Entry>();
	int show;

	WebView browser;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsdetail);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);				
		actionBar.setDisplayShowHomeEnabled(false);	
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("     Podmínky soutěže");
		actionBar.show();
		Intent i = getIntent();
		String Sshow = i.getStringExtra("show");
		// parseInt throws if the extra is missing or not a number, so every caller has to pass
		// show.
		show=Integer.parseInt(Sshow);
		
		browser = (WebView) findViewById(R.id.web);
		browser.setHorizontalScrollBarEnabled(false);
		browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
		browser.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            	browser.setVisibility(View.VISIBLE);
            }
        });
        
		String url_to_load = "http://news-portal.example/mobile_2014/pravidla.php";
		new DownloadXmlTask().execute(url_to_load);		
	}
	
    @Override
    public void onBackPressed() {
    	// Back returns 11 instead of the default cancel result, so the caller sees the same code
    	// as for the home button.
    	setResult(11);	
    	finish(); 	
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem refreshItem;
		
		Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");
        // Item id 3 is the one onOptionsItemSelected answers with the confirmation dialog.
        if (show==1) {
		   refreshItem = menu.add(0, 3, 0, "Potvrdit");
		   refreshItem.setIcon(R.drawable.ic_confirm);
		   refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);    
        }

	    return super.onCreateOptionsMenu(menu);
	}
	 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
     	switch (item.getItemId()) {
     	case 3:

       			AlertDialog.Builder obsah = new AlertDialog.Builder(PodminkyActivity.this)
       					.setTitle("Podmínky soutěže")
       					.setMessage("Stisknutím tlačítka \"Souhlasím\" potvrzujete, že souhlasíte s podmínkami soutěže Ticketka.")
       					.setNeutralButton("Souhlasím", new DialogInterface.OnClickListener() {

       							@Override
       							public void onClick(DialogInterface dlg, int sumthin) {
       							 		// 10 is the only result that means the terms were
       							 		// accepted.
       							 		setResult(10);	
       							 		finish();  								
       							}
       						}
       				)
       					.setNegativeButton("Zpět", new DialogInterface.OnClickListener() {

	    							@Override
	    							public void onClick(DialogInterface dlg, int sumthin) {
	    							 // do nothing – it will close on its own
	    							}
	    						}
	    				);

       			obsah.show();
			
		     	   break;
		        case android.R.id.home:
		        	setResult(11);	
		        	finish();  
		           break;
        		default:
		        	return super.onOptionsItemSelected(item);
		     }
        	// After the confirm and home cases the superclass handler still runs, and its value is
        	// returned.
        	return super.onOptionsItemSelected(item);
    }
    
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Entry>> {
        @Override
        protected List<Entry> doInBackground(String... urls) {
            List<Entry> mData = null;
            try {
            	Log.i("TICKETKA DEBUG", ""+urls[0]);
                // Network and parse errors are swallowed and leave mData null, which onPostExecute
                // treats as having no connection.
                mData = loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
            }
            return mData;
        }

        @Override
        protected void onPostExecute(List<Entry> mData) {
        	Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
        	// If the activity is already finishing, no dialog is built on it.
        	if (isFinishing()) return;
        	if ((mData==null)) {
	    			AlertDialog.Builder download = new AlertDialog.Builder(PodminkyActivity.this)
		    					.setTitle("Internetové připojení")
		    					.setMessage("Pro načtení přihlášení do soutěže je nutné se připojit k internetu.")
		    					.setNeutralButton("OK", new DialogInterface.OnClickListener() {

		    							@Override
		    							public void onClick(DialogInterface dlg, int sumthin) {
		    						    	setResult(11);	
		    						    	finish();  
		    							}
		    						}
		    				);

	    			download.show();        		
        	} else {

				Log.i("TICKETKA DEBUG", "FINISH, POCET: "+mData.size());
                endAction(mData);

        	}
        }
    }    
    
    private void endAction(List<Entry> data){
    	
		mEntries.clear();
		String ospol;
		mEntries.addAll(data);
		
		// An empty list from the parser also ends the activity with result 11 once the dialog is
		// dismissed.
		if (mEntries.size()==0)
		{
			AlertDialog.Builder download = new AlertDialog.Builder(PodminkyActivity.this)
					.setTitle("Internetové připojení")
					.setMessage("Pro načtení podmínek soutěže je nutné se připojit k internetu.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dlg, int sumthin) {
							 	setResult(11);	
							 	finish();  
							}
						}
				);

			download.show();              			
		} else {
	
			// Only the first entry's text is shown, loaded as ready-made HTML.
			Entry ent = mEntries.get(0);		
			ospol = ent.text;
			
		String html = ospol;
		browser.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }
    
    // Downloads XML from the given URL and parses it.
    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        PodminkyParser xmlParser = new PodminkyParser();
        List<Entry> entries = null;
        
        try {
            // The stream is closed both here in finally and inside PodminkyParser.parse.
            stream = downloadUrl(urlString);
            Log.i("TICKETKA DEBUG", "NACTENY TEXT: "+ stream);
            entries = xmlParser.parse(stream);
        } finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (stream != null) {
                stream.close();
            }
        }
        return entries;
    }
	
	private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A read that stalls for 10 seconds or a connect that takes 15 raises an IOException,
        // which the task turns into the no-connection dialog.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        // Starts the query
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }    
}
