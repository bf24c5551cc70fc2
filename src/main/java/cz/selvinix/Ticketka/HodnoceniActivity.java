/*
 * Shows a rating screen for one venue taken from a list passed in the intent, and sends the user's
 * star rating and comment to a server. onCreate reads the list and the selected index, shows that
 * entry through HodnoceniAdapter, and wires five star buttons and a cancel button that all write
 * the shared field hodnoceni. The send button starts HodnoceniTask, which reads the current user's
 * id and email from the local SQLite profile database, posts a multipart form and returns the
 * response body. onPostExecute hands that body to endActionHodnoceni, which shows a result dialog.
 * Back, the up arrow, a confirmed success and a child result of 1 each finish with result code 1.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HodnoceniActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	
	ListView list;
	HodnoceniAdapter adapter;
	RelativeLayout content;
	Activity context;
	ProgressBar progressBar;
	EditText textField;
	SAutoBgButton odeslatButton;
	SAutoBgButton cancelButton;
	ProgressBar load;
	SAutoBgButton star1;
	SAutoBgButton star2;
	SAutoBgButton star3;
	SAutoBgButton star4;
	SAutoBgButton star5;
	/**
	 * Index of the rated entry in data, parsed from the "index" extra; the adapter uses it to pick
	 * its single row and the task uses it for provozovna_id.
	 */
	int num;
	/**
	 * The screen's own list, filled in onCreate with the entries from the "data" extra.
	 */
	List<RestauraceParser.Entry> data = new ArrayList<RestauraceParser.Entry>();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_hodnoceni);
        
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.show();        
        
        getIntent().getExtras();
        // The "data" extra must be an ArrayList of entries and "index" a decimal string such as
        // "3", giving num = 3; a non-numeric string makes parseInt throw NumberFormatException.
        ArrayList<RestauraceParser.Entry> data2 = (ArrayList<RestauraceParser.Entry>) getIntent().getSerializableExtra("data");
        data.addAll(data2);
        num = Integer.parseInt(getIntent().getStringExtra("index"));

             
        context = this;
        
        ab.setTitle("     Hodnocení");
          
        progressBar = (ProgressBar)findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.INVISIBLE);
        
        textField = (EditText)findViewById(R.id.textKomentare);
        
        content = (RelativeLayout)findViewById(R.id.content);
        
        RelativeLayout stars = (RelativeLayout)findViewById(R.id.starsLayout);
        // Each of these touch listeners takes focus off the comment field when the user touches
        // elsewhere, and returns false so the touched view still handles the event normally.
        stars.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				textField.clearFocus();
				return false;
			}
		});
        
        content.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				textField.clearFocus();
				return false;
			}
		});
        
	    list = (ListView)findViewById(R.id.list);
	    content.setVisibility(View.VISIBLE);
	    
	    list.setOnItemClickListener(this);
	    list.setDividerHeight(0); 
	    list.setCacheColorHint(0);
	    
	    
	    list.setVisibility(View.INVISIBLE);
	    list.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				textField.clearFocus();
				return false;
			}
		});
	    
	    
	    // The adapter is given the whole list plus num, but it always shows just the one entry at
	    // num.
	    adapter=new HodnoceniAdapter(data, this, num);        
	    list.setAdapter(adapter);  
	    
	    // Zero means no star is chosen; sending without tapping a star posts the value 0.
	    hodnoceni = 0;
	    
	    // The spinner is shown here and hidden again at the end of onCreate in the same pass,
	    // because nothing loads asynchronously in between.
	    load = (ProgressBar)findViewById(R.id.progressBar1);
	    load.setVisibility(View.VISIBLE);
	    
	    TextView text1 = (TextView)findViewById(R.id.text1);
	    
	     Typeface myFont =  Typeface.createFromAsset(getAssets(),"BebasNeue.otf");
		 
		 text1.setTypeface(myFont);
		 
		 odeslatButton = (SAutoBgButton)findViewById(R.id.odeslatButton);
		 // Hiding the send button while the request runs stops a second tap from starting a
		 // parallel task; endActionHodnoceni shows the button again.
		 odeslatButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				
				 progressBar.setVisibility(View.VISIBLE);
				 odeslatButton.setVisibility(View.INVISIBLE);
				 new HodnoceniTask().execute("");
			 }
		 });
		 
		 odeslatButton.setTypeface(myFont);
		 
		 text1.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					textField.clearFocus();
					return false;
				}
			});
		 
		 star1 = (SAutoBgButton) findViewById(R.id.star1);
		 star2 = (SAutoBgButton) findViewById(R.id.star2);
		 star3 = (SAutoBgButton) findViewById(R.id.star3);
		 star4 = (SAutoBgButton) findViewById(R.id.star4);
		 star5 = (SAutoBgButton) findViewById(R.id.star5);
		 
		 cancelButton = (SAutoBgButton) findViewById(R.id.cancelButton);
		 
		 // Cancel turns all five stars back to the unselected image and resets the rating to 0.
		 cancelButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				star1.setBackgroundResource(R.drawable.starhodnoceni);
				star2.setBackgroundResource(R.drawable.starhodnoceni);
				star3.setBackgroundResource(R.drawable.starhodnoceni);
				star4.setBackgroundResource(R.drawable.starhodnoceni);
				star5.setBackgroundResource(R.drawable.starhodnoceni);
				hodnoceni = 0;
			 }
		 });
		 
		 // Each star handler highlights stars 1 to k, clears the rest and stores k. For example,
		 // tapping star 3 after star 5 leaves stars 1 to 3 lit, turns 4 and 5 off, and sets
		 // hodnoceni to 3.
		 star1.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				star1.setBackgroundResource(R.drawable.starhodnoceniselected);
				star2.setBackgroundResource(R.drawable.starhodnoceni);
				star3.setBackgroundResource(R.drawable.starhodnoceni);
				star4.setBackgroundResource(R.drawable.starhodnoceni);
				star5.setBackgroundResource(R.drawable.starhodnoceni);
				hodnoceni = 1;
			 }
		 });
		 
		 star2.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				star1.setBackgroundResource(R.drawable.starhodnoceniselected);
				star2.setBackgroundResource(R.drawable.starhodnoceniselected);
				star3.setBackgroundResource(R.drawable.starhodnoceni);
				star4.setBackgroundResource(R.drawable.starhodnoceni);
				star5.setBackgroundResource(R.drawable.starhodnoceni);
				hodnoceni = 2;
			 }
		 });
		 
		 star3.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				star1.setBackgroundResource(R.drawable.starhodnoceniselected);
				star2.setBackgroundResource(R.drawable.starhodnoceniselected);
				star3.setBackgroundResource(R.drawable.starhodnoceniselected);
				star4.setBackgroundResource(R.drawable.starhodnoceni);
				star5.setBackgroundResource(R.drawable.starhodnoceni);
				hodnoceni = 3;
			 }
		 });
		 
		 star4.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				star1.setBackgroundResource(R.drawable.starhodnoceniselected);
				star2.setBackgroundResource(R.drawable.starhodnoceniselected);
				star3.setBackgroundResource(R.drawable.starhodnoceniselected);
				star4.setBackgroundResource(R.drawable.starhodnoceniselected);
				star5.setBackgroundResource(R.drawable.starhodnoceni);
				hodnoceni = 4;
			 }
		 });
		 
		 star5.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				star1.setBackgroundResource(R.drawable.starhodnoceniselected);
				star2.setBackgroundResource(R.drawable.starhodnoceniselected);
				star3.setBackgroundResource(R.drawable.starhodnoceniselected);
				star4.setBackgroundResource(R.drawable.starhodnoceniselected);
				star5.setBackgroundResource(R.drawable.starhodnoceniselected);
				hodnoceni = 5;
			 }
		 });
	    
	    load.setVisibility(View.INVISIBLE);
	    list.setVisibility(View.VISIBLE);
	    odeslatButton.setVisibility(View.VISIBLE);

      
    }
    
    /**
     * Current rating from 0 to 5. The star and cancel handlers write it on the UI thread, and
     * HodnoceniTask reads it when it builds the request.
     */
    int hodnoceni = 0;
		
		/**
		 * The string argument to execute is ignored. doInBackground returns the server's response
		 * body, or "" when the request throws.
		 */
		private class HodnoceniTask extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... urls) {

				String response = "";
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost("http://ratings.example/widget/mobile/addHodnoceni.php");
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				// Opens the app's profile database at a fixed path in read-write mode; the
				// database file must already exist there.
				String DATABASE_NAME = "Profily30.sqlite";
				String DB_PATH = "/data/data/cz.selvinix.Ticketka/databases/";
				SQLiteDatabase db = null;
				Cursor pomCursor = null;
				db = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null,
				        SQLiteDatabase.OPEN_READWRITE);
				try {
					// Takes the first row, by lowest IDuzivatele, among rows marked last="1";
					// column 0 is sent as user_id and column 1 (email) as user_name.
					pomCursor = db.rawQuery("SELECT IDuzivatele, email FROM Coords WHERE last=\"1\" ORDER BY IDuzivatele", null);
					pomCursor.moveToFirst();
					// Concatenating with "" turns a null column value into the text "null" instead
					// of passing null to StringBody.
					entity.addPart("user_id", new StringBody(""+pomCursor.getString(0)));
					entity.addPart("user_name", new StringBody(""+pomCursor.getString(1)));
					entity.addPart("hodnoceni", new StringBody(""+hodnoceni));
					entity.addPart("text", new StringBody(""+textField.getText().toString()));
					
					entity.addPart("provozovna_id", new StringBody(""+data.get(num).id));
					
				} catch (UnsupportedEncodingException e) {
					
					// If StringBody throws, the remaining parts are not added, and the entity is
					// still sent with only the parts added before the failure.
					e.printStackTrace();
				}
				
				httpPost.setEntity(entity);

				// If you need to capture the server's response...
				
				try { 
					// A protocol or I/O failure leaves response as "", so endActionHodnoceni will
					// show the error dialog.
					HttpResponse response2 = httpClient.execute(httpPost,localContext);
					response = EntityUtils.toString(response2.getEntity());
				} catch (ClientProtocolException e) {
					
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
				
				
				db.close();
				pomCursor.close();
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				
				// Runs on the UI thread, so the result can safely show dialogs and change views.
				endActionHodnoceni(result);

			}
		}
	
	private void endActionHodnoceni(String vysledek)
	{
		// Only a body that is exactly "ok" counts as success; anything else, including "" or "ok"
		// with a trailing newline, shows the error dialog.
		if(!vysledek.equals("ok"))
		{
			final AlertDialog.Builder viewDetailsDialO = new AlertDialog.Builder(HodnoceniActivity.this);
			viewDetailsDialO.setTitle("Uložení hodnocení").setMessage("Došlo k chybě při uložení hodnocení. Zkontrolujte prosím internetové připojení a zkuste to znovu.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(final DialogInterface dlg, final int sumthin) {
		        }
		    }).show();
		}
		else
		{
			final AlertDialog.Builder viewDetailsDialO = new AlertDialog.Builder(HodnoceniActivity.this);
			viewDetailsDialO.setTitle("Uložení hodnocení").setMessage("Uložení hodnocení proběhlo úspěšně.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(final DialogInterface dlg, final int sumthin) {

		        	// The screen closes with result 1 only after the user dismisses the success
		        	// dialog, not when the response arrives.
		        	setResult(1);
					finish();
		        		    	
		        }
		    }).show();
		}
		// Runs after either dialog is shown, hiding the spinner and restoring the send button so
		// the user can try again after an error.
		progressBar.setVisibility(View.INVISIBLE);
		odeslatButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // A child screen that returns 1 makes this screen also finish with 1, so a stack of such
	    // screens closes together.
	    if(resultCode == 1)
	    {
	    	setResult(1);
	    	finish();
	    }
	  }
	
	@Override
	  public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu){
	    Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
	    // Returning true keeps the options menu displayable; the log line records each
	    // preparation.
	    return true;
	  }

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	  }
	  
	@Override
		public boolean onOptionsItemSelected(MenuItem item){
			super.onOptionsItemSelected(item);
			
			switch (item.getItemId()) {
			
			// The up arrow behaves like back: it finishes with result 1.
			case android.R.id.home:
				
				setResult(1);
				finish();
				break;
			
			
			}
			// Reports every item as handled, including ids not matched above.
			return true;

		}
		
		
		@Override
		public void onResume() {
		    super.onResume();
		}
		  
		  /**
		   * Returns true when there is an active network that is connected or connecting; it
		   * returns false when there is no active network.
		   */
		  public boolean isOnline() {
		        ConnectivityManager cm =
		            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		        NetworkInfo netInfo = cm.getActiveNetworkInfo();
		        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		            return true;
		        }
		        return false;
		    }
	  
	 
    
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

    public void onNothingSelected(AdapterView<?> parent) {
    	
    }
    
    
    @Override
    public void onBackPressed() {
    	
    	// Replaces the default canceled result with 1, so the caller sees the same code as for up
    	// and for a confirmed success.
    	setResult(1);
		finish();
    }
}
