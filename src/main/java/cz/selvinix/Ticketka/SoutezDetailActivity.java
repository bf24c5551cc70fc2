/*
 * Shows the detail screen for one entry of a list passed in through the intent, and lets the user
 * collect it. onCreate starts two downloads: DownloadXmlTask and DownloadXmlTaskZisk. Their
 * results meet in endAction and endActionZisk, which share the reloading flags so that whichever
 * finishes second builds the SoutezDetailAdapter. When the first EntryZisk has ticketka above 1, a
 * TicketkaTypTask first fills ticketkaData and may store a graphic, then endActionTicketka builds
 * the adapter. sebratClicked runs SebratTask, and endActionSebrat then shows an error dialog or
 * updates the local Coords counters and opens SoutezZiskActivity for a result.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import cz.selvinix.Ticketka.PrihlaseniParser.EntryPrihlaseni;
import cz.selvinix.Ticketka.RestauraceParser.Entry;
import cz.selvinix.Ticketka.ProvozovnaDetailParser.EntryHodnoceni;
import cz.selvinix.Ticketka.SoutezZiskHodnoceniParser.EntryZisk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SoutezDetailActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
  /**
   * Filled only by endActionZisk; every reader uses element 0 alone, and SebratTask and
   * endActionSebrat assume it is not empty.
   */
  List<EntryZisk> mEntriesZisk = new ArrayList<EntryZisk>();
  /**
   * The same list instance is handed to every adapter and is cleared and refilled in place, so
   * notifyDataSetChanged on an existing adapter sees new contents.
   */
  List<EntryHodnoceni> mEntries = new ArrayList<EntryHodnoceni>();
  /**
   * Position in data of the entry shown; its id is sent to every server request.
   */
  int index;
  /**
   * 1 selects the restaurant title and messages; any other value selects the provozovna ones.
   */
  int isRestaurant;
  ProgressBar load;

  /**
   * Own copy of the "data" extra; it is copied again into a new ArrayList before being passed on
   * to SoutezZiskActivity.
   */
  List<Entry> data = new ArrayList<Entry>();

  /**
   * Kept in a field so the task's onPostExecute can reach it.
   */
  TicketkaTypTask ticketkaTypTask = null;

  Activity context;

  /**
   * Both flags stay true until the matching download has been handled; an adapter is built from
   * downloaded data only once both are false.
   */
  boolean reloadingHodnoceni;
  boolean reloadingZisk;

  ListView list;
  SoutezDetailAdapter adapter;

  /**
   * Overall value taken from the first downloaded EntryHodnoceni; it stays 0 until endAction runs,
   * so adapters built earlier get 0.
   */
  int hodnoceni = 0;
  
  /**
   * Passed to every adapter and to SoutezZiskActivity; TicketkaTypTask either clears it or
   * replaces it with a new map.
   */
  HashMap<String, String> ticketkaData = new HashMap<String, String>();
  
  /**
   * Set by DownloadFromUrl and TicketkaTypTask each time they run, depending on whether external
   * storage is mounted.
   */
  private File cacheDir;

  /**
   * Parsed from string extras; a missing "lat" or "lng" extra makes parseDouble throw.
   */
  double lat = 0;
  double lng = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_restauraceunsigned);

    // activate Android Action Bar
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.show();

    // Raised before either download starts, so neither end method can build the adapter before the
    // other download has arrived.
    reloadingHodnoceni = true;
    reloadingZisk = true;

    getIntent().getExtras();

    // The "data" extra must be a serializable ArrayList of Entry; a null extra makes addAll throw.
    ArrayList<Entry> data2 = (ArrayList<Entry>) getIntent().getSerializableExtra("data");
    data.addAll(data2);

    // Both values arrive as strings and are parsed here; a missing or non-numeric extra throws
    // NumberFormatException.
    index = Integer.parseInt(getIntent().getStringExtra("index"));
    isRestaurant = Integer.parseInt(getIntent().getStringExtra("isRestaurant"));

    lat = Double.parseDouble(getIntent().getStringExtra("lat"));
    lng = Double.parseDouble(getIntent().getStringExtra("lng"));

    if (isRestaurant == 1) {
      actionBar.setTitle("     Restaurace");
    } else {
      actionBar.setTitle("     Provozovna");
    }

    context = this;
    list = (ListView) findViewById(R.id.list);
    list.setOnItemClickListener(this);
    list.setDividerHeight(0);

    // An argument of 0 sets a fully transparent cache colour hint.
    list.setCacheColorHint(00000000);

    // The list stays hidden behind the progress bar until an end method or a failure path reveals
    // it.
    list.setVisibility(View.INVISIBLE);

    // A placeholder adapter with an empty mEntries, hodnoceni 0, false and -1 keeps the list valid
    // until the downloads finish.
    adapter = new SoutezDetailAdapter(data, mEntries, this, index, isRestaurant, hodnoceni, false, -1, ticketkaData);
    list.setAdapter(adapter);

    load = (ProgressBar) findViewById(R.id.progressBar1);
    load.setVisibility(View.VISIBLE);

    String DATABASE_NAME = "Profily30.sqlite";
    String DB_PATH = "/data/data/cz.selvinix.Ticketka/databases/";
    // Flags 0 means the database opens read-write; the same file and path are opened again in
    // endActionSebrat and SebratTask.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, 0);

    // The user id comes from the row marked last=1; it is read only on the online path, inside the
    // second URL.
    Cursor pomCursor = db.rawQuery("SELECT IDuzivatele FROM Coords WHERE last=1", null);
    pomCursor.moveToFirst();

    // Counts a connection that is still being set up as online.
    if (isOnline()) {
      // This code does not fix which of the two tasks completes first; the reloading flags make
      // either order work.
      new DownloadXmlTask().execute("http://service.example/mobile_2014/vrat_hodnoceni_provozovny_seznam.php?provozovna="
          + data.get(index).id);
      // The cursor is read here, while the URL string is built, so it can be closed straight after
      // the tasks are started.
      new DownloadXmlTaskZisk().execute("http://service.example/mobile_2014/vrat_ticketku.php?uzivatel=" + pomCursor.getString(0) + "&provozovna="
          + data.get(index).id);
    } else {
      // Offline path: show the message, give the list an empty adapter, and clear both flags so
      // nothing waits on downloads that never started.
      String message;
      if (isRestaurant == 1) {
        message = "Pro načtení detailu restaurace je nutné se připojit k internetu.";
      } else {
        message = "Pro načtení detailu provozovny je nutné se připojit k internetu.";
      }
      new AlertDialog.Builder(context).setTitle("Internetové připojení").setMessage(message)
          .setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
            }
          }).show();

      mEntries.clear();
      adapter = new SoutezDetailAdapter(data, mEntries, this, index, isRestaurant, hodnoceni, false, -1, ticketkaData);
      list.setAdapter(adapter);

      reloadingHodnoceni = false;
      reloadingZisk = false;
      load.setVisibility(View.INVISIBLE);
      list.setVisibility(View.VISIBLE);
    }

    // Safe to close here because the only read from the cursor happened while the URLs were built.
    pomCursor.close();
    db.close();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
    // Returning true lets the menu be shown without changing any item.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every item reports itself as handled; only the up button has an effect, closing this
    // activity.
    super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
    case android.R.id.home:
      // app icon in action bar clicked; goto parent activity.
      finish();
      break;
    }
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // A missing active network, for example in airplane mode, gives a null NetworkInfo and counts
    // as offline.
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // SoutezZiskActivity is started with request code 1. Result code 1 from it closes this screen
    // too, and the request code is not checked.
    if (resultCode == 1) {
      finish();
    }
  }

  /**
   * Downloads and parses the EntryZisk list; any I/O or parse error becomes a null result, which
   * onPostExecute treats as a failed connection.
   */
  private class DownloadXmlTaskZisk extends AsyncTask<String, Void, List<EntryZisk>> {
    @Override
    protected List<EntryZisk> doInBackground(String... urls) {
      List<EntryZisk> response = null;
      try {
        Log.i("TICKETKA DEBUG", "" + urls[0]);
        response = loadXmlFromNetworkZisk(urls[0]);
      } catch (IOException e) {
      } catch (XmlPullParserException e) {
      }
      return response;
    }

    @Override
    protected void onPostExecute(List<EntryZisk> result) {
      Log.i("TICKETKA DEBUG", "ON POST EXECUTE");

      // Failure clears both flags, not just reloadingZisk, so that if DownloadXmlTask finishes
      // later, endAction sees them cleared and builds an adapter with -1 because mEntriesZisk is
      // empty.
      if (result == null) {
        String message;
        if (isRestaurant == 1) {
          message = "Pro načtení detailu restaurace je nutné se připojit k internetu.";
        } else {
          message = "Pro načtení detailu provozovny je nutné se připojit k internetu.";
        }
        new AlertDialog.Builder(context).setTitle("Internetové připojení").setMessage(message)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlg, int which) {
              }
            }).show();

        mEntries.clear();
        // The current adapter is kept and only refreshed, because mEntries is the list it already
        // holds.
        adapter.notifyDataSetChanged();

        reloadingHodnoceni = false;
        reloadingZisk = false;
        load.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);
      } else {
        Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());
        endActionZisk(result);
      }
    }
  }

  /**
   * Same pattern as DownloadXmlTaskZisk, but for the EntryHodnoceni list that endAction consumes.
   */
  private class DownloadXmlTask extends AsyncTask<String, Void, List<EntryHodnoceni>> {
    @Override
    protected List<EntryHodnoceni> doInBackground(String... urls) {
      List<EntryHodnoceni> response = null;
      try {
        Log.i("TICKETKA DEBUG", "" + urls[0]);
        response = loadXmlFromNetwork(urls[0]);
      } catch (IOException e) {
      } catch (XmlPullParserException e) {
      }
      return response;
    }

    @Override
    protected void onPostExecute(List<EntryHodnoceni> result) {
      Log.i("TICKETKA DEBUG", "ON POST EXECUTE");

      // On failure both flags are cleared, which lets a later endActionZisk build the final
      // adapter straight away.
      if (result == null) {
        String message;
        if (isRestaurant == 1) {
          message = "Pro načtení detailu restaurace je nutné se připojit k internetu.";
        } else {
          message = "Pro načtení detailu provozovny je nutné se připojit k internetu.";
        }
        new AlertDialog.Builder(context).setTitle("Internetové připojení").setMessage(message)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlg, int which) {
              }
            }).show();

        mEntries.clear();
        adapter.notifyDataSetChanged();

        reloadingHodnoceni = false;
        reloadingZisk = false;
        load.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);
      } else {
        Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());
        endAction(result);
      }
    }
  }

  /**
   * Stores the EntryZisk result, then finishes the screen only if the EntryHodnoceni data is
   * already in. Otherwise endAction completes it later from mEntriesZisk.
   */
  private void endActionZisk(List<EntryZisk> data) {
    mEntriesZisk.clear();
    mEntriesZisk.addAll(data);

    // Cleared before the check below, so that check depends only on reloadingHodnoceni.
    reloadingZisk = false;

    if (mEntriesZisk.size() > 0) {
      if (!reloadingZisk && !reloadingHodnoceni) {
        // Example: ticketka 0 with stav "OK" builds an adapter with true and 0, while ticketka 3
        // defers to TicketkaTypTask, which fetches ticketkaData first.
        EntryZisk e = mEntriesZisk.get(0);
        
        // Only values above 1 need the extra JSON lookup; 0, 1 and negative values are shown
        // directly.
        if (e.ticketka > 1) {
          ticketkaTypTask = new TicketkaTypTask("" + e.ticketka);
          ticketkaTypTask.execute(this);
        } else {
          if (e.stav.equals("OK")) {
            adapter = new SoutezDetailAdapter(this.data, mEntries, this, index, isRestaurant, hodnoceni, true, e.ticketka, ticketkaData);
          } else {
            adapter = new SoutezDetailAdapter(this.data, mEntries, this, index, isRestaurant, hodnoceni, false, e.ticketka, ticketkaData);
          }
          list.setAdapter(adapter);

          load.setVisibility(View.INVISIBLE);
          list.setVisibility(View.VISIBLE);
        }
      }
    } else {
      // An empty result gets the same -1 adapter as a failed download.
      if (!reloadingZisk && !reloadingHodnoceni) {
        adapter = new SoutezDetailAdapter(this.data, mEntries, this, index, isRestaurant, hodnoceni, false, -1, ticketkaData);
        list.setAdapter(adapter);
        
        load.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The parameter shadows the data field, which is why the adapters below use this.data.
   */
  private void endAction(List<EntryHodnoceni> data) {
    mEntries.clear();
    
    // Element 0 carries only the overall hodnoceni and is removed, so it is not shown as a row.
    // For example, 4 parsed entries give one hodnoceni and 3 rows in mEntries.
    if (data.size() > 0) {
      hodnoceni = data.get(0).hodnoceni;
      data.remove(0);
    }

    mEntries.addAll(data);

    reloadingHodnoceni = false;

    // Mirrors endActionZisk: whichever method clears the last flag decides between
    // TicketkaTypTask, an "OK" adapter, a non-"OK" adapter, or -1 when mEntriesZisk is empty.
    if (mEntriesZisk.size() > 0) {
      if (!reloadingZisk && !reloadingHodnoceni) {
        EntryZisk e = mEntriesZisk.get(0);
        Log.i("TICKETKA DEBUG", "STAV JE:-" + e.stav + "-!!!!!!");
        if (e.ticketka > 1) {
          ticketkaTypTask = new TicketkaTypTask("" + e.ticketka);
          ticketkaTypTask.execute(this);
        } else {
          if (e.stav.equals("OK")) {
            adapter = new SoutezDetailAdapter(this.data, mEntries, this, index, isRestaurant, hodnoceni, true, e.ticketka, ticketkaData);
          } else {
            adapter = new SoutezDetailAdapter(this.data, mEntries, this, index, isRestaurant, hodnoceni, false, e.ticketka, ticketkaData);
          }
          list.setAdapter(adapter);

          load.setVisibility(View.INVISIBLE);
          list.setVisibility(View.VISIBLE);
        }
      }
    } else {
      if (!reloadingZisk && !reloadingHodnoceni) {
        adapter = new SoutezDetailAdapter(this.data, mEntries, this, index, isRestaurant, hodnoceni, false, -1, ticketkaData);
        list.setAdapter(adapter);

        load.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Runs after TicketkaTypTask has finished, so ticketkaData is already filled or cleared. It
   * relies on mEntriesZisk being non-empty, which holds because the task starts only in that case.
   */
  private void endActionTicketka() {
    EntryZisk e = mEntriesZisk.get(0);

    if (e.stav.equals("OK")) {
      adapter = new SoutezDetailAdapter(this.data, mEntries, this, index, isRestaurant, hodnoceni, true, e.ticketka, ticketkaData);
    } else {
      adapter = new SoutezDetailAdapter(this.data, mEntries, this, index, isRestaurant, hodnoceni, false, e.ticketka, ticketkaData);
    }
    list.setAdapter(adapter);

    load.setVisibility(View.INVISIBLE);
    list.setVisibility(View.VISIBLE);
  }

  // Downloads the file at imageURL1 and stores it in the cache directory
  // under the name cislo.
  public void DownloadFromUrl(String imageURL1, String imageURL2, String cislo) {
    try {
      URL url1 = null;
      File file1 = null;

      // With storage mounted, files go to "Ticketka/download" on external storage; otherwise they
      // go to the app's private cache directory.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "Ticketka/download");
      } else {
        cacheDir = this.getCacheDir();
      }

      // mkdirs also creates missing parent directories.
      if (!cacheDir.exists()) {
        cacheDir.mkdirs();
      }

      url1 = new URL(imageURL1);
      file1 = new File(cacheDir.getAbsolutePath() + "/" + cislo);

      long startTime = System.currentTimeMillis();
      Log.d("ImageManager", "ABSPATH: " + file1.getAbsolutePath());
      Log.d("ImageManager", "download begining");
      Log.d("ImageManager", "download url:" + url1);
      Log.d("ImageManager", "downloaded file name:" + cislo);
      /* Open a connection to that URL. */
      URLConnection ucon1 = url1.openConnection();

      /*
       * Define InputStreams to read from the URLConnection.
       */
      InputStream is1 = ucon1.getInputStream();
      BufferedInputStream bis1 = new BufferedInputStream(is1);

      /*
       * Read bytes to the Buffer until there is nothing more to read(-1).
       */
      ByteArrayBuffer baf1 = new ByteArrayBuffer(50);
      int current1 = 0;
      // Reads one byte at a time through the buffered stream; -1 marks end of stream.
      while ((current1 = bis1.read()) != -1) {
        baf1.append((byte) current1);
      }
      bis1.close();

      FileOutputStream fos1 = new FileOutputStream(file1);
      // The finally block closes the output file even if the write fails.
      try {
        fos1.write(baf1.toByteArray());
      } finally {
        fos1.close();
      }
      // Integer division reports whole seconds, so 2500 ms is logged as 2.
      Log.d("ImageManager", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

      Log.w("log_tag", "ULOZEN PRVNI IMAGE!!!!!!!!!!!!!!!!!!!!!!!");
    } catch (IOException e) {
      Log.d("ImageManager", "Error: " + e);
    }

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  }

  // Downloads the XML at the given URL and parses it.
  private List<EntryHodnoceni> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
    InputStream stream = null;
    ProvozovnaDetailParser xmlParser = new ProvozovnaDetailParser();

    List<EntryHodnoceni> entries = null;

    try {
      stream = downloadUrl(urlString);
      // Concatenation logs the stream object itself, not the downloaded text.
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

  // Downloads the XML at the given URL and parses it.
  private List<EntryZisk> loadXmlFromNetworkZisk(String urlString) throws XmlPullParserException, IOException {
    InputStream stream = null;
    SoutezZiskHodnoceniParser xmlParser = new SoutezZiskHodnoceniParser();

    List<EntryZisk> entries = null;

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

  // Given a string representation of a URL, sets up a connection and gets an
  // input stream.
  private InputStream downloadUrl(String urlString) throws IOException {
    URL url = new URL(urlString);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Reads stall out after 10 s and connection attempts after 15 s, raising an IOException that
    // the tasks turn into a null result.
    conn.setReadTimeout(10000 /* milliseconds */);
    conn.setConnectTimeout(15000 /* milliseconds */);
    conn.setRequestMethod("GET");
    conn.setDoInput(true);
    // Starts the query
    conn.connect();
    InputStream stream = conn.getInputStream();
    return stream;

  }

  public void onNothingSelected(AdapterView<?> arg0) {
  }

  /**
   * Same download-parse-close flow with PrihlaseniParser; used only by SebratTask.
   */
  private List<EntryPrihlaseni> loadXmlFromNetworkPrihlaseni(String urlString) throws XmlPullParserException, IOException {
    InputStream stream = null;
    PrihlaseniParser xmlParser = new PrihlaseniParser();

    List<EntryPrihlaseni> entries = null;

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
   * Handles the reply to a collect request using the stav of the first entry. Each error dialog's
   * OK button hides adapter.smallLoading and shows adapter.sebratButton again, undoing
   * sebratClicked.
   */
  private void endActionSebrat(List<EntryPrihlaseni> response) {
    if (response != null && response.size() > 0) {
      EntryPrihlaseni celkemEntry = response.get(0);
      // "KO" and "KO 1" share the connection message shown for a null or empty reply.
      if (celkemEntry.stav.equals("KO 1") || celkemEntry.stav.equals("KO")) {
        new AlertDialog.Builder(context).setTitle("Ticketka").setMessage("Ticketku nelze sebrat. Zkontrolujte prosím internetové připojení a zkuste to znovu.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        adapter.smallLoading.setVisibility(View.INVISIBLE);
                        adapter.sebratButton.setVisibility(View.VISIBLE);
                    }
                }).show();
      } else if (celkemEntry.stav.equals("KO 2")) {
        new AlertDialog.Builder(context).setTitle("Ticketka").setMessage("Dnes jste již Ticketku získal(a). Další můžete získat zase zítra.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        adapter.smallLoading.setVisibility(View.INVISIBLE);
                        adapter.sebratButton.setVisibility(View.VISIBLE);
                    }
                }).show();
      } else if (celkemEntry.stav.equals("KO 3")) {
        new AlertDialog.Builder(context).setTitle("Ticketka").setMessage("O víkendu není možné Ticketku získat. Zkuste to prosím v pracovní dny.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        adapter.smallLoading.setVisibility(View.INVISIBLE);
                        adapter.sebratButton.setVisibility(View.VISIBLE);
                    }
                }).show();
      } else if (celkemEntry.stav.equals("KO 4")) {
          // "KO 4" shows the title and text sent by the server; concatenating with an empty string
          // turns a null field into the text "null".
          new AlertDialog.Builder(context).setTitle(celkemEntry.nazev + "")
                  .setMessage(celkemEntry.nazevPopis + "")
                  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dlg, int which) {
                          adapter.smallLoading.setVisibility(View.INVISIBLE);
                          adapter.sebratButton.setVisibility(View.VISIBLE);
                      }
                  }).show();
      } else {
        // presmerovani na SoutezZiskActivity
        String DATABASE_NAME = "Profily30.sqlite";
        String DB_PATH = "/data/data/cz.selvinix.Ticketka/databases/";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, 0);
        
        // Columns are read by position: 0 id, 2 normalnich, 3 normalnichMesicne, 4 zlatych, 5
        // zlatychMesicne, 6 specialnich, 7 mesic. Values are stored as text and parsed, so a
        // non-numeric value throws.
        Cursor pomCursor = db.rawQuery("SELECT IDuzivatele, heslo, normalnich, normalnichMesicne, zlatych, zlatychMesicne, specialnich, mesic FROM Coords WHERE last=\"1\" ORDER BY IDuzivatele", null);
        pomCursor.moveToFirst();
        
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 to match the stored mesic.
        int mesic = Calendar.getInstance().get(Calendar.MONTH)+1;
        // Whole seconds since the Unix epoch, narrowed to int for the updated column.
        int unixTime = (int) (System.currentTimeMillis()/1000);
        
        // ticketka 0 raises normalnich. Ticketka 1 raises zlatych. Higher values raise specialnich
        // plus zlatych when ticketkaData's parent is "1", otherwise plus normalnich; a cleared
        // ticketkaData has no parent and takes the last branch.
        if (mEntriesZisk.get(0).ticketka == 0) {
          ContentValues values = new ContentValues();
          values.put("normalnich", Integer.parseInt(pomCursor.getString(2))+1);
          
          // A new month stores the month and zeroes both monthly counters; otherwise the matching
          // monthly counter grows. Example: stored mesic 3 in April gives mesic 4 with both
          // counters at 0, while stored mesic 4 with normalnichMesicne 5 gives 6.
          if (Integer.parseInt(pomCursor.getString(7)) != mesic) {
            values.put("mesic", mesic);
            values.put("normalnichMesicne", 0);
            values.put("zlatychMesicne", 0);
          } else {
            values.put("normalnichMesicne", Integer.parseInt(pomCursor.getString(3))+1);
          }
          
          values.put("updated", unixTime);
          
          db.update("Coords", values, "IDuzivatele=" + pomCursor.getString(0), null);
        } else if (mEntriesZisk.get(0).ticketka == 1) {
          ContentValues values = new ContentValues();
          values.put("zlatych", Integer.parseInt(pomCursor.getString(4))+1);
          
          if (Integer.parseInt(pomCursor.getString(7)) != mesic) {
            values.put("mesic", mesic);
            values.put("normalnichMesicne", 0);
            values.put("zlatychMesicne", 0);
          } else {
            values.put("zlatychMesicne", Integer.parseInt(pomCursor.getString(5))+1);
          }
          
          values.put("updated", unixTime);
          
          db.update("Coords", values, "IDuzivatele=" + pomCursor.getString(0), null);
        } else if ("1".equals(ticketkaData.get("parent"))) {
          ContentValues values = new ContentValues();
          values.put("zlatych", Integer.parseInt(pomCursor.getString(4))+1);
          values.put("specialnich", Integer.parseInt(pomCursor.getString(6))+1);
          
          if (Integer.parseInt(pomCursor.getString(7)) != mesic) {
            values.put("mesic", mesic);
            values.put("normalnichMesicne", 0);
            values.put("zlatychMesicne", 0);
          } else {
            values.put("zlatychMesicne", Integer.parseInt(pomCursor.getString(5))+1);
          }
          
          values.put("updated", unixTime);
          
          db.update("Coords", values, "IDuzivatele=" + pomCursor.getString(0), null);
        } else {
          ContentValues values = new ContentValues();
          values.put("normalnich", Integer.parseInt(pomCursor.getString(2))+1);
          values.put("specialnich", Integer.parseInt(pomCursor.getString(6))+1);
          
          if (Integer.parseInt(pomCursor.getString(7)) != mesic) {
            values.put("mesic", mesic);
            values.put("normalnichMesicne", 0);
            values.put("zlatychMesicne", 0);
          } else {
            values.put("normalnichMesicne", Integer.parseInt(pomCursor.getString(3))+1);
          }
          
          values.put("updated", unixTime);
          
          db.update("Coords", values, "IDuzivatele=" + pomCursor.getString(0), null);
        }
        
        pomCursor.close();
        db.close();

        Intent intent = new Intent(this, SoutezZiskActivity.class);

        // Copied into an ArrayList because the field is typed as List and putExtra needs a
        // Serializable value.
        ArrayList<Entry> dataTmp = new ArrayList<Entry>();
        dataTmp.addAll(data);
        intent.putExtra("data", dataTmp);
        intent.putExtra("index", "" + index);
        intent.putExtra("ticketkaData", ticketkaData);
        intent.putExtra("vyhra", "" + celkemEntry.vyhra);
        
        if (mEntriesZisk.size() > 0) {
          intent.putExtra("ticketkaNumber", "" + mEntriesZisk.get(0).ticketka);
        } else {
          intent.putExtra("ticketkaNumber", "" + 0);
        }

        // Request code 1 pairs with onActivityResult, where result code 1 closes this screen as
        // well.
        startActivityForResult(intent, 1);
      }
    } else {
      new AlertDialog.Builder(context).setTitle("Ticketka").setMessage("Ticketku nelze sebrat. Zkontrolujte prosím internetové připojení a zkuste to znovu.")
              .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dlg, int which) {
                      adapter.smallLoading.setVisibility(View.INVISIBLE);
                      adapter.sebratButton.setVisibility(View.VISIBLE);
                  }
              }).show();
    }
  }

  /**
   * Sends the collect request for the entry at index, and hands the parsed reply to
   * endActionSebrat on the UI thread.
   */
  private class SebratTask extends AsyncTask<String, Void, List<EntryPrihlaseni>> {
    @Override
    protected List<EntryPrihlaseni> doInBackground(String... urls) {
      List<EntryPrihlaseni> response = null;

      try {
        String urlForm = "";

        String DATABASE_NAME = "Profily30.sqlite";
        String DB_PATH = "/data/data/cz.selvinix.Ticketka/databases/";

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, 0);

        // Same query as endActionSebrat; here only columns 0 and 1 are used.
        Cursor pomCursor = db.rawQuery("SELECT IDuzivatele, heslo, normalnich, normalnichMesicne, zlatych, zlatychMesicne, specialnich, mesic FROM Coords WHERE last=\"1\" ORDER BY IDuzivatele", null);

        pomCursor.moveToFirst();

        // The query sends heslo, the user id, the ticketka of the first EntryZisk and the
        // provozovna id.
        urlForm += "?heslo=" + pomCursor.getString(1) + "&id=" + pomCursor.getString(0)
            + "&ticketka=" + mEntriesZisk.get(0).ticketka
            + "&provozovna=" + data.get(index).id;

        pomCursor.close();
        db.close();

        // Unlike the two list downloads, this request is sent over HTTPS.
        response = loadXmlFromNetworkPrihlaseni("https://service.example/mobile_2014/ulozeni_ticketky.php" + urlForm);
      } catch (IOException e) {
      } catch (XmlPullParserException e) {
      }
      return response;
    }

    @Override
    protected void onPostExecute(List<EntryPrihlaseni> response) {
      endActionSebrat(response);
    }
  }

  /**
   * Swaps the button for the small progress indicator until endActionSebrat shows a dialog or
   * opens SoutezZiskActivity.
   */
  public void sebratClicked() {
      adapter.smallLoading.setVisibility(View.VISIBLE);
      adapter.sebratButton.setVisibility(View.INVISIBLE);
      new SebratTask().execute("");
  }
  
  /**
   * Looks up the details of one ticketka number, given as text, and stores them in ticketkaData
   * before endActionTicketka builds the adapter.
   */
  protected class TicketkaTypTask extends AsyncTask<Context, Integer, HashMap<String, String>> {
	  String cislo;
	  
	  public TicketkaTypTask(String cislo) {
		  this.cislo = cislo;
	  }
	  
      @Override
      protected HashMap<String, String> doInBackground(Context... params) {
    	  String search = "http://search.example/widget/ticketka_typ.php?t="+cislo+"&format=android";
    	  
          // The JSON is fetched on the background thread; only the first element of its "data"
          // array is read.
          JSONObject json = JSONfunctions.getJSONfromURL(search);
          HashMap<String, String> map = null;

          try {
              map = new HashMap<String, String>();
              JSONArray jsonArray = json.getJSONArray("data");

              JSONObject e = jsonArray.getJSONObject(0);

              // description is always stored; the remaining fields are copied only when it is not
              // empty.
              map.put("description", e.getString("description"));

              if (!map.get("description").equals("")) {
                  map.put("cislo", e.getString("cislo"));
                  map.put("nazev", e.getString("nazev"));
                  map.put("grafika", e.getString("grafika"));
                  map.put("parent", e.getString("parent"));
                  map.put("zisk", e.getString("zisk"));
                  // The value read from "cvrtypad" is stored under "ctvrtypad".
                  map.put("ctvrtypad", e.getString("cvrtypad"));
              }
          } catch (JSONException e) {
              Log.e("log_tag", "Error parsing data " + e.toString());
          }

          // A JSONException can leave description missing, which is handled like an empty
          // description: ticketkaData is cleared.
          if (map.get("description") == null || map.get("description").equals("")) {
        	  ticketkaData.clear();
          } else {
        	// The field is replaced with the new map, not filled, so code reading ticketkaData
        	// afterwards sees this map.
        	ticketkaData = map;
        	  
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
              cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "Ticketka/download");
            } else {
              cacheDir = context.getCacheDir();
            }
            
            if (!cacheDir.exists()) {
              cacheDir.mkdirs();
            }
        	  
        	  File file = new File(cacheDir.getAbsolutePath()+"/"+cislo);
        	  // The graphic is fetched only when no file named after cislo exists yet, so each
        	  // ticketka number is downloaded once per storage location.
        	  if (!file.exists()) {
        		 // soubor ticketky ještě nikdy stažen nebyl
        		  DownloadFromUrl(map.get("grafika"), map.get("zisk"), cislo);
        	  }
          }

          return ticketkaData;
      }

      @Override
      protected void onPreExecute() {
          // onPreExecute, onProgressUpdate and onCancelled only log and delegate to AsyncTask.
          Log.i("makemachine", "onPreExecute()");

          super.onPreExecute();
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
          super.onProgressUpdate(values);

          Log.i("makemachine", "onProgressUpdate(): " + String.valueOf(values[0]));
      }

      @Override
      protected void onCancelled() {
          super.onCancelled();

          Log.i("makemachine", "onCancelled()");
      }

      @Override
      protected void onPostExecute(HashMap<String, String> res) {
          // Refers to this same task through the activity field before handing over to
          // endActionTicketka.
          ticketkaTypTask.cancel(true);
          
          endActionTicketka();
          
          super.onPostExecute(res);
      }
  }
}
