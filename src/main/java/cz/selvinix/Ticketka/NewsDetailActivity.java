/*
 * Shows one news item in a WebView. onCreate reads the title, image and description extras from
 * the launching intent and builds an HTML page from them. It puts the text of a raw stylesheet
 * resource, read by readTxt, in front of that page and loads the result as inline data. The
 * WebView is made visible only once the page has finished loading, and the action bar's home
 * button finishes the activity.
 */
package cz.selvinix.Ticketka;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NewsDetailActivity extends SherlockActivity {

	WebView browser;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsdetail);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);				
		actionBar.setDisplayShowHomeEnabled(false);	
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("     Detail novinky");
		actionBar.show();
		
		browser = (WebView) findViewById(R.id.web);
		browser.setHorizontalScrollBarEnabled(false);
		browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Visibility is changed only in onPageFinished, so whatever visibility the layout gives
        // the view stays until the inline page has rendered.
        browser.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            	browser.setVisibility(View.VISIBLE);
            }
        });
		Bundle extras = getIntent().getExtras();
		String title = (String) extras.get("title");
		// A missing extra becomes an empty string so that htmlEncode and the concatenation below
		// get a non-null value; htmlEncode turns characters such as < and & into entities so the
		// title text cannot open tags.
		if (title==null) title="";
		title = TextUtils.htmlEncode(title);
		String image = (String) extras.get("image");
		if (image==null) image="";
		image = TextUtils.htmlEncode(image);
		String description = (String) extras.get("description");

        String data;
        // An empty image string, for example when the extra was absent, selects the page without
        // an img tag. Otherwise the encoded path is shown as a 300 by 200 image above the
        // description.
        if (image.compareTo("")==0) {
            data =  "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body><h2>"
                +title+"</h2>"+
                "<p>"+description+"</p></body></html>";} else
                    {
                    data =  "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body><h2>"
                            +title+"</h2>" +
                            "<img src=\""+image+"\" width=300 height=200 align=middle>"+
                            "<p>"+description+"</p></body></html>";
                    }

		// Prepend the stylesheet from the raw resource
		String ospol = readTxt();
        data = ospol + data;
		// With a null base URL, relative image paths have no site to resolve against, so the image
		// extra needs to be an absolute address.
		browser.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);		

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	    	break;
		default:
			break;
		}
		// The superclass handler still runs after finish() for the home item, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the raw resource into memory one byte at a time and decodes it with the platform
     * default charset. On an IOException it returns whatever was read so far, which may be an
     * empty string.
     */
    private String readTxt(){
        InputStream inputStream = getResources().openRawResource(R.raw.news_string_css);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteArrayOutputStream.toString();
    }
}
