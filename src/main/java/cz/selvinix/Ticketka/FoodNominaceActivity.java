/*
 * Shows a nomination form for one venue whose name and ID arrive as intent extras, and posts the
 * form to a web endpoint. onCreate binds the widgets, applies a font from assets and sets up focus
 * handling. A tap on the send button runs onClick, which checks the required fields in order and,
 * if all pass, hides the button, shows the progress bar and starts SendTask. SendTask builds a
 * multipart POST from the current widget values and returns the response body. onPostExecute
 * passes that body to endActionHodnoceni, which restores the button and shows a result dialog.
 */
package cz.selvinix.Ticketka;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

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

public class FoodNominaceActivity extends SherlockActivity implements OnClickListener {

	Button sendButton;
	ProgressBar progressbar;
	
	FixedEditText jmenoField;
	FixedEditText prijmeniField;
	FixedEditText emailField;
	
	RadioGroup dozvedeljsemse;
	
	TextView topHeader;
	TextView otazka1header;
	RadioGroup otazka1;
	TextView otazka2header;
	RadioGroup otazka2;
	TextView otazka3header;
	RadioGroup otazka3;
	RadioGroup otazka4;
	TextView otazka5header;
	RadioGroup otazka5;
	RadioGroup otazka6;
	RadioGroup otazka7;
	TextView otazka8header;
	RadioGroup otazka8;
	FixedEditText jinakField;
	
	TextView nominaceHeader;
	TextView dozvedeljsemseHeader;
	
	CheckBox pravidla;
	
	/**
	 * Read once in onCreate from the intent extras; SendTask sends them as restaurace_nazev and
	 * id_restaurace.
	 */
	String provozovnaName;
	String provozovnaID;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		this.setContentView(R.layout.activity_nominace);
		
		this.getIntent().getExtras();
		provozovnaName = this.getIntent().getStringExtra("provozovnaName");
		provozovnaID = this.getIntent().getStringExtra("provozovnaID");
		
		// One typeface, loaded once from the app's assets, is shared by the headers and the send
		// button.
		Typeface font = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		
		topHeader = (TextView)findViewById(R.id.topheader);
		topHeader.setTypeface(font);
		
		otazka1header = (TextView)findViewById(R.id.otazka1header);
		otazka1header.setTypeface(font);
		
		otazka2header = (TextView)findViewById(R.id.otazka2header);
		otazka2header.setTypeface(font);
		
		otazka3header = (TextView)findViewById(R.id.otazka3header);
		otazka3header.setTypeface(font);
		
		otazka5header = (TextView)findViewById(R.id.otazka5header);
		otazka5header.setTypeface(font);
		
		otazka8header = (TextView)findViewById(R.id.otazka8header);
		otazka8header.setTypeface(font);
		
		nominaceHeader = (TextView)findViewById(R.id.nominaceHeader);
		nominaceHeader.setTypeface(font);
		
		dozvedeljsemseHeader = (TextView)findViewById(R.id.oprojektuHeader);
		dozvedeljsemseHeader.setTypeface(font);
		
		sendButton = (Button)findViewById(R.id.sendButton);
		sendButton.setTypeface(font);
		
		progressbar = (ProgressBar)findViewById(R.id.progressBar);
		
		otazka1 = (RadioGroup)findViewById(R.id.otazka1controls);
		otazka2 = (RadioGroup)findViewById(R.id.otazka2controls);
		otazka3 = (RadioGroup)findViewById(R.id.otazka3controls);
		otazka4 = (RadioGroup)findViewById(R.id.otazka4controls);
		otazka5 = (RadioGroup)findViewById(R.id.otazka5controls);
		otazka6 = (RadioGroup)findViewById(R.id.otazka6controls);
		otazka7 = (RadioGroup)findViewById(R.id.otazka7controls);
		otazka8 = (RadioGroup)findViewById(R.id.otazka8controls);
		dozvedeljsemse = (RadioGroup)findViewById(R.id.dozvedeljsemsecontrols);
		
		pravidla = (CheckBox)findViewById(R.id.pravidlaCheck);
		
