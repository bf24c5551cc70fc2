/*
 * Shows the current user's ticket statistics for the current month. onCreate reads the row of the
 * local Coords table marked last=1, zeroes its monthly counters when the stored month is not the
 * calendar month, then starts LoginTask with a GET URL carrying the user's ID. LoginTask downloads
 * and parses the XML reply off the UI thread, and onPostExecute passes the entries to
 * endActionPrihlaseni, which fills the WebView and labels and reveals the layout that is hidden
 * until then. endActionLogin applies a server reply for a meal exchange to the stored counters and
 * refreshes the exchange button and counter labels.
 */
package cz.selvinix.Ticketka;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers itself as the click listener so onClick can react to obedButton.
 */
public class MojeTicketkyActivity extends SherlockActivity implements View.OnClickListener{

	public static final int MENU_REFRESH = 1;
	public static final int MENU_MAP = 2;

	
	WebView web;
	
	private Handler m_handler;
	  /**
	   * Delay in milliseconds between two runs of m_statusChecker.
	   */
	  private int m_interval = 100; 

	ProgressBar load; 
	ImageView pozadi;
	public static final int SPLASH_TIMEOUT = 1500;
	RelativeLayout mainLayout;
	SAutoBgButton obedButton;

	TextView kecyLabel, goldLabelMesic, classicLabelMesic, goldXLabelMesic, classicXLabelMesic;
	TextView classicLabel, goldLabel, goldXLabel, classicXLabel, mesicNadpis;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_mojeticketky);

		ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
	    // The leading spaces pad the title text inside the action bar.
	    actionBar.setTitle("     Moje Ticketky");


		
		
		actionBar.show();

	    // The same asset font is loaded again in endActionPrihlaseni for the labels filled there.
	    Typeface font = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");

	    
	    
	    mesicNadpis = (TextView) findViewById(R.id.mesicNadpisLabel);
	    

	    kecyLabel = (TextView) findViewById(R.id.kecyLabel);    	   	  
	    

	    mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
	    // Kept invisible until endActionPrihlaseni has data, so the user never sees empty labels.
	    mainLayout.setVisibility(View.INVISIBLE);
	    
	    web = (WebView) findViewById(R.id.web);
	    
	    
	    web.setHorizontalScrollBarEnabled(false);
	    web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    
        // Setting a WebViewClient makes the WebView load followed links itself instead of passing
        // them to another app.
        web.setWebViewClient(new WebViewClient(){
        	  
               @Override
               public void onPageFinished(WebView view, String url){
            	   //does nothing
               }
         });
     
	    
	    
	    
	    load = (ProgressBar) findViewById(R.id.progressBar1);
	    // The spinner is hidden again on success, on an empty result and on a failed download.
	    load.setVisibility(View.VISIBLE);
	    
	    

	    goldLabel = (TextView) findViewById(R.id.goldLabel);	    
	    goldLabel.setTypeface(font);
	    
	    goldXLabel = (TextView) findViewById(R.id.goldXLabel);	   
	    goldXLabel.setTypeface(font);
	    
	    
	    classicXLabel = (TextView) findViewById(R.id.classicXLabel);	   
	    classicXLabel.setTypeface(font);


	    
	    // Opened read-write because the monthly reset below may update the row.
	    SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null,
                SQLiteDatabase.OPEN_READWRITE);
        // The row with last=1 is the active profile; moveToFirst and getString below expect at
        // least one such row.
        Cursor pomCursor = db.rawQuery("SELECT mesic, IDuzivatele FROM Coords WHERE last=1", null);
        


	    
	    Calendar c = Calendar.getInstance(); 
	    // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, the scale stored in mesic;
	    // March gives 2 + 1 = 3.
	    int mesic = c.get(Calendar.MONTH) + 1;
	    
	    pomCursor.moveToFirst();
	    // Concatenating with an empty string turns a null ID into the text "null".
	    String idUzivatele = ""+pomCursor.getString(1);
	    Log.w("TICKETKA DEBUG", "MESIC: "+mesic);
	    // Example: stored mesic 2 in March gives 2 != 3, so both monthly counters become 0 and
	    // mesic becomes 3. The user ID is pasted into the where clause as raw text.
	    if(Integer.parseInt(pomCursor.getString(0)) != mesic){
	    	ContentValues values = new ContentValues();
	        values.put("zlatychMesicne", 0);
	        values.put("normalnichMesicne", 0);
	        values.put("mesic", mesic);
	    	db.update("Coords", values, "IDuzivatele="+pomCursor.getString(1), null);
	    }
	    pomCursor.close();
	    
	    
	    
        // Re-reads the counters after a possible reset; the values are only written to the log.
        pomCursor = db.rawQuery("SELECT zlatychMesicne, normalnichMesicne, zlatych, normalnich FROM Coords WHERE last=1", null);
        
        pomCursor.moveToFirst();
        Log.i("TICKETKA DEBUG", "VYBRANO zlatychMesicne "+Integer.parseInt(pomCursor.getString(0)));
        Log.i("TICKETKA DEBUG", "VYBRANO normalnichMesicne "+Integer.parseInt(pomCursor.getString(1)));
        Log.i("TICKETKA DEBUG", "VYBRANO zlatych "+Integer.parseInt(pomCursor.getString(2)));
        Log.i("TICKETKA DEBUG", "VYBRANO normalnich "+Integer.parseInt(pomCursor.getString(3)));

        pomCursor.close();

        
        // The database is closed before the network request starts, so the task does not hold it
        // open.
        db.close();
	    
	    String urlString = "http://api.example/mobile_2014/vrat_poradi_android.php";
			
		
		

		
			urlString += "?uzivatel="+idUzivatele;
		
		
		
		// The finished URL is handed to LoginTask as its only parameter.
		Log.w("TICKETKA", "URL: "+urlString);

		// Instantiate the custom LoginTask()
		new LoginTask().execute(urlString);

	    
	}
	
	/**
	 * Uses only the first entry of the list; an empty list shows the same connection dialog as a
	 * failed download.
	 */
	private void endActionPrihlaseni(List<PrihlaseniParser.EntryPrihlaseni> vysledky){
		if(vysledky.size()>0){
			PrihlaseniParser.EntryPrihlaseni celkemEntry = vysledky.get(0);
			
			// Indexed with mesic - 1, so months 1 to 12 map to positions 0 to 11; 12 selects the
			// last name.
			String mesice[] = {"LEDEN","ÚNOR","BŘEZEN","DUBEN","KVĚTEN","ČERVEN","ČERVENEC","SRPEN","ZÁŘÍ","ŘÍJEN","LISTOPAD","PROSINEC"};
			 
			Log.d("BRNO", "MESIC je: "+celkemEntry.mesic);
            // The base URL lets relative image paths in the HTML resolve against the app's
            // drawable resources.
            web.loadDataWithBaseURL("file:///android_res/drawable/", celkemEntry.htmlStatistiky, "text/html", "utf-8", null);
            // Alpha 0 makes the WebView background transparent so the layout behind shows through.
            web.setBackgroundColor(0x00000000);
            
			
		    // A month outside 1 to 12 makes the array access throw.
		    goldLabel.setText("Moje Ticketky za "+mesice[celkemEntry.mesic-1]);

		    load.setVisibility(View.INVISIBLE);
		    
		    mainLayout.setVisibility(View.VISIBLE);
			

		    Typeface font = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		    
		    mesicNadpis.setTypeface(font);
		    
		    if(celkemEntry.classic == null)
		    	Log.w("TICKETKA", "DOPICEEEE CLASSIC JE NULL!!!!");
		    
		    // A null gold or classic value is shown as the text "null×", because the check above
		    // only logs.
		    goldXLabel.setText(celkemEntry.gold+"×");
		    classicXLabel.setText(celkemEntry.classic+"×");
		    kecyLabel.setText("");
		    kecyLabel.setTypeface(font);
		    web.setVisibility(View.VISIBLE);
		    
		    // Values kept in fields for the activity to use after the data has loaded.
		    vyhrava = celkemEntry.vyhrava;
		    
		    wantedProgress = celkemEntry.umisteni;
		    
		    kecyLabel.setText("Sbírej Ticketky každý pracovní den a získej okamžitou výhru až 500Kč.");

		}
		else{
			
			// The dialog's OK button only dismisses it; the layout stays hidden.
			new AlertDialog.Builder(this)
		    .setTitle("Internetové připojení")
		    .setMessage("Pro přihlášení je nutné se připojit k internetu. Připojte se prosím a opakujte přihlášení.")
		    .setNeutralButton("OK", new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dlg, int which) {
							
						}
					})
		    .show();
			
			
			 load.setVisibility(View.INVISIBLE);
		}

	}
	
	private class LoginTask extends
		AsyncTask<String, Void, List<PrihlaseniParser.EntryPrihlaseni>> {

	// Uses AsyncTask to download and parse the XML feed away from the main
	// UI thread. The parsed entries are handed to endActionPrihlaseni in
	// onPostExecute; null means the download or parsing failed.
	@Override
	protected List<PrihlaseniParser.EntryPrihlaseni> doInBackground(String... urls) {

		// urls comes from the execute() call: urls[0] is the url.
		List<PrihlaseniParser.EntryPrihlaseni> entries = null;
		// Both exceptions are caught here, so entries stays null and onPostExecute treats that as
		// a failure.
		try {

			Log.i("TICKETKA DEBUG", "" + urls[0]);
			entries = loadXmlFromNetworkPrihlaseni(urls[0]);

		} catch (IOException e1) {

		} catch (XmlPullParserException e1) {

		}

		return entries;
	}

	@Override
	protected void onPostExecute(List<PrihlaseniParser.EntryPrihlaseni> result) {
		Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
		// A null result hides the spinner and shows the dialog; the main layout is never revealed.
		if (result == null) {

			new AlertDialog.Builder(MojeTicketkyActivity.this)
					.setTitle("Internetové připojení")
					.setMessage(
							"Pro přihlášení je nutné se připojit k internetu. Připojte se prosím a opakujte přihlášení.")
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int which) {
								}
							}).show();

			load.setVisibility(View.INVISIBLE);

		} else {

			Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());
			endActionPrihlaseni(result);

		}

	}

}

