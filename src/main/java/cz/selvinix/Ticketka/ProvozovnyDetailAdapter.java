/*
 * Builds the rows of the venue detail list: seven fixed rows for the venue at data.get(index),
 * then one row per rating in mEntries. The fixed rows are, in order: name with type and distance,
 * address with a map button, phone with a dial button, web with a browser button, the nomination
 * row, the rules row and a header row for the ratings. Button handlers start other screens through
 * the owning ProvozovnyDetailActivity, and screens started for a result report back to its
 * onActivityResult. The adapter reads mEntries by reference, so changes the activity makes to that
 * list show once the list is redrawn.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

public class ProvozovnyDetailAdapter extends BaseAdapter {

    private List<RestauraceParser.Entry> data;
    private List<ProvozovnaDetailParser.EntryHodnoceni> mEntries;
    private ProvozovnyDetailActivity activity;
    /**
     * The inflater is static and each constructor overwrites it, so all instances share the
     * inflater of the most recently built adapter.
     */
    private LayoutInflater inflater=null;
    private int index;
    int isRestaurant, soutez, food;
    
    /**
     * Same as the seven-argument constructor except that food is always set to 0.
     */
    public ProvozovnyDetailAdapter(List<RestauraceParser.Entry> data, List<ProvozovnaDetailParser.EntryHodnoceni> entries, ProvozovnyDetailActivity a, int i, int isrestaurant, int ss) {

        activity = a;
        this.data = data;
        this.mEntries = entries;
        index = i;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isRestaurant = isrestaurant;
        soutez = ss;
        food = 0;
    }
    
    public ProvozovnyDetailAdapter(List<RestauraceParser.Entry> data, List<ProvozovnaDetailParser.EntryHodnoceni> entries, ProvozovnyDetailActivity a, int i, int isrestaurant, int ss, int food) {

        activity = a;
        this.data = data;
        this.mEntries = entries;
        index = i;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isRestaurant = isrestaurant;
        soutez = ss;
        this.food = food;
    }

    public int getCount() {
        // The seven fixed rows always appear, even with no ratings; e.g. 2 ratings give 9 rows,
        // with positions 7 and 8 showing mEntries 0 and 1.
        return mEntries.size()+7;
    }

    public Object getItem(int position) {
        // Item and id are just the position, and the activity dispatches clicks by position
        // number.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount ()
    {
        return 7;
    }

    public String getDatum(int datum) {
    	// datum is in seconds. Multiplying by a long literal makes the product a long, so
    	// 3,000,000 s becomes 3,000,000,000 ms without int overflow. The output format follows the
    	// device's date settings.
    	return DateFormat.getDateFormat(activity).format(new Date(datum * 1000l));
    }
    

    public View getView(int position, View convertView, ViewGroup parent) {
        // For positions 0 and up, every branch replaces convertView with a freshly inflated
        // layout, so a recycled view is never kept.
        View vi = convertView;
    	
    	if (position == 0) {
    		vi = inflater.inflate(R.layout.row_detailnazev, null);
            TextView nazev = (TextView)vi.findViewById(R.id.nazev);
            if (food == 1) nazev.setText(data.get(index).nazev+" (FOOD)");
            else nazev.setText(data.get(index).nazev);

            TextView typ = (TextView)vi.findViewById(R.id.typ);
            typ.setLines(1);
            TextView vzdalenost = (TextView)vi.findViewById(R.id.vzdalenost);
            // Distances above 1000 m show in km with one decimal, e.g. 2360 becomes "2.4 km" (or
            // "2,4" in locales that use a decimal comma); 1000 and below stay in metres, e.g.
            // "1000 m".
            if (data.get(index).distance > 1000) vzdalenost.setText("vzdálenost "+String.format("%.1f",(double)(data.get(index).distance/1000d))+" km");
            else vzdalenost.setText("vzdálenost "+data.get(index).distance+" m");
            vzdalenost.setLines(1);
            ImageView icon = (ImageView)vi.findViewById(R.id.icon);
            // A non-empty upresneni replaces the generic type text; either way, the icon depends
            // only on isRestaurant.
            if (data.get(index).upresneni != null && !data.get(index).upresneni.equals("")) {
                if (isRestaurant == 1) icon.setImageResource(R.drawable.ic_restauracemarker);
	    		else icon.setImageResource(R.drawable.ic_provozovnamarker);
	    		typ.setText(data.get(index).upresneni);
	    	} else {
	    		if (isRestaurant == 1) {
	    			icon.setImageResource(R.drawable.ic_restauracemarker);
		    		typ.setText("restaurace");
	    		}
	    		else {
	    			icon.setImageResource(R.drawable.ic_provozovnamarker);
		    		typ.setText("provozovna");
	    		}
	    	}
    	}
    	
    	else if (position == 1) {
    		vi = inflater.inflate(R.layout.row_detailadresa, null);
            TextView ulice = (TextView)vi.findViewById(R.id.ulice);
            ulice.setText(data.get(index).ulice);
            ulice.setLines(1);
            TextView psc = (TextView)vi.findViewById(R.id.pscmesto);
            psc.setText(data.get(index).psc);
            psc.setLines(1);
            SAutoBgButton detailButton = (SAutoBgButton)vi.findViewById(R.id.rowButton);
            detailButton.setText("mapa");
            // The map button appears only when both coordinates are non-zero, so a venue at
            // exactly zero latitude or longitude counts as having no position.
            if (data.get(index).lat != 0 && data.get(index).lng != 0) detailButton.setVisibility(View.VISIBLE);
            else detailButton.setVisibility(View.INVISIBLE);
            detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(activity, MapaDetailActivity.class);
					// The map screen gets a copy of the whole list plus index, isRestaurant and
					// food as strings, the same extra format the detail activity reads.
					ArrayList<RestauraceParser.Entry> data2 = new ArrayList<RestauraceParser.Entry>();
					data2.addAll(data);
					myIntent.putExtra("data", data2);
					myIntent.putExtra("index", index+"");
					myIntent.putExtra("isRestaurant", isRestaurant+"");
					myIntent.putExtra("food", food+"");
                    activity.startActivity(myIntent);
				}
			});
    	}
    	
    	else if (position == 2) {
    		vi = inflater.inflate(R.layout.row_detailtelmail, null);
            TextView text = (TextView)vi.findViewById(R.id.text);
            text.setText(data.get(index).tel);
            text.setLines(1);
            SAutoBgButton detailButton = (SAutoBgButton)vi.findViewById(R.id.rowButton);
            detailButton.setText("volat");
            if (data.get(index).tel != null && !data.get(index).tel.equals("")) detailButton.setVisibility(View.VISIBLE);
            else detailButton.setVisibility(View.INVISIBLE);
            detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dial intent only opens the dialer with the number filled in; the button
					// is hidden when tel is null or empty.
					String subjString = "tel: "+data.get(index).tel;
					activity.startActivity(new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(subjString)));		
				}
			});
    	}
    	
    	else if (position == 3) {
    		vi = inflater.inflate(R.layout.row_detailtelmail, null);
            TextView text = (TextView)vi.findViewById(R.id.text);
            text.setText(data.get(index).www);
            text.setLines(1);
            SAutoBgButton detailButton = (SAutoBgButton)vi.findViewById(R.id.rowButton);
            detailButton.setText("web");
            if (data.get(index).www != null && !data.get(index).www.equals("")) detailButton.setVisibility(View.VISIBLE);
            else detailButton.setVisibility(View.INVISIBLE);
            detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = data.get(index).www;
					if (!url.startsWith("http://") && !url.startsWith("https://")) url="http://"+url;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(browserIntent);	
				}
			});
    	}
    	
    	else if (position == 4) {
			vi = inflater.inflate(R.layout.row_detailsoutez, null);
			SAutoBgButton soutezButtonBack = (SAutoBgButton)vi.findViewById(R.id.nasoutezButtonBack);
            // The font is loaded from assets every time this row is built.
            Typeface font = Typeface.createFromAsset(activity.getAssets(), "BebasNeue.otf");
            soutezButtonBack.setTypeface(font);

            SAutoBgButton soutezButton = (SAutoBgButton)vi.findViewById(R.id.nasoutezButton);
            soutezButton.setTypeface(font);
            soutezButton.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					if (food == 0 && isRestaurant == 1) {
						Intent myIntent = new Intent(activity, FoodNominaceActivity.class);
						myIntent.putExtra("provozovnaName", data.get(index).nazev);
						myIntent.putExtra("provozovnaID", data.get(index).id+"");
						activity.startActivity(myIntent);
					}
				 }
			});

            ImageView image2 = (ImageView)vi.findViewById(R.id.titlegrafika2);
			ImageView image = (ImageView)vi.findViewById(R.id.titlegrafika);
			image.setImageDrawable(activity.getResources().getDrawable(R.drawable.nominacerow));
			RelativeLayout background = (RelativeLayout)vi.findViewById(R.id.background);
			background.setBackgroundResource(R.drawable.nominacerowbackground);
			soutezButtonBack.setVisibility(View.INVISIBLE);
			image2.setVisibility(View.INVISIBLE);
			
			// Visibility by case: a restaurant with food 0 shows the nomination button, and a
			// venue with food 1 shows neither button. A venue with food 0 that is not a restaurant
			// swaps to the back button and the alternate graphics below.
			if (food == 1 || isRestaurant == 0) soutezButton.setVisibility(View.INVISIBLE);
			
			if (food == 0 && isRestaurant == 0) {
				image2.setVisibility(View.VISIBLE);
				image.setVisibility(View.INVISIBLE);
				soutezButton.setVisibility(View.INVISIBLE);
				soutezButtonBack.setVisibility(View.VISIBLE);
				background.setBackgroundResource(R.drawable.rownasoutezbackground);
				soutezButtonBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With soutez 1, result 1 goes back to the activity's caller and the
						// activity closes. Otherwise the user goes to LoginActivity if
						// firstprihlaseni.txt exists in the app files, or else to InfoActivity
						// with popup "1". Both are started for a result that returns to
						// ProvozovnyDetailActivity.onActivityResult.
						if (soutez == 1) {
							activity.setResult(1);
				        	activity.finish();
						} else {
							File firstVstup = new File(activity.getFilesDir()+"/firstprihlaseni.txt");
							if (firstVstup.exists()) {
								Intent myIntent = new Intent(activity, LoginActivity.class);
								activity.startActivityForResult(myIntent, 0);
							} else {
								Intent myIntent = new Intent(activity, InfoActivity.class);
								myIntent.putExtra("popup", "1");
								activity.startActivityForResult(myIntent, 0);
							}
						}
					
					}
				});
			}
    	}
    	
    	else if (position == 5) {
			// Rows 5 and 6 are static layouts with no data bound; taps on row 5 are handled by the
			// activity's onItemClick.
			vi = inflater.inflate(R.layout.row_pravidla, null);
		}
    	
    	else if (position == 6) {
    		vi = inflater.inflate(R.layout.row_listanext, null);
    	}
    	
    	// rating rows follow the seven fixed detail rows
    	else if (position > 6) {
    		vi = inflater.inflate(R.layout.row_detailhodnoceni, null);
            
            TextView jmenoDatum = (TextView)vi.findViewById(R.id.jmenoDatum);
            // Rating rows map position p to mEntries.get(p - 7).
            jmenoDatum.setText(mEntries.get(position-7).username+" | "+getDatum(mEntries.get(position-7).datum));
            jmenoDatum.setLines(1);
            TextView text = (TextView)vi.findViewById(R.id.text);
            text.setText(mEntries.get(position-7).text);
            text.setLines(1);
            ImageView star1 = (ImageView)vi.findViewById(R.id.star1);
            ImageView star2 = (ImageView)vi.findViewById(R.id.star2);
            ImageView star3 = (ImageView)vi.findViewById(R.id.star3);
            ImageView star4 = (ImageView)vi.findViewById(R.id.star4);
            ImageView star5 = (ImageView)vi.findViewById(R.id.star5);

            // A hodnoceni of n lights the first n stars, e.g. 3 gives three selected and two plain
            // stars; values outside 0 to 5 leave the stars as the layout defines them.
            if (mEntries.get(position-7).hodnoceni == 0) {
            	star1.setImageResource(R.drawable.star);
            	star2.setImageResource(R.drawable.star);
            	star3.setImageResource(R.drawable.star);
            	star4.setImageResource(R.drawable.star);
            	star5.setImageResource(R.drawable.star);
            }
            else if (mEntries.get(position-7).hodnoceni == 1) {
            	star1.setImageResource(R.drawable.starselected);
            	star2.setImageResource(R.drawable.star);
            	star3.setImageResource(R.drawable.star);
            	star4.setImageResource(R.drawable.star);
            	star5.setImageResource(R.drawable.star);
            }
            else if (mEntries.get(position-7).hodnoceni == 2) {
            	star1.setImageResource(R.drawable.starselected);
            	star2.setImageResource(R.drawable.starselected);
            	star3.setImageResource(R.drawable.star);
            	star4.setImageResource(R.drawable.star);
            	star5.setImageResource(R.drawable.star);
            }
            else if (mEntries.get(position-7).hodnoceni == 3) {
            	star1.setImageResource(R.drawable.starselected);
            	star2.setImageResource(R.drawable.starselected);
            	star3.setImageResource(R.drawable.starselected);
            	star4.setImageResource(R.drawable.star);
            	star5.setImageResource(R.drawable.star);
            }
            else if (mEntries.get(position-7).hodnoceni == 4) {
            	star1.setImageResource(R.drawable.starselected);
            	star2.setImageResource(R.drawable.starselected);
            	star3.setImageResource(R.drawable.starselected);
            	star4.setImageResource(R.drawable.starselected);
            	star5.setImageResource(R.drawable.star);
            }
            else if (mEntries.get(position-7).hodnoceni == 5) {
            	star1.setImageResource(R.drawable.starselected);
            	star2.setImageResource(R.drawable.starselected);
            	star3.setImageResource(R.drawable.starselected);
            	star4.setImageResource(R.drawable.starselected);
            	star5.setImageResource(R.drawable.starselected);
            }
    	}
        return vi;
    }
}