		jmenoField = (FixedEditText)findViewById(R.id.jmenoField);
		prijmeniField = (FixedEditText)findViewById(R.id.prijmeniField);
		emailField = (FixedEditText)findViewById(R.id.emailField);
		jinakField = (FixedEditText)findViewById(R.id.jinakField);
		// When the free-text field loses focus it clears its own focus and moves focus to
		// nominaceHeader.
		jinakField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
		        if(!hasFocus) {
		        	jinakField.clearFocus();
		        	nominaceHeader.requestFocus();
		        }
			}
		});
		
		TextView pravidlaText = (TextView)findViewById(R.id.pravidla);
		String udata = "Souhlasím s pravidly pro nominaci";
		Button pravidlaButton = (Button)findViewById(R.id.pravidlaButton);
		pravidlaButton.setOnClickListener(new OnClickListener() {        
	        public void onClick(View v) {
	            Intent intent = new Intent(FoodNominaceActivity.this, FoodPravidlaActivity.class);
				startActivity(intent);
	        }
	    });
		// The UnderlineSpan runs from index 0 to udata.length(), so every character of the label
		// is underlined.
		SpannableString content = new SpannableString(udata);
		content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
		pravidlaText.setText(content);
		
		// Whenever the rules label gains focus, the soft keyboard is hidden using that label's
		// window token, so a keyboard left open by a text field closes.
		pravidlaText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        }
			}
		});
		
		// The name, surname and email fields only drop their own focus when they lose it; unlike
		// jinakField, they do not pass focus on to a header.
		emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
		        if(!hasFocus) {
		        	emailField.clearFocus();
		        }
			}
		});
		
		jmenoField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
		        if(!hasFocus) {
		        	jmenoField.clearFocus();
				}
			}
		});
		
		prijmeniField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
		        if(!hasFocus) {
		        	prijmeniField.clearFocus();
		         }
			}
		});
		
		// All four text fields get nominaceHeader as their focusFix and then lose focus, and
		// topHeader requests focus, so focus starts on the top header rather than on a text field.
		jmenoField.focusFix = nominaceHeader;
		prijmeniField.focusFix = nominaceHeader;
		emailField.focusFix = nominaceHeader;
		jinakField.focusFix = nominaceHeader;
		jmenoField.clearFocus();
		prijmeniField.clearFocus();
		emailField.clearFocus();
		jinakField.clearFocus();
		
		topHeader.requestFocus();
		
		sendButton.setOnClickListener(this);
		
	    // The up arrow is shown instead of the home icon; its item id is android.R.id.home, which
	    // onOptionsItemSelected handles.
	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setTitle("     Nominace restaurace");
	    actionBar.show();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	  return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = false;
	  
	  // The home item closes this activity before delegating; every item, home included, returns
	  // whatever the superclass returns.
	  switch (item.getItemId()) {
	    case android.R.id.home:
	      finish();
	      ret = super.onOptionsItemSelected(item);
	      break;
	    default:
	      ret = super.onOptionsItemSelected(item);
	      break;
	  }

	  return ret;
	}
	
	/**
	 * AsyncTask for send stuff
	 * 
	 */
	private class SendTask extends AsyncTask <String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// Stays empty when the request throws one of the caught exceptions, which
			// endActionHodnoceni treats as a connection failure.
			String response = "";

			// Create a new HttpClient and Post Header
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost("https://food-form.example/food-2015-formular/mobile/nahraj.php");

			//params to add to body
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Parts are added in this order; if a StringBody throws UnsupportedEncodingException,
			// the catch below stops the adding, and the entity is sent with only the parts added
			// before that point.
			try {
				entity.addPart("formular", new StringBody("1")); //to identify this is our form
				entity.addPart("jmeno", new StringBody(""+jmenoField.getText()));
				entity.addPart("prijmeni", new StringBody(""+prijmeniField.getText()));
				entity.addPart("email", new StringBody(""+emailField.getText()));
				// Always 1, because onClick only starts this task once the rules checkbox is
				// ticked.
				entity.addPart("souhlas", new StringBody("1")); //souhlas s pravidly
				
				// Each question sends 1 when its ano button is checked and -1 otherwise. This
				// includes the case where no button in the group is checked, since
				// getCheckedRadioButtonId then returns -1, which matches no id.
				entity.addPart("otazka1", new StringBody((otazka1.getCheckedRadioButtonId() == R.id.otazka1ano) ? "1" : "-1"));
				entity.addPart("otazka2", new StringBody((otazka2.getCheckedRadioButtonId() == R.id.otazka2ano) ? "1" : "-1"));
				entity.addPart("otazka3", new StringBody((otazka3.getCheckedRadioButtonId() == R.id.otazka3ano) ? "1" : "-1"));
				entity.addPart("otazka4", new StringBody((otazka4.getCheckedRadioButtonId() == R.id.otazka4ano) ? "1" : "-1"));
				entity.addPart("otazka5", new StringBody((otazka5.getCheckedRadioButtonId() == R.id.otazka5ano) ? "1" : "-1"));
				entity.addPart("otazka6", new StringBody((otazka6.getCheckedRadioButtonId() == R.id.otazka6ano) ? "1" : "-1"));
				entity.addPart("otazka7", new StringBody((otazka7.getCheckedRadioButtonId() == R.id.otazka7ano) ? "1" : "-1"));
				entity.addPart("otazka8", new StringBody((otazka8.getCheckedRadioButtonId() == R.id.otazka8ano) ? "1" : "-1"));
				
				// The source question sends either the typed text under dozvedel_jsem_se_od_jinak
				// or one of three fixed labels under dozvedel_jsem_se_od; with no radio button
				// checked, neither part is sent.
				if (dozvedeljsemse.getCheckedRadioButtonId() == R.id.jinakRadio) {
					entity.addPart("dozvedel_jsem_se_od_jinak", new StringBody(""+jinakField.getText()));
				} else {
					if (dozvedeljsemse.getCheckedRadioButtonId() == R.id.edenredRadio) {
						entity.addPart("dozvedel_jsem_se_od", new StringBody("Edenred"));
					} else if (dozvedeljsemse.getCheckedRadioButtonId() == R.id.ticketkaRadio) {
						entity.addPart("dozvedel_jsem_se_od", new StringBody("Ticketka"));
					} else if (dozvedeljsemse.getCheckedRadioButtonId() == R.id.stobRadio) {
						entity.addPart("dozvedel_jsem_se_od", new StringBody("STOB"));
					}
				}
				
				// Concatenating with "" turns a null extra into the text "null".
				entity.addPart("restaurace_nazev", new StringBody(""+provozovnaName));
				entity.addPart("id_restaurace", new StringBody(""+provozovnaID));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpPost.setEntity(entity);

			try {
				// Execute HTTP Post Request
				HttpResponse httpResponse = httpClient.execute(httpPost, localContext);
				// The whole response body is read as a string and replaces the empty default.
				response = EntityUtils.toString(httpResponse.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A new client is created for each task, so its connection manager is shut down here
			// after the request, including when the request threw one of the caught exceptions.
			httpClient.getConnectionManager().shutdown();


			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			// Runs on the UI thread with the string returned by doInBackground, and
			// endActionHodnoceni then updates the views.
			endActionHodnoceni(response);
		}
	}
	
	/**
	 * Validates in a fixed order: first name, surname, email, the other-source text, then the
	 * rules checkbox. Only the first failure is shown, as an alert, before returning. A field
	 * counts as filled at any length above zero, so text made only of spaces passes.
	 */
	public void onClick(View v) {
		
		//pokud povinne fieldy nevyplnene, informuj uzivatele
		if (jmenoField.getText().length() == 0) {
			new AlertDialog.Builder(this).setTitle("Jméno")
    			.setMessage("Vyplňte prosím Vaše jméno.")
    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dlg, int sumthin) {
    					//Nothing
    				}
    			})
    			.show();
			return;
		}
		
		if (prijmeniField.getText().length() == 0) {
			new AlertDialog.Builder(this).setTitle("Příjmení")
    			.setMessage("Vyplňte prosím Vaše příjmení.")
    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dlg, int sumthin) {
    					//Nothing
    				}
    			})
    			.show();
			return;
		}
		
		if (emailField.getText().length() == 0) {
			new AlertDialog.Builder(this).setTitle("Email")
    			.setMessage("Vyplňte prosím Váš email.")
    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dlg, int sumthin) {
    					//Nothing
    				}
    			})
    			.show();
			return;
		}
		
		// The free-text source is required only while its radio button is checked; with another
		// source checked, an empty field is allowed.
		if (jinakField.getText().length() == 0 && dozvedeljsemse.getCheckedRadioButtonId() == R.id.jinakRadio) {
			new AlertDialog.Builder(this).setTitle("Jinak")
    			.setMessage("Vyplňte prosím jiný zdroj.")
    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dlg, int sumthin) {
    					//Nothing
    				}
    			})
    			.show();
			return;
		}
		
		if (pravidla.isChecked() == false) {
			new AlertDialog.Builder(this).setTitle("Pravidla pro nominaci")
    			.setMessage("Potvrďte prosím souhlas s pravidly nominace.")
    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dlg, int sumthin) {
    					//Nothing
    				}
    			})
    			.show();
			return;
		}

		// The send button is hidden while the task runs, so it cannot be tapped to start a second
		// send; endActionHodnoceni makes it visible again.
		progressbar.setVisibility(ProgressBar.VISIBLE);
		sendButton.setVisibility(Button.INVISIBLE);
		new SendTask().execute("");
	}
	
	/**
	 * Splits the server reply on @. The first piece is compared with OK, and on failure the second
	 * piece, the text between the first and second @, becomes the message shown to the user.
	 */
	private void endActionHodnoceni(String response) {
		//konec akce
		
		progressbar.setVisibility(ProgressBar.INVISIBLE);
		sendButton.setVisibility(Button.VISIBLE);
		
		//dekoduj odpoved
		//pokud je cast pred @ rovna OK, vse se provedlo korektne
		//jinak cast za @ obsahuje chybovou hlasku pro uzivatele
		String[] parts = response.split("@");
		// Examples: "OK@done" and plain "OK" both give parts[0] "OK" and show the thank-you
		// dialog. "ERR@Bad email" shows "Bad email". "ERR" has no @, so the whole reply is shown.
		// An empty reply splits to [""], fails the OK test and shows the connection message
		// instead.
		if (parts[0].equals("OK")) {
			//je ok
			new AlertDialog.Builder(this).setTitle("Nominace")
	    			.setMessage("Děkujeme za Vaši nominaci.")
	    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    				// The activity finishes only when the user dismisses the success dialog
	    				// with OK.
	    				public void onClick(DialogInterface dlg, int sumthin) {
	    					//done, finish()
	    					finish();
	    				}
	    			})
	    			.show();
		} else {
			//neni ok
			new AlertDialog.Builder(this).setTitle("Nominace")
	    			.setMessage(response.equals("") ? "Nominaci nelze odeslat. Zkontrolujte prosím internetové připojení a zkuste to znovu." : parts.length > 1 ? parts[1] : response)
	    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dlg, int sumthin) {
	    					//Nothing
	    				}
	    			})
	    			.show();
		}
	}
}