/**
 * Errors from the download or the parser propagate to doInBackground; the finally block closes the
 * stream in both cases.
 */
private List<PrihlaseniParser.EntryPrihlaseni> loadXmlFromNetworkPrihlaseni(String urlString)
		throws XmlPullParserException, IOException {
	InputStream stream = null;
	// Instantiate the parser
	PrihlaseniParser xmlParser = new PrihlaseniParser();
	List<PrihlaseniParser.EntryPrihlaseni> entries = null;

	try {
		stream = downloadUrl(urlString);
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

	/*SERVER CONECTION*/
	private InputStream downloadUrl(String urlString) throws IOException {

		// A malformed URL string throws MalformedURLException, which is an IOException and so ends
		// in the null-result path.
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Waits at most 10 s for data and 15 s to connect; a timeout surfaces as an IOException.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		// Starts the query
		conn.connect();
		// An HTTP status of 400 or above makes getInputStream throw an IOException. The caller
		// owns the returned stream and must close it.
		InputStream stream = conn.getInputStream();
		return stream;
	}
	
	/**
	 * Absolute path inside the app's private data directory; onCreate and endActionLogin join it
	 * with DATABASE_NAME.
	 */
	private static final String DB_PATH = "/data/data/cz.selvinix.Ticketka/databases/";

	private static final String DATABASE_NAME = "Profily30.sqlite";
	
	double wantedProgress = 0;
	
	int vyhrava = 0;
	
	
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) { 
    	 Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
         // Returning true lets the menu be shown.
         return true;
     }
     
     
     @Override
     public boolean onCreateOptionsMenu (Menu menu) {	 
    	Log.d("TICKETKA DEBUG", "CREATE OPTIONS MENU");
 		
 		return super.onCreateOptionsMenu(menu);
     }

 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		// The home arrow enabled in onCreate arrives as android.R.id.home and closes the activity.
 		// Every item is reported as handled.
 		super.onOptionsItemSelected(item);
 		switch (item.getItemId()) {
 		case android.R.id.home:
 			finish();
 			break;
 			
 		}
 		return true;
 	}

	@Override
	public void onClick(View v) {
		// An empty URL makes new URL throw, so the task returns null and the connection dialog
		// appears.
		if(v == obedButton){
			String urlString = "";
		    new LoginTask().execute(urlString);
		}
	}
	
	void updateStatus(){
	     
	}
	
	/**
	 * Each run calls updateStatus and then reposts itself after m_interval ms, so the loop
	 * continues until stopRepeatingTask. m_handler must be assigned before the first run.
	 */
	Runnable m_statusChecker = new Runnable() {
	  @Override 
	  public void run() {
		        updateStatus(); 
	        m_handler.postDelayed(m_statusChecker, m_interval);
	  }
	};//runnable

	  /**
	   * Starts repeating the task manually
	   */
	  void startRepeatingTask() {

		  // The first run happens at once on the calling thread; later runs come from the handler
		  // queue.
		  m_statusChecker.run(); 

	  }

	  /**
	   * Stops the repeating task
	   */
	  void stopRepeatingTask() {
		  Log.w("TICKETKA WARNING", "STOP REPEATING TASKS");
		  m_handler.removeCallbacks(m_statusChecker);
		  // Passing null clears every callback and message queued on this handler, not only
		  // m_statusChecker.
		  m_handler.removeCallbacksAndMessages(null);

	  }
	  
	  /**
	   * "KO" only shows a refusal and changes nothing. Any other reply counts as an exchange:
	   * meals +1, classic monthly -5, gold monthly -1. Example: 1 gold and 7 classic become 0 and
	   * 2.
	   */
	  private void endActionLogin(String response){
		  SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null,
		            SQLiteDatabase.OPEN_READWRITE);
		    Cursor pomCursor;
		        
		        pomCursor = db.rawQuery("SELECT IDuzivatele, heslo, ziskaneObedy, normalnichMesicne, zlatychMesicne FROM Coords WHERE last=1", null);
		        
		        pomCursor.moveToFirst();
		        
		        if(response.equals("KO")){
		        	
		        	new AlertDialog.Builder(this)
		    	    .setTitle("Zisk oběda")
		    	    .setMessage("Oběd nelze získat. Pro výměnu Ticketek za oběd je třeba mít 1x Ticket Special a 5x Ticket Classic.")
		    	    .setNeutralButton("OK", new DialogInterface.OnClickListener() {							
		    						@Override
		    						public void onClick(DialogInterface dlg, int which) {
		    							
		    						}
		    					})
		    	    .show();
		        	
		        }
		        else{
		        
		        Calendar c = Calendar.getInstance(); 
		        int mesic = c.get(Calendar.MONTH) + 1;
		        
		        ContentValues values = new ContentValues();
		        // Counters are written back as strings and read back with Integer.parseInt.
		        values.put("ziskaneObedy", ""+(Integer.parseInt(pomCursor.getString(2))+1));
		        values.put("normalnichMesicne", ""+(Integer.parseInt(pomCursor.getString(3))-5));
		        values.put("zlatychMesicne", ""+(Integer.parseInt(pomCursor.getString(4))-1));
		        values.put("mesic", mesic);
		    	db.update("Coords", values, "IDuzivatele="+pomCursor.getString(0), null);
		    	
		    	//received greeting from server           	

				 if(response.equals("OK 1")){
					 
					 // "OK 1" shows the win dialog; any other non-"KO" reply shows the
					 // contest-entry dialog.
					 new AlertDialog.Builder(this)
		    		    .setTitle("Výhra")
		    		    .setMessage("Gratulejeme! Získal jsi výhru v hodnotě 1000 Kč. Informace, jak si výhru vyzvednout, ti budou zaslány na email.")
		    		    .setNeutralButton("OK", new DialogInterface.OnClickListener() {							
		    							@Override
		    							public void onClick(DialogInterface dlg, int which) {
		    								
		    							}
		    						})
		    		    .show();
					 
					 
				 }
				 else{
					 new AlertDialog.Builder(this)
		    		    .setTitle("Soutěž")
		    		    .setMessage("Byl jsi zařazen do soutěže o měsíční výhru 1000 Kč. O tom, zda jsi vyhrál, budeš informován na email.")
		    		    .setNeutralButton("OK", new DialogInterface.OnClickListener() {							
		    							@Override
		    							public void onClick(DialogInterface dlg, int which) {

		    							}
		    						})
		    		    .show();
				 }
		    	
		    	
		    	pomCursor.close();
		            
		    	// Re-reads the counters after the update so the labels show the new values.
		    	pomCursor = db.rawQuery("SELECT zlatychMesicne, normalnichMesicne, zlatych, normalnich FROM Coords WHERE last=1", null);
		        
		        pomCursor.moveToFirst();
		        
		        // The button is enabled only with at least 1 gold and 5 classic this month; 0 gold
		        // and 2 classic disable it and show the zisknedostatek image.
		        if((Integer.parseInt(pomCursor.getString(0)) > 0 && Integer.parseInt(pomCursor.getString(1)) > 4)){
		           	pozadi.setImageResource(R.drawable.ziskdostatek);
		        	obedButton.setEnabled(true);
		        }
		        else{
		        	obedButton.setEnabled(false);
		        	pozadi.setImageResource(R.drawable.zisknedostatek);
		        }
		        
		        
		        if(Integer.parseInt(pomCursor.getString(0))>0){
		        	
		        	
		        	goldXLabelMesic.setText("OK");
		        	
		        }
		        else{
		        	// Shows how many gold tickets are still missing: 1 - 0 gives "1×".
		        	goldXLabelMesic.setText((1-Integer.parseInt(pomCursor.getString(0)))+"×");        	
		        }
		        
		        // Shows the missing classic tickets: with 2 stored, 5 - 2 gives "3×".
		        if(Integer.parseInt(pomCursor.getString(1))>4){
		        	classicXLabelMesic.setText("OK");
		        	
		        }
		        else
		        	classicXLabelMesic.setText((5-Integer.parseInt(pomCursor.getString(1)))+"×");
		            
		            // Overall totals, not the monthly counters.
		            goldXLabel.setText(Integer.parseInt(pomCursor.getString(2))+"×");
		            classicXLabel.setText(Integer.parseInt(pomCursor.getString(3))+"×");
		        
		    	}
		        // Closes whichever cursor is current: the first query's after "KO", otherwise the
		        // re-read one.
		        pomCursor.close();
		    	db.close();
	  }

}
