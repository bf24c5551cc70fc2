/*
 * Renders the restaurant header as exactly one row built from data.get(index). The row holds a
 * distance label, a type text, a rating button whose label depends on the first downloaded entry's
 * stav, and five stars filled up to the rating. hodnoceni is copied in the constructor, while data
 * and mEntries are held by reference. The owning activity must therefore build a new adapter to
 * change the stars.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.selvinix.Ticketka.RestauraceParser.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

public class SoutezZiskAdapter extends BaseAdapter {

	private List<Entry> data;
	List<SoutezZiskHodnoceniParser.EntryZisk> mEntries;

	private SoutezZiskActivity activity;
	/**
	 * Static and shared by all instances; each constructor replaces it with the given activity's
	 * inflater.
	 */
	private LayoutInflater inflater = null;
	private int index;
	int hodnoceni;
	HashMap<String, String> ticketkaData;
	int ticketkaNumber;

	public SoutezZiskAdapter(List<Entry> data, SoutezZiskActivity context, int index, int hodnoceni,
			HashMap<String, String> ticketkaData, List<SoutezZiskHodnoceniParser.EntryZisk> mEntries, int ticketkaNumber) {
		activity = context;
		this.data = data;
		this.index = index;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.hodnoceni = hodnoceni;
		this.ticketkaData = ticketkaData;
		this.mEntries = mEntries;
		this.ticketkaNumber = ticketkaNumber;
	}

	/**
	 * Only one header row exists, and getView fills only position 0.
	 */
	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is overwritten, so the row is inflated anew on every call.
		View vi=convertView;

		/* NAZEV */
		if (position == 0) {	
			vi = inflater.inflate(R.layout.row_soutezzisknazev, null);
			TextView nazev = (TextView)vi.findViewById(R.id.nazev);
			nazev.setText(data.get(index).nazev);

			/* VZDALENOST + TYP + ICON */
			TextView typ = (TextView)vi.findViewById(R.id.typ);
			typ.setLines(1);
			TextView vzdalenost = (TextView)vi.findViewById(R.id.vzdalenost);
			int tmpCas = (int) (System.currentTimeMillis() / 1000);
			// Over 1000 m the distance is shown in km with one decimal in the default locale's
			// format: 1530 becomes 1530/1000.0 = 1.53, shown as "1.5" or "1,5" km. Exactly 1000 or
			// less is shown in metres, for example "vzdálenost 1000 m".
			if (mEntries.size() > 0) {
				if (mEntries.get(0).cas == 0) {
					if (data.get(index).distance > 1000)
						vzdalenost.setText("vzdálenost " +  String.format("%.1f", ((double)data.get(index).distance/1000.0)) + " km");
					else
						vzdalenost.setText("vzdálenost " + data.get(index).distance + " m");
				}
				else {
					if (data.get(index).distance > 1000)
						vzdalenost.setText("vzdálenost " + String.format("%.1f", ((double)data.get(index).distance/1000.0)) + " km");
					else
						vzdalenost.setText("vzdálenost " + data.get(index).distance + " m");
				}
			}
			else {
				if (data.get(index).distance > 1000)
					vzdalenost.setText("vzdálenost " + String.format("%.1f", ((double)data.get(index).distance/1000.0)) + " km");
				else
					vzdalenost.setText("vzdálenost " + data.get(index).distance + " m");
			}

			ImageView icon = (ImageView)vi.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.ic_restauracemarker);

			// A null or empty upresneni falls back to the text "restaurace".
			if (data.get(index).upresneni != null && !data.get(index).upresneni.equals(""))
				typ.setText(data.get(index).upresneni);
			else
				typ.setText("restaurace");

			/* TLACITKO HODNOTIT */
			SAutoBgButton hodnotitButton = (SAutoBgButton)vi.findViewById(R.id.hodnotitButton);
			// A first entry with stav "OK" gives "změnit hodnocein"-style change label "změnit
			// hodnocení"; no entry, or any other stav including null, gives "ohodnotit".
			if (mEntries.size() > 0) {
				if ("OK".equals(mEntries.get(0).stav))
					hodnotitButton.setText("změnit hodnocení");
				else
					hodnotitButton.setText("ohodnotit");
			}
			else {
				hodnotitButton.setText("ohodnotit");
			}

			// Passes a new ArrayList copy of data and the index as a string, the same extras
			// format SoutezZiskActivity reads. The result comes back to that activity's
			// onActivityResult.
			hodnotitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent=new Intent(activity, HodnoceniActivity.class);
					ArrayList<Entry> dataTmp = new ArrayList<Entry>();
					dataTmp.addAll(data);
					intent.putExtra("data", dataTmp);
					intent.putExtra("index",""+index);
					activity.startActivityForResult(intent, 0);				
				}
			});


			/* HVEZDICKY */
			ImageView star1 = (ImageView)vi.findViewById(R.id.star1);
			ImageView star2 = (ImageView)vi.findViewById(R.id.star2);
			ImageView star3 = (ImageView)vi.findViewById(R.id.star3);
			ImageView star4 = (ImageView)vi.findViewById(R.id.star4);
			ImageView star5 = (ImageView)vi.findViewById(R.id.star5);

			// A rating from 1 to 5 fills that many leading stars; for example, 3 selects stars 1–3
			// and leaves 4–5 empty. -1 and 0 empty all five, and other values leave the layout's
			// own images.
			if (hodnoceni != 0 && hodnoceni != -1) {
				if (hodnoceni == 1) {
					star1.setImageResource(R.drawable.starselected);
					star2.setImageResource(R.drawable.star);
					star3.setImageResource(R.drawable.star);
					star4.setImageResource(R.drawable.star);
					star5.setImageResource(R.drawable.star);
				}
				else if (hodnoceni == 2) {
					star1.setImageResource(R.drawable.starselected);
					star2.setImageResource(R.drawable.starselected);
					star3.setImageResource(R.drawable.star);
					star4.setImageResource(R.drawable.star);
					star5.setImageResource(R.drawable.star);
				}
				else if (hodnoceni == 3) {
					star1.setImageResource(R.drawable.starselected);
					star2.setImageResource(R.drawable.starselected);
					star3.setImageResource(R.drawable.starselected);
					star4.setImageResource(R.drawable.star);
					star5.setImageResource(R.drawable.star);
				}
				else if (hodnoceni == 4) {
					star1.setImageResource(R.drawable.starselected);
					star2.setImageResource(R.drawable.starselected);
					star3.setImageResource(R.drawable.starselected);
					star4.setImageResource(R.drawable.starselected);
					star5.setImageResource(R.drawable.star);
				}
				else if (hodnoceni == 5) {
					star1.setImageResource(R.drawable.starselected);
					star2.setImageResource(R.drawable.starselected);
					star3.setImageResource(R.drawable.starselected);
					star4.setImageResource(R.drawable.starselected);
					star5.setImageResource(R.drawable.starselected);
				}
			}
			else {
				star1.setImageResource(R.drawable.star);
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			}
		}

		return vi;
	}
}
