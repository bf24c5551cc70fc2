/*
 * Runs a login screen that checks an email and password either offline, against rows of a local
 * SQLite table Coords, or online through a chain of HTTP requests, and then opens TabActivity.
 * onCreate makes sure the database file exists, copying it from assets when it is missing, and
 * fills the email field from the row marked last=1. onClick picks a path by connectivity: offline
 * it compares a SHA-1 hex hash with stored rows; online LoginTask fetches a status,
 * endActionPrihlaseni acts on it, DownloadXmlTask fetches the profile and endAction stores it and
 * routes to TabActivity or PodminkyActivity. The result codes those screens return drive
 * PodminkyTask or DeleteTask from onActivityResult. The fields loginPole, hesloPole, IDziskane and
 * mEntries are shared state read by these asynchronous steps, so they must keep their values until
 * the chain ends.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * Email input; its text is the key for database lookups and is sent URL-encoded in every
	 * request.
	 */
	EditText loginPole;
	/**
	 * Password input; each step hashes its current text again with SHA1 instead of keeping the
	 * hash, so the text must stay unchanged while requests run.
	 */
	EditText hesloPole;
	Button loginButton;
	Button restauraceButton;
	Button provozovnyButton;
	
	/**
	 * Always this activity; the dialog builders in endAction and DownloadXmlTask use it as their
	 * context.
	 */
	Activity context;
	
	/**
	 * Absolute path to the app's databases directory; every open in this class joins it with
	 * DATABASE_NAME.
	 */
	private static final String DB_PATH = "/data/data/cz.selvinix.Ticketka/databases/";
	  
	  /**
	   * Serves both as the file name under DB_PATH and as the asset name that copyDataBase reads.
	   */
	  private static final String DATABASE_NAME ="Profily30.sqlite";
	
	/**
	 * Shown in place of loginButton while a request runs; each end path of the chain swaps the two
	 * back.
	 */
	ProgressBar loading;
	
	/**
	 * Profile entries from the last DownloadXmlTask; endActionPodminky reads mEntries.get(0).id,
	 * so endAction must have filled it first.
	 */
	List<ProfilParser.Entry> mEntries = new ArrayList<ProfilParser.Entry>();
	
	/**
	 * User id taken from the third token of a login status whose second token is 1; stays 0 until
	 * then, and DeleteTask and the local deletes use it.
	 */
	int IDziskane;
	
	/** Called when the activity is first created. */

	
    @Override
    public void onCreate(Bundle icicle) {

		// The layout must be set before any findViewById call below, or each lookup returns null.
		super.onCreate(icicle);
		
		Log.d("LoginActivity", "CREATE");
        
        setContentView(R.layout.activity_login);
        
        context = this;
		
		loginPole = (EditText) findViewById(R.id.loginField);
		hesloPole = (EditText) findViewById(R.id.hesloField);
		loginButton = (Button) findViewById(R.id.loginButton);
		loading = (ProgressBar) findViewById(R.id.progressBar1);
		
		// Starts idle: progress hidden and the login button visible.
		loading.setVisibility(View.INVISIBLE);
		loginButton.setVisibility(View.VISIBLE);
		
		// Both cursors stay hidden until a field is touched or typed into.
		loginPole.setCursorVisible(false);
		hesloPole.setCursorVisible(false);
		
		// Touching the background clears focus from both fields and hides the keyboard; returning
		// false lets the touch carry on to other handlers.
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
		mainLayout.setOnTouchListener(new View.OnTouchListener() {  
            public boolean onTouch(View v, MotionEvent m) {  
            	
            	hesloPole.setCursorVisible(false);
            	hesloPole.clearFocus();
            	
            	loginPole.setCursorVisible(false);
        		loginPole.clearFocus();
            	
            	InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
            	mgr.hideSoftInputFromWindow(loginPole.getWindowToken(), 0);
            	
                InputMethodManager mgr2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
            	mgr2.hideSoftInputFromWindow(hesloPole.getWindowToken(), 0);
              
                return false;  
            }  
        });
		
		// The header image gets the same dismiss behaviour as the background, so a touch there
		// also closes the keyboard.
		ImageView titleGrafika = (ImageView) findViewById(R.id.hlavicka);
		titleGrafika.setOnTouchListener(new View.OnTouchListener() {  
            public boolean onTouch(View v, MotionEvent m) {  
            	
            	hesloPole.setCursorVisible(false);
            	hesloPole.clearFocus();
            	
            	loginPole.setCursorVisible(false);
        		loginPole.clearFocus();
            	
            	InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
            	mgr.hideSoftInputFromWindow(loginPole.getWindowToken(), 0);
            	
                InputMethodManager mgr2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
            	mgr2.hideSoftInputFromWindow(hesloPole.getWindowToken(), 0);
              
                return false;  
            }  
        });
		
		// On finger lift the cursor is shown and the caret moved to the end; returning false keeps
		// the normal focus and keyboard handling of the field.
		loginPole.setOnTouchListener(new View.OnTouchListener() {  
            public boolean onTouch(View v, MotionEvent m) {  
            	
            	if (m.getAction() == android.view.MotionEvent.ACTION_UP){  
            		loginPole.setCursorVisible(true);
                	loginPole.setSelection(loginPole.getText().toString().length());	
                }  
                return false;  
            }  
        });
		
		// Any key other than code 66 reveals the cursor at the end of the text. On ENTER key-down
		// the password field gets its cursor shown at its end, and only that event returns true so
		// this field does not handle it further; ENTER key-up returns false.
		loginPole.setOnKeyListener(new View.OnKeyListener() {  
            public boolean onKey(View v, int keyCode, KeyEvent event) { 
            	
            	boolean click = false;
            	
            	if (keyCode != 66){
            		loginPole.setCursorVisible(true);
            		loginPole.setSelection(loginPole.getText().toString().length());	
            	}
            	
            	Log.e("TICKETKA DEBUG", "KEYCODE " + keyCode);
            	
            	if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                	Log.e("TICKETKA DEBUG", "SCHOVANI " + keyCode);
                	
                	hesloPole.setCursorVisible(true);
                	hesloPole.setSelection(hesloPole.getText().toString().length());
                	
                	click = true;
                	
            	} 
            	
                return click;  
            }  
        });
		
		hesloPole.setOnTouchListener(new View.OnTouchListener() {  
            public boolean onTouch(View v, MotionEvent m) {  
            	
            	if (m.getAction() == android.view.MotionEvent.ACTION_UP){  
            		hesloPole.setCursorVisible(true);
                	hesloPole.setSelection(hesloPole.getText().toString().length());	
                }  
                return false;  
            }  
        });
		
		// Same pattern as the email field, except that ENTER key-down hides the cursor, clears
		// focus and closes the keyboard instead of moving on.
		hesloPole.setOnKeyListener(new View.OnKeyListener() {  
            public boolean onKey(View v, int keyCode, KeyEvent event) { 
            	
            	boolean click = false;
            	
            	if (keyCode != 66){
            		hesloPole.setCursorVisible(true);
            		hesloPole.setSelection(hesloPole.getText().toString().length());	
            	}
            	
            	Log.e("TICKETKA DEBUG", "KEYCODE " + keyCode);
            	
            	if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                	Log.e("TICKETKA DEBUG", "SCHOVANI " + keyCode);
                	
                	hesloPole.setCursorVisible(false);
                	hesloPole.clearFocus();
                	
                	InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
                	mgr.hideSoftInputFromWindow(hesloPole.getWindowToken(), 0);
                	
                	click = true;
            		
            	} 
            	
                return click;  
            }  
        });
		
		// Focus starts on the button, so neither text field holds focus when the screen opens.
		loginButton.requestFocus();
		
		Typeface font = Typeface.createFromAsset(this.getAssets(), "BebasNeue.otf");
		// The cast needs the layout element to be an SAutoBgButton or it throws
		// ClassCastException; this reference replaces the one found earlier.
		loginButton = (SAutoBgButton) findViewById(R.id.loginButton);
		loginButton.setTypeface(font);
		// This activity handles clicks of all three buttons and tells them apart by identity in
		// onClick.
		loginButton.setOnClickListener(this);
		
		restauraceButton = (SAutoBgButton) findViewById(R.id.vyhledavacRestauraci);
		restauraceButton.setOnClickListener(this);
		
		provozovnyButton = (SAutoBgButton) findViewById(R.id.vyhledavacProvozoven);
		provozovnyButton.setOnClickListener(this);
		
		// The title is shown, the home icon hidden and the up arrow enabled; the up press arrives
		// in onOptionsItemSelected as android.R.id.home.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
    	actionBar.setDisplayShowHomeEnabled(false);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle("     Registrace do soutěže");
    	actionBar.show();
    	
    	SQLiteDatabase db;
        Cursor pomCursor;
    	
    	// checkDataBase also deletes an older database file before reporting whether the current
    	// one exists.
    	if (checkDataBase()){
        	Log.w("DATABASE", "DATABASE EXISTS");
            db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            
        } else {
        	
        	// A database opened and closed through DatabaseHelper comes before the copy, which
        	// then writes the asset over DB_PATH+DATABASE_NAME. If the copy throws, the error is
        	// only printed and the open below uses whatever file is there.
        	DatabaseHelper dbHelp = new DatabaseHelper(this);
            SQLiteDatabase dbX = dbHelp.getReadableDatabase();
            dbX.close();
            
            try {
    			copyDataBase();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
            
            Log.w("DATABASE", "DATABASE CREATING");
            
            
            db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            
        }
    	
    	// Scans every row's last column; obsah becomes true if any value is the string "1".
    	pomCursor = db.rawQuery("SELECT last FROM Coords ORDER BY last", null);

        Boolean obsah = false;
        
        if (pomCursor.getCount() != 0) {

            pomCursor.moveToFirst();

            while (!pomCursor.isAfterLast()) {
                                        
                if (pomCursor.getString(0).equals("1")){
                    obsah = true;
                }
                
                pomCursor.moveToNext();
            }
        }
    	
    	pomCursor.close();
    	
    	// When some row is marked, the email of the first row returned for last=1 fills the login
    	// field.
    	if (obsah){
    		
			String[] columns = new String[] { "email" };
        	
        	pomCursor = db.query("Coords", columns, "last=1", null, null, null, null);
        	
        	if (pomCursor.getCount() != 0) {

                pomCursor.moveToFirst();
                loginPole.setText(pomCursor.getString(0));
        	}
        	
        	pomCursor.close();
    		
    	} else {
    		loginPole.setText("");
    	}
    	
    	// The connection is closed here; each later step opens its own connection to the same
    	// file.
    	db.close();
    	
    }
    
    	
	/**
	 * Dispatches on which view was clicked, compared by identity with the stored button
	 * references.
	 */
	public void onClick(View v) {
		
		if (v == loginButton){
			
			// Both fields must be non-empty; otherwise a dialog asks for email and password and
			// nothing else runs.
			if (!loginPole.getText().toString().equals("") && !hesloPole.getText().toString().equals("")){
				
				// Offline path: login works only for an account whose row and hash were stored by
				// an earlier online login in endAction.
				if (!isOnline()) {
		    		
					SQLiteDatabase db;
	            	Cursor pomCursor;
					
					db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
					
					// All rows are read so the loop can compare email and stored hash in Java.
					pomCursor = db.rawQuery("SELECT email, heslo, odsouhlasenePodminky FROM Coords ORDER BY email", null);
		    		
		    		// Stays null if hashing throws; then no stored hash equals it and the offline
		    		// login fails with the connection dialog.
		    		String hash = null;
		    		try {
		    			hash = SHA1(""+hesloPole.getText().toString());
		    			Log.d("HASH!!!!!!!!!!!!", SHA1("j"));
		    			
		    		} catch (NoSuchAlgorithmException e) {
		    			e.printStackTrace();
		    		} catch (UnsupportedEncodingException e) {
		    			e.printStackTrace();
		    		}

		            Boolean obsah = false;
		            
		            if (pomCursor.getCount() != 0) {

		                pomCursor.moveToFirst();

		                while (!pomCursor.isAfterLast()) {
		                	
		                	// The break leaves the cursor on the matching row, which the approval
		                	// check below reads. Example: rows (a, h1, 1) and (b, h2, 0) with
		                	// input b and a password hashing to h2 stop on the second row, whose
		                	// column 2 is "0".
		                	if (pomCursor.getString(0).equals(loginPole.getText().toString()) && pomCursor.getString(1).equals(hash)){
		                		obsah = true;
		                		break;
		                	}
		                    
		                    pomCursor.moveToNext();
		                }
		            }
		            
		            // No matching row means the account is unknown offline, so the user is asked
		            // to connect.
		            if (!obsah){
			            
			            new AlertDialog.Builder(this)
			            .setTitle("Internetové připojení")
			            .setMessage("Pro přihlášení je nutné se připojit k internetu. Připojte se prosím a opakujte přihlášení.")
			            .setNeutralButton("OK", new DialogInterface.OnClickListener()
			            {
			               public void onClick(DialogInterface dlg, int sumthin) {

			               }
			            })
			            .show();   
			            
			            pomCursor.close();
			            db.close();
		            } else {
		            	
		            	// A stored row whose odsouhlasenePodminky is "0" also needs the online
		            	// path before it can log in.
		            	if (pomCursor.getString(2).equals("0")) {
		            		
		            		new AlertDialog.Builder(this)
				            .setTitle("Internetové připojení")
				            .setMessage("Pro přihlášení je nutné se připojit k internetu. Připojte se prosím a opakujte přihlášení.")
				            .setNeutralButton("OK", new DialogInterface.OnClickListener()
				            {
				               public void onClick(DialogInterface dlg, int sumthin) {

				               }
				            })
				            .show();   
				            
				            pomCursor.close();
				            db.close();
		            	} else {
		            	
		            	pomCursor.close();
		           
		           // First every row loses its last=1 mark, then rows with this email get it, so
		           // onCreate will prefill this email next time.
		           ContentValues values3=new ContentValues();
                   
                   values3.put("last", "0");    
                   db.update("Coords",values3,"last=1",null);
	           		
		           ContentValues values4=new ContentValues();
                   
                   values4.put("last", 1);    
                   db.update("Coords",values4,"email=?",new String[] { loginPole.getText().toString() });
                   
                   db.close();
		            	
                   // Appends the single character "1" to logging.txt in the app's private storage;
                   // MODE_APPEND makes the file grow by one character per login.
                   try {
                	   FileOutputStream fOut;
               			Log.d("WRITE", "!!!!!!!!!!!!!!!!!!!!!!!!!");
               			fOut = openFileOutput("logging.txt", MODE_APPEND);
               			OutputStreamWriter osw = new OutputStreamWriter(fOut);

               		    //---write the string to the file---
               		    osw.write("1");

               		    osw.flush();
               		    osw.close();
                            
                       } catch (IOException ioe) {
                           ioe.printStackTrace();
                       }
                       
                       // Started for result with request code 0; onActivityResult acts on the code
                       // TabActivity returns.
                       Intent intent = new Intent(this, TabActivity.class);
 		               startActivityForResult(intent, 0);
 		               
 		               loading.setVisibility(View.INVISIBLE);
 		      		   loginButton.setVisibility(View.VISIBLE);
		            	}
		            }
		            
	            } else {
			
			// Online path: the button is swapped for the progress bar until a task's end handler
			// swaps them back.
			loading.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.INVISIBLE);
			
			String httpPost = "https://api.example/mobile_2014/registrace_mobile.php";
    		
    		String hash = null;
    		try {
    			hash = SHA1(""+hesloPole.getText().toString());
    		} catch (NoSuchAlgorithmException e) {
    			e.printStackTrace();
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		
    		// The email and the password text for kontrola are URL-encoded; the hash is lowercase
    		// hex and needs no encoding.
    		httpPost += "?email=" + Uri.encode(loginPole.getText().toString()) + "&heslo=" + hash + "&kontrola=" + Uri.encode(hesloPole.getText().toString());

			new LoginTask().execute(httpPost);
	            }
    		
			} else {
				
				new AlertDialog.Builder(this)
                .setTitle("Přihlášení")
                .setMessage("Pro přihlášení je nutné vyplnit email a heslo.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                   public void onClick(DialogInterface dlg, int sumthin) {

                   }
                })
                .show();
				
			}
			
		} else if (v == restauraceButton){
			
			// Result codes 2 and 3 go back to the calling activity, which closes this screen.
			setResult(2);
			finish();
			
		} else if (v == provozovnyButton){
			
			setResult(3);
			finish();
		}
		
	}
	
	/**
	 * TabActivity and PodminkyActivity are both started with request code 0, so only resultCode
	 * tells them apart.
	 */
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 passes 0 back to the caller and closes this screen.
		if (resultCode == 1){
			setResult(0);
			finish();
		} else if (resultCode == 10) {
			
			// Code 10 reports the approval to the server through PodminkyTask.
			new PodminkyTask().execute("");
			
		} else if (resultCode == 11) {
			
			// Code 11 deletes the local row with IDziskane and then asks the server to delete the
			// profile; if no status set IDziskane, the delete targets IDuzivatele=0.
			SQLiteDatabase db;
            
            db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			
			db.delete("Coords", "IDuzivatele=" + IDziskane, null);
			
			db.close();
			
			new DeleteTask().execute("");
		}

	}

	/**
	 * Fetches and parses the login status off the main thread; an IOException or parse error
	 * yields null, which onPostExecute shows as a connection problem.
	 */
	private class LoginTask extends AsyncTask<String, Void, List<PrihlaseniParser.EntryPrihlaseni>> {

		@Override
		protected List<PrihlaseniParser.EntryPrihlaseni> doInBackground(String... url) {

			List<PrihlaseniParser.EntryPrihlaseni> response = null;
			
			try {
				return loadXmlFromNetworkPrihlaseni(url[0]);
			} catch (IOException e) {
				return response;
			} catch (XmlPullParserException e) {
				return response;
			}
		}

		@Override
		protected void onPostExecute(List<PrihlaseniParser.EntryPrihlaseni> result) {
			Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
			// A null result comes from a failed download or parse; the dialog is shown and the
			// screen returns to idle.
			if (result == null) {
				
				new AlertDialog.Builder(LoginActivity.this)
		            .setTitle("Internetové připojení")
		            .setMessage("Pro přihlášení je nutné se připojit k internetu. Připojte se prosím a opakujte přihlášení.")
		            .setNeutralButton("OK", new DialogInterface.OnClickListener()
		            {
		               public void onClick(DialogInterface dlg, int sumthin) {

		               }
		            })
		            .show();
				
				loading.setVisibility(View.INVISIBLE);
				loginButton.setVisibility(View.VISIBLE);
				
			} else {

				Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());

				// A non-null list, even an empty one, goes to endActionPrihlaseni, which handles
				// the empty case itself.
				endActionPrihlaseni(result);
			}
		}
	}
	
	/**
	 * Only the stav of the first entry decides the next step. "KO 1" and "KO 2" mean wrong
	 * credentials, "KO 3" shows the server's own title and text, any other value is split on
	 * spaces and its second token read as an int, and an empty list shows the connection dialog.
	 */
	private void endActionPrihlaseni(List<PrihlaseniParser.EntryPrihlaseni> data) {
		
		if (data.size()>0){
			
			PrihlaseniParser.EntryPrihlaseni celkemEntry = data.get(0);
			
			
			if (celkemEntry.stav.equals("KO 1") || celkemEntry.stav.equals("KO 2")){
				
				new AlertDialog.Builder(LoginActivity.this)
                .setTitle("Přihlášení")
                .setMessage("Zadali jste nesprávné přihlašovací údaje. Zkontrolujte je prosím a opakujte přihlášení.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                   public void onClick(DialogInterface dlg, int sumthin) {

                   }
                })
                .show();
				
				loading.setVisibility(View.INVISIBLE);
				loginButton.setVisibility(View.VISIBLE);
				
			} else if (celkemEntry.stav.equals("KO 3")){
				
				new AlertDialog.Builder(LoginActivity.this)
                .setTitle(""+celkemEntry.nazev)
                .setMessage(""+celkemEntry.nazevPopis)
                .setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                   public void onClick(DialogInterface dlg, int sumthin) {

                   }
                })
                .show();
				
				loading.setVisibility(View.INVISIBLE);
				loginButton.setVisibility(View.VISIBLE);
				
			} else {
				
				// Example: stav "A 1 42" splits into ["A", "1", "42"]; the second token 1 stores
				// 42 in IDziskane. The value must have at least two tokens, and three when the
				// second is 1, or the indexing throws; a non-numeric second token makes parseInt
				// throw.
				String[] splitArray = celkemEntry.stav.split(" ");
				Log.w("TICKETKA DEBUG", "RESPONSE: " + celkemEntry.stav);
				Log.w("TICKETKA DEBUG", "SPLIT SIZE: " + splitArray.length);
				Log.w("TICKETKA DEBUG", "SPLIT1: " + splitArray[0] + " SPLIT2: " + splitArray[1]);
				
				if (Integer.parseInt(splitArray[1])==1){
					
					IDziskane = Integer.parseInt(splitArray[2]);
					
					// The progress bar stays visible during this dialog; "Ano" continues to the
					// profile download and "Ne" starts DeleteTask, whose onPostExecute restores
					// the button.
					new AlertDialog.Builder(LoginActivity.this)
					.setTitle("Registrace")
					.setMessage("Je vámi zadaný email: " + loginPole.getText().toString() + " správný?")
					.setNeutralButton("Ano", new DialogInterface.OnClickListener()
					{
					   public void onClick(DialogInterface dlg, int sumthin) {

						   String hash = null;
							try {
								hash = SHA1(""+hesloPole.getText().toString());
								Log.d("HASH!!!!!!!!!!!!", SHA1("j"));
								
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							new DownloadXmlTask().execute("https://api.example/mobile_2014/vrat_profil.php?email=" + Uri.encode(loginPole.getText().toString()) + "&heslo=" + hash);
						    	
					   }
					})
					.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							new DeleteTask().execute("");
						   }
					   })
					.show();
					
				} else {
					
					// Any second token other than 1 skips the confirmation and downloads the
					// profile at once.
					String hash = null;
					try {
						hash = SHA1(""+hesloPole.getText().toString());
						Log.d("HASH!!!!!!!!!!!!", SHA1("j"));
						
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					new DownloadXmlTask().execute("https://api.example/mobile_2014/vrat_profil.php?email=" + Uri.encode(loginPole.getText().toString()) + "&heslo=" + hash);
					
				}
			}
		} else {

			new AlertDialog.Builder(LoginActivity.this)
            .setTitle("Internetové připojení")
            .setMessage("Pro přihlášení je nutné se připojit k internetu. Připojte se prosím a opakujte přihlášení.")
            .setNeutralButton("OK", new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dlg, int sumthin) {

               }
            })
            .show();
			
			loading.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			
		}
	}

	/**
	 * The stream is closed in finally even when parsing throws; both exception types propagate to
	 * LoginTask.
	 */
	private List<PrihlaseniParser.EntryPrihlaseni> loadXmlFromNetworkPrihlaseni(
			String urlString) throws XmlPullParserException, IOException {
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
	
	/**
	 * Reports approval of the terms to the server and returns the response body, or "" when the
	 * request fails; endActionPodminky treats "" like "KO".
	 */
	private class PodminkyTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {
			
			// The hash is computed from the password field as it is when the task runs, so it must
			// still hold the text used to log in.
			String hash = null;
			try {
				hash = SHA1(""+hesloPole.getText().toString());
				Log.d("HASH!!!!!!!!!!!!", SHA1("j"));
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String response = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			// The hash and the URL-encoded email travel in the query string of this POST.
			HttpPost httpPost = new HttpPost("https://api.example/mobile_2014/odsouhlasene_podminky.php?heslo=" + hash + "&email=" + Uri.encode(loginPole.getText().toString()));

			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			
			try {
				
				HttpResponse resp = httpClient.execute(httpPost, localContext);
				response = EntityUtils.toString(resp.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return response;

		}

		@Override
		protected void onPostExecute(String result) {
			

			endActionPodminky(result);
		}

	}
	
	/**
	 * Asks the server to delete the profile with IDziskane, sending the id and the password hash
	 * as multipart string parts.
	 */
	private class DeleteTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... url) {

			String response = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost("https://api.example/mobile_2014/smazani_profilu.php");

			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			
			String hash = null;
			try {
				hash = SHA1(""+hesloPole.getText().toString());
				Log.d("HASH!!!!!!!!!!!!", SHA1("j"));
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			try {
				entity.addPart("id", new StringBody(""+IDziskane));
				entity.addPart("heslo", new StringBody(""+hash));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			httpPost.setEntity(entity);

			try {
				HttpResponse resp = httpClient.execute(httpPost, localContext);
				response = EntityUtils.toString(resp.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			// The button is restored here because the end handler after it does nothing with the
			// response.
			loading.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.VISIBLE);

			endActionDelete(result);
		}
	}
	
	/**
	 * Receives the delete response; its body is empty, so the response is dropped.
	 */
	private void endActionDelete(String stav) {
		
	}

	/**
	 * On "KO" or an empty response the local row with IDziskane is deleted and the screen returns
	 * to idle. Otherwise the last=1 mark moves to the profile in mEntries, which is also marked
	 * approved, and a thank-you dialog opens TabActivity when dismissed.
	 */
	private void endActionPodminky(String stav) {
		
		if (stav.equals("KO") || stav.equals("")){
			
			new AlertDialog.Builder(LoginActivity.this)
            .setTitle("Přihlášení")
            .setMessage("Došlo k chybě při přihlášení. Zkontrolujte internetové připojení a opakujte přihlášení.")
            .setNeutralButton("OK", new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dlg, int sumthin) {

               }
            })
            .show();
			
			loading.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			
			SQLiteDatabase db;
            
            db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			
			db.delete("Coords", "IDuzivatele=" + IDziskane, null);
			
			db.close();
			
		} else {
			
			SQLiteDatabase db;
            
            db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
           
           ContentValues values3=new ContentValues();
             
             values3.put("last", "0");    
             db.update("Coords",values3,"last=1",null);
             
           ContentValues values4=new ContentValues();
             
             values4.put("last", 1);
             values4.put("odsouhlasenePodminky", 1); 
             // Relies on mEntries holding the profile endAction stored; an empty list would throw
             // here.
             db.update("Coords",values4,"IDuzivatele=" + mEntries.get(0).id,null);
             
             db.close();
             
             new AlertDialog.Builder(this)
             .setTitle("Registrace")
             .setMessage("Děkujeme za registraci a přejeme hodně štěstí v soutěži!")
             .setNeutralButton("OK", new DialogInterface.OnClickListener()
             {
                public void onClick(DialogInterface dlg, int sumthin) {

                 // Same one-character append to logging.txt as the offline login, done only after
                 // the dialog is dismissed.
                 try {
               	   FileOutputStream fOut;
              			Log.d("WRITE", "!!!!!!!!!!!!!!!!!!!!!!!!!");
              			fOut = openFileOutput("logging.txt", MODE_APPEND);
              			OutputStreamWriter osw = new OutputStreamWriter(fOut);

              		    //---write the string to the file---
              		    osw.write("1");

              		    osw.flush();
              		    osw.close();
                           
                      } catch (IOException ioe) {
                          ioe.printStackTrace();
                      }
                     
                     Intent intent = new Intent(LoginActivity.this, TabActivity.class);
		    	        startActivityForResult(intent, 0);
		    	        
		    	        loading.setVisibility(View.INVISIBLE);
     					loginButton.setVisibility(View.VISIBLE);
                   
                }
             })
             .show();   
			
		}
	}

	/**
	 * Takes a downloaded profile: an empty list shows the connection dialog; otherwise the first
	 * entry is inserted or updated in Coords, and the user goes to TabActivity if it is marked
	 * approved or to PodminkyActivity if not.
	 */
	private void endAction(List<ProfilParser.Entry> data) {
		
		// mEntries is replaced, not extended, so index 0 is always this download's first entry.
		mEntries.clear();
		mEntries.addAll(data);
		
		if (mEntries.size()==0){
			
			new AlertDialog.Builder(context)
            .setTitle("Internetové připojení")
            .setMessage("Pro načtení vaše profilu je nutné se připojit k internetu.")
            .setNeutralButton("OK", new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dlg, int sumthin) {

               }
            })
            .show();
			
			
			loading.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			
		} else {
		
			ProfilParser.Entry e = mEntries.get(0);
			
			SQLiteDatabase db;
	        Cursor pomCursor;
	        
	        db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	        
	        // Each IDuzivatele is compared as a string with the profile id to find out whether
	        // this user already has a row.
	        pomCursor = db.rawQuery("SELECT IDuzivatele FROM Coords ORDER BY IDuzivatele", null);
	
	        Boolean obsah = false;
	        
	        if (pomCursor.getCount() != 0) {
	
	            pomCursor.moveToFirst();
	
	            while (!pomCursor.isAfterLast()) {
	                                        
	                if (pomCursor.getString(0).equals(""+e.id)){
	                    obsah = true;
	                }
	                
	                pomCursor.moveToNext();
	            }
	        }
	        
	        pomCursor.close();
	        
	        String hash = null;
			try {
				hash = SHA1(""+hesloPole.getText().toString());
				Log.d("HASH!!!!!!!!!!!!", SHA1("j"));
				
			} catch (NoSuchAlgorithmException errr) {
				errr.printStackTrace();
			} catch (UnsupportedEncodingException errr) {
				errr.printStackTrace();
			}
	    		
		    // New user: a full row is inserted with the password hash, which is what the offline
		    // path compares, and last=0 until the mark is moved below.
		    if (!obsah){
		    	
		    	Log.w("DATABASE", "NENI TAM FULL ULOZENI!!!!");
		    	
		    	ContentValues values=new ContentValues(15);
		         
	            values.put("IDuzivatele", e.id);
	            values.put("login", e.login);
	               
	            values.put("email", e.email);

	            values.put("jmeno", e.jmeno);

	            values.put("zlatych", e.zlatych);

	            values.put("zlatychMesicne", e.zlatychMesicne);
	            
	            values.put("normalnich", e.normalnich);

	            values.put("normalnichMesicne", e.normalnichMesicne);

	            values.put("mesic", e.mesic);

	            values.put("ziskaneObedy", e.ziskaneObedy);

	            values.put("specialnich", e.specialnich);

	            values.put("updated", e.updated);

	            values.put("odsouhlasenePodminky", e.odsouhlasenePodminky);

	            values.put("heslo", hash);

	            values.put("last", 0);

	                
	            db.insert("Coords", "IDuzivatele", values);
	            
	            pomCursor.close();
	            db.close();
		    	
		    } else {
		    	
				Log.w("DATABASE", "JE TAM!!!!");
				
				String[] columns = new String[] { "updated" };

				pomCursor = db.query("Coords", columns, "IDuzivatele=" + e.id, null, null, null, null);
				
				Boolean novejsi = false;
				
				if (pomCursor.getCount() != 0) {

		            pomCursor.moveToFirst();
		            Log.i("UPDATED CHECK", "ULOZENE UPDATED: " + pomCursor.getString(0));
		            Log.i("UPDATED CHECK", "ZISKANE UPDATED: " + e.updated);
		            // The stored updated text is parsed as an int and must be numeric. Example:
		            // stored "5" and received 7 gives novejsi=true and a full overwrite; stored
		            // "7" and received 7 only rewrites updated and resets last.
		            if (Integer.parseInt(pomCursor.getString(0)) < e.updated){
		            	novejsi = true;
		            }
		            
		    	}
				
				pomCursor.close();
				
				if (novejsi){
					
					Log.w("DATABASE", "ALE STARSI!!!!");
					
					ContentValues values=new ContentValues(15);
					
					values.put("IDuzivatele", e.id);
			        values.put("login", e.login);
		           
		            values.put("email", e.email);

		            values.put("jmeno", e.jmeno);

		            values.put("zlatych", e.zlatych);

		            values.put("zlatychMesicne", e.zlatychMesicne);
		            
		            values.put("normalnich", e.normalnich);

		            values.put("normalnichMesicne", e.normalnichMesicne);

		            values.put("mesic", e.mesic);

		            values.put("ziskaneObedy", e.ziskaneObedy);

		            values.put("specialnich", e.specialnich);
		            
		            values.put("updated", e.updated);
		            
		            values.put("odsouhlasenePodminky", e.odsouhlasenePodminky);

		            values.put("heslo", hash);

		            values.put("last", 0);

		                
		            db.update("Coords", values, "IDuzivatele=" + e.id,null);
		            
				} else {
					
					Log.w("DATABASE", "A NOVEJSI!!!!");
					
					ContentValues values4=new ContentValues();
	                
	                values4.put("updated", e.updated);    
	                values4.put("last", 0); 
	                db.update("Coords",values4,"IDuzivatele=" + e.id,null);
				}
				
				db.close();
				
				
		   }
		    
		    // An approved profile gets the last=1 mark and goes straight to TabActivity; otherwise
		    // PodminkyActivity runs with show="1" and its result code decides the next step in
		    // onActivityResult.
		    if (e.odsouhlasenePodminky == 1) { 
		    
		    	db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		           
		           ContentValues values3=new ContentValues();
		             
		             values3.put("last", "0");    
		             db.update("Coords",values3,"last=1",null);
		             
		           ContentValues values4=new ContentValues();
		             
		             values4.put("last", 1); 
		             db.update("Coords",values4,"IDuzivatele=" + e.id,null);
		             
		             db.close();
		    
				   try {
		          	   FileOutputStream fOut;
		         			Log.d("WRITE", "!!!!!!!!!!!!!!!!!!!!!!!!!");
		         			fOut = openFileOutput("logging.txt", MODE_APPEND);
		         			OutputStreamWriter osw = new OutputStreamWriter(fOut);
		   
		         		    //---write the string to the file---
		         		    osw.write("1");
		   
		         		    osw.flush();
		         		    osw.close();
		                      
		                 } catch (IOException ioe) {
		                     ioe.printStackTrace();
		                 }
		   	        
		   	        Intent intent = new Intent(this, TabActivity.class);
		   	        startActivityForResult(intent, 0);
		   	        
		   	        loading.setVisibility(View.INVISIBLE);
					loginButton.setVisibility(View.VISIBLE);
		    } else {
		    	Intent intent = new Intent(this, PodminkyActivity.class);
		        intent.putExtra("show", "1");
		        startActivityForResult(intent, 0);
		    	
		    }
		}
	}

	/**
	 * Downloads and parses the profile off the main thread; any IOException or parse error becomes
	 * null, shown as a connection problem.
	 */
	private class DownloadXmlTask extends
			AsyncTask<String, Void, List<ProfilParser.Entry>> {

		@Override
		protected List<ProfilParser.Entry> doInBackground(String... url) {

			List<ProfilParser.Entry> response = null;
			
			try {
				return loadXmlFromNetwork(url[0]);
			} catch (IOException e) {
				return response;
			} catch (XmlPullParserException e) {
				return response;
			}
		}

		@Override
		protected void onPostExecute(List<ProfilParser.Entry> result) {
			Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
			if (result == null) {
				new AlertDialog.Builder(context)
	            .setTitle("Internetové připojení")
	            .setMessage("Pro načtení vaše profilu je nutné se připojit k internetu.")
	            .setNeutralButton("OK", new DialogInterface.OnClickListener()
	            {
	               public void onClick(DialogInterface dlg, int sumthin) {

	               }
	            })
	            .show();
				
				loading.setVisibility(View.INVISIBLE);
				loginButton.setVisibility(View.VISIBLE);
				
			} else {

				Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());
				// A non-null list goes to endAction, which shows its own dialog when the list is
				// empty.
				endAction(result);
			}
		}

	}

	/**
	 * Same download-parse-close pattern as loadXmlFromNetworkPrihlaseni, using ProfilParser
	 * instead.
	 */
	private List<ProfilParser.Entry> loadXmlFromNetwork(String urlString)
			throws XmlPullParserException, IOException {
		InputStream stream = null;
		// Instantiate the parser
		ProfilParser xmlParser = new ProfilParser();
		List<ProfilParser.Entry> entries = null;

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
	 * Opens a GET connection with a 15 s connect and 10 s read timeout and returns its body
	 * stream; the caller must close it. An HTTP error status makes getInputStream throw an
	 * IOException, which the tasks turn into null.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Start the query
		conn.connect();
		InputStream stream = conn.getInputStream();
		return stream;
	}
	
	/**
	 * Has a side effect: each call deletes Profily.sqlite in the same directory if it exists, then
	 * reports whether the current database file exists.
	 */
	private boolean checkDataBase() {
		
		File olddbFile = new File("/data/data/cz.selvinix.Ticketka/databases/Profily.sqlite");
		
		if (olddbFile.exists()){
			olddbFile.delete();
		}
		
		File dbFile = new File(DB_PATH+DATABASE_NAME);
		
		return dbFile.exists();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
		// Returning true lets the menu be shown.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is matched in onOptionsItemSelected; SHOW_AS_ACTION_ALWAYS keeps its icon on
		// the action bar.
		MenuItem mapItem = menu.add(0, 2, 0, "Mapa");
		mapItem.setIcon(R.drawable.infobutton);
		mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		// Id 2 opens InfoActivity with popup "0"; the up arrow returns result 4 and closes, the
		// same as the back key. Every item returns true.
		switch (item.getItemId()) {
		case 2:
			Intent intent = new Intent(this, InfoActivity.class);
			intent.putExtra("popup", "0");
	        startActivityForResult(intent, 0);
			break;
		case android.R.id.home:
        	setResult(4);
        	finish();
        	break;
		}

		return true;
	}
	
	@Override
    public void onBackPressed(){
    	
    	// Back always returns result 4 to the caller instead of the default canceled result.
    	setResult(4);
    	finish();
    }
	
	/**
	 * Copies the bundled asset byte for byte over DB_PATH+DATABASE_NAME in 1024-byte chunks,
	 * replacing any file already there.
	 */
	private void copyDataBase() throws IOException{
	    	
	    	//Open your local db as the input stream
	    	InputStream myInput = getAssets().open(DATABASE_NAME);
	 
	    	// Path to the just created empty db
	    	String outFileName = DB_PATH + DATABASE_NAME;
	 
	    	//Open the empty db as the output stream
	    	OutputStream myOutput = new FileOutputStream(outFileName);
	 
	    	//transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	// read returns -1 at end of stream, which ends the loop.
	    	while ((length = myInput.read(buffer))>0){
	    		myOutput.write(buffer, 0, length);
	    	}
	 
	    	//Close the streams
	    	myOutput.flush();
	    	myOutput.close();
	    	myInput.close();
	 
	    }
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first, so a 20-byte SHA-1 digest
	 * gives 40 characters.
	 */
	private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask after the unsigned shift drops sign bits: byte 0xF0 is -16 as an int, and
            // (-16 >>> 4) & 0x0F is 15, written as 'f'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The loop body runs twice, with two_halfs 0 and then 1: first for the high nibble,
            // then for the low nibble set at the end of the pass. Example: 0x3F gives "3f".
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

