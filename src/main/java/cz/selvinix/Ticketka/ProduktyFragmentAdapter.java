/*
 * Builds the rows of a product grid shown in a list. Row 0 is a fixed header layout, and every
 * later row shows two products side by side, each with a logo looked up by product id. The
 * constructor preloads those logos into a map keyed by the id as a decimal string. getView picks
 * the pair of entries for a row by index arithmetic on the shared entry list. Each product button
 * carries the product id as its view id, and a click opens ProvozovnyUnsignedActivity through the
 * owning fragment, passing that id as the "index" extra.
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

public class ProduktyFragmentAdapter extends BaseAdapter {
	/**
	 * Static, so it is shared by every adapter instance and replaced whenever one is constructed.
	 */
	private LayoutInflater inflater=null;
	private ProduktyFragment activity;
	private List<ProduktyParser.Entry> data = null;
	/**
	 * Logos keyed by product id in string form; an id absent from the map, such as 11 or 12, gets
	 * a null drawable in getView.
	 */
	private HashMap<String,Drawable> buttons;
	
	public ProduktyFragmentAdapter(List<ProduktyParser.Entry> mEntries, ProduktyFragment produkty){
		this.activity = produkty;
		data = mEntries;
		inflater = (LayoutInflater)activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buttons = new HashMap<String,Drawable>();
		buttons.put("1",activity.getResources().getDrawable(R.drawable.logoticketrestaurant));
		buttons.put("17",activity.getResources().getDrawable(R.drawable.logoticketrestaurantcard));
		
		buttons.put("2",activity.getResources().getDrawable(R.drawable.logoticketcisty));
		buttons.put("3",activity.getResources().getDrawable(R.drawable.logoticketkids));
		buttons.put("4",activity.getResources().getDrawable(R.drawable.logoticketcompliments));
		buttons.put("5",activity.getResources().getDrawable(R.drawable.logoticketsportkultura));
		buttons.put("6",activity.getResources().getDrawable(R.drawable.logoticketholiday));
		buttons.put("7",activity.getResources().getDrawable(R.drawable.logoticketacademica));
		buttons.put("8",activity.getResources().getDrawable(R.drawable.logoticketmedica));
		buttons.put("9",activity.getResources().getDrawable(R.drawable.logoticketmulti));
		buttons.put("10",activity.getResources().getDrawable(R.drawable.logoticketservice));
		buttons.put("13",activity.getResources().getDrawable(R.drawable.logoticketbenefits));
	}
	
	// One header row plus one row for every two products
	@Override
	public int getCount() {
		// One header row plus size/2 rounded up: with 5 entries that is 5/2 + 5%2 + 1 = 2 + 1 + 1
		// = 4 rows, and an empty list gives just the header.
		return data.size()/2+data.size()%2+1;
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
	public int getViewTypeCount()
	{
	    return 2;
	}
	
	
	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
	    
		View vv = vi;
		
		// A new view is inflated on every call, so the recycled view passed in is never reused,
		// and row 0 never receives product data.
		if(position==0){
			vv = inflater.inflate(R.layout.row_produktybig, null);
			
		}else{
			vv = inflater.inflate(R.layout.row_produkty, null);
			SAutoBgButton detailButton = (SAutoBgButton)vv.findViewById(R.id.produktButton);
	    	SAutoBgButton detailButton2 = (SAutoBgButton)vv.findViewById(R.id.produktButton2);
	    	ImageView detailImage = (ImageView)vv.findViewById(R.id.produktImage);
	    	ImageView detailImage2 = (ImageView)vv.findViewById(R.id.produktImage2);
	    	Log.e("TICKETKA DEBUG", "POSITION: "+position + " IDPRODUKTU "+ data.get((position-1)*2));
			// Row p shows entries (p-1)*2 and (p-1)*2+1, so row 1 shows entries 0 and 1 and row 3
			// shows entries 4 and 5.
			detailImage.setImageDrawable(buttons.get(""+data.get((position-1)*2).id));
			// The product id becomes the button's view id so the click listener can read it back
			// with getId.
			detailButton.setId(data.get((position-1)*2).id);
			detailButton.setText(data.get((position-1)*2).nazev);
			
			// Guards the odd last row: with 5 entries, row 3 has index 4 but no index 5, so the
			// second button is hidden.
			if(data.size()>(position-1)*2+1){
				Log.e("TICKETKA DEBUG", "POSITION: "+position + " IDPRODUKTU "+ data.get((position-1)*2+1));
				int ind = data.get((position-1)*2+1).id;
				detailImage2.setImageDrawable(buttons.get(""+ind));
				detailButton2.setVisibility(View.VISIBLE);
				detailButton2.setId(data.get((position-1)*2+1).id);
				detailButton2.setText(data.get((position-1)*2+1).nazev);
			}else{
				// INVISIBLE still reserves the hidden button's space in the row layout.
				detailButton2.setVisibility(View.INVISIBLE);
			}
			
			detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id travels as a string extra together with fixed "soutez" and
					// "nazevProduktu" values. Because the fragment starts the activity, the result
					// returns to the fragment with request code 0.
					Intent intent = new Intent(activity.getActivity(), ProvozovnyUnsignedActivity.class);
					SAutoBgButton but = (SAutoBgButton)v;
		    		Log.d("TICKETKA DEBUG", "CLICKED: "+but.getId());
		    		intent.putExtra("index",""+but.getId());
		    		intent.putExtra("soutez", "1");
		    		String nazevProduktu = "Vyhledávač";
		    		intent.putExtra("nazevProduktu",""+nazevProduktu);
		    		activity.startActivityForResult(intent, 0);
		    	}
			});
			
			detailButton2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Same launch as the first button; only the view whose id is read differs.
					Intent intent = new Intent(activity.getActivity(), ProvozovnyUnsignedActivity.class);
					SAutoBgButton but = (SAutoBgButton)v;
		    		Log.d("TICKETKA DEBUG", "CLICKED: "+but.getId());
		    		intent.putExtra("index",""+but.getId());
		    		intent.putExtra("soutez", "1");
		    		String nazevProduktu = "Vyhledávač";
		    		intent.putExtra("nazevProduktu",""+nazevProduktu);
		    		activity.startActivityForResult(intent, 0);
		    	}
			});
		}
		return vv;
	}

}
