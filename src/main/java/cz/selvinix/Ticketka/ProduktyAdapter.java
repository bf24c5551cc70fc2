/*
 * Supplies rows for a list that shows one header row followed by rows of two product buttons each.
 * The constructor maps product id strings to logo drawables. getView picks each row's pair of
 * entries by position and sets the logo, label and view id for each. Its buttons start
 * ProvozovnyUnsignedActivity for a result, passing the clicked product's id. The adapter holds the
 * caller's list itself, so changes to that list appear when the list view redraws.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

public class ProduktyAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ProduktyUnsignedActivity activity;
	private List<ProduktyParser.Entry> data;
	/**
	 * Keys are product ids as decimal strings. An id with no entry gets null, which leaves the
	 * logo image empty.
	 */
	private HashMap<String, Drawable> buttons;
	
	public ProduktyAdapter(List<ProduktyParser.Entry> mEntries, ProduktyUnsignedActivity context) {
		activity = context;
		data = mEntries;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buttons = new HashMap<String,Drawable>();
		buttons.put("1", activity.getResources().getDrawable(R.drawable.logoticketrestaurant));
		buttons.put("17", activity.getResources().getDrawable(R.drawable.logoticketrestaurantcard));
		buttons.put("2", activity.getResources().getDrawable(R.drawable.logoticketcisty));
		buttons.put("3", activity.getResources().getDrawable(R.drawable.logoticketkids));
		buttons.put("4", activity.getResources().getDrawable(R.drawable.logoticketcompliments));
		buttons.put("5", activity.getResources().getDrawable(R.drawable.logoticketsportkultura)); // SPORT & KULTURA
		buttons.put("6", activity.getResources().getDrawable(R.drawable.logoticketholiday));
		buttons.put("7", activity.getResources().getDrawable(R.drawable.logoticketacademica));
		buttons.put("8", activity.getResources().getDrawable(R.drawable.logoticketmedica));
		buttons.put("9", activity.getResources().getDrawable(R.drawable.logoticketmulti));
		buttons.put("10", activity.getResources().getDrawable(R.drawable.logoticketservice));
		buttons.put("13", activity.getResources().getDrawable(R.drawable.logoticketbenefits));
	}
	
	@Override
	public int getCount() {
		// One header row plus ceil(n/2) pair rows. For 5 entries that is 2 + 1 + 1 = 4 rows; an
		// empty list gives only the header.
		return (data.size()/2)+(data.size()%2)+1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = null;
		// Row 0 is the large header layout and carries no product data.
		if(position == 0) {
			vi = inflater.inflate(R.layout.row_produktybig, null);
		} else {
			vi = inflater.inflate(R.layout.row_produkty, null);
			
			SAutoBgButton detailButton = (SAutoBgButton)vi.findViewById(R.id.produktButton);
			SAutoBgButton detailButton2 = (SAutoBgButton)vi.findViewById(R.id.produktButton2);
			ImageView detailImage = (ImageView)vi.findViewById(R.id.produktImage);
			ImageView detailImage2 = (ImageView)vi.findViewById(R.id.produktImage2);
			
			// Row p shows entries 2(p-1) and 2(p-1)+1, so row 1 shows entries 0 and 1, and row 3
			// shows entries 4 and 5.
			Log.e("TICKETKA DEBUG","POSITION: "+position+" IDPRODUKTU "+data.get((position-1)*2));
			detailImage.setImageDrawable(buttons.get(""+data.get((position-1)*2).id));
			// The product id is stored as the button's view id so the click listener can read it
			// back without looking up the position.
			detailButton.setId(data.get((position-1)*2).id);
			detailButton.setText(data.get((position-1)*2).nazev);
			
			// With an odd count the last row has no second entry. For 5 entries, row 3 checks 5 >
			// 5, which fails, so the second button is made INVISIBLE and still keeps its space.
			if(data.size() > ((position-1)*2)+1) {
				Log.e("TICKETKA DEBUG","POSITION: "+position+" IDPRODUKTU "+data.get((position-1)*2+1));
				int ind = data.get((position-1)*2+1).id;
				detailImage2.setImageDrawable(buttons.get(""+ind));
				detailButton2.setVisibility(View.VISIBLE);
				detailButton2.setId(data.get((position-1)*2+1).id);
				detailButton2.setText(data.get((position-1)*2+1).nazev);
			} else {
				detailButton2.setVisibility(View.INVISIBLE);
			}
			
			detailButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {	
			        Intent intent = new Intent(activity, ProvozovnyUnsignedActivity.class);
			        SAutoBgButton but = (SAutoBgButton)v;
			        Log.d("TICKETKA DEBUG", "CLICKED: "+but.getId());
			        // The extras are passed as strings. soutez is always "0", and the title is
			        // always the fixed search label.
			        intent.putExtra("index", ""+but.getId());
			        intent.putExtra("soutez", "0");
			        String nazevProduktu = "Vyhledávač";
			        intent.putExtra("nazevProduktu", ""+nazevProduktu);
					activity.startActivityForResult(intent, 0);
			    }
			});
			
			// Behaves the same as the first listener, reading the id from whichever button was
			// clicked.
			detailButton2.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {	
			        Intent intent = new Intent(activity, ProvozovnyUnsignedActivity.class);
			        SAutoBgButton but = (SAutoBgButton)v;
			        Log.d("TICKETKA DEBUG", "CLICKED: "+but.getId());
			        intent.putExtra("index", ""+but.getId());
			        intent.putExtra("soutez", "0");
			        String nazevProduktu = "Vyhledávač";
			        intent.putExtra("nazevProduktu", ""+nazevProduktu);
					activity.startActivityForResult(intent, 0);
			    }
			});
		}
		return vi;
	}

}