/**
 * Hashes the ISO-8859-1 bytes of the text; the result must equal the heslo value endAction stores,
 * because the offline login compares the two as strings.
 */
public static String SHA1(String text)
    throws NoSuchAlgorithmException, UnsupportedEncodingException  {
    MessageDigest md;
    md = MessageDigest.getInstance("SHA-1");
    byte[] sha1hash = new byte[40];
    // ISO-8859-1 encodes each char as one byte, so text.length() matches the number of bytes
    // passed to the digest.
    md.update(text.getBytes("iso-8859-1"), 0, text.length());
    sha1hash = md.digest();
    return convertToHex(sha1hash);
}

/**
 * Connecting counts as online, so onClick then takes the network path, and a failed request ends
 * in the connection dialog rather than the offline check.
 */
public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
        return true;
    }
    return false;
}

/**
 * These take a Bundle, so they overload rather than override the no-argument lifecycle callbacks;
 * each only logs its name.
 */
public void onDestroy(Bundle icicle){
	Log.d("LoginActivity", "DESTROY");
	}
public void onResume(Bundle icicle){
	Log.d("LoginActivity", "RESUME");
	}
public void onPause(Bundle icicle){
	Log.d("LoginActivity", "PAUSE");
	}
public void onStart(Bundle icicle){
	Log.d("LoginActivity", "START");
	}
public void onStop(Bundle icicle){
	Log.d("LoginActivity", "STOP");
	}
public void onRestart(Bundle icicle){
	Log.d("LoginActivity", "RESTART");
	}

}
