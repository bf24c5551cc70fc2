/*
 * Supplies exactly one list row describing the entry at a fixed index of a restaurant list. The
 * row shows the name, a type line, the distance and a fixed marker icon. getView inflates a new
 * row on each call instead of reusing the recycled view.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class HodnoceniAdapter extends BaseAdapter{

	private List<RestauraceParser.Entry> data;
	private LayoutInflater inflater=null;
	private HodnoceniActivity activity;
	private int index;

	public HodnoceniAdapter(List<RestauraceParser.Entry> dataTemp, HodnoceniActivity context, int indexTemp)
	{
		activity = context;
		data = dataTemp;
		// The index must be valid for dataTemp, because every getView call reads data.get(index).
		index = indexTemp;

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Always one row, whatever the list size, because the row always shows the same entry.
		return 1;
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
		return 1;
	}
	

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		vi = inflater.inflate(R.layout.row_hodnocenidetailnazev, null);
		
		TextView nazev = (TextView)vi.findViewById(R.id.nazev);
		nazev.setText(data.get(index).nazev);
		
		TextView typ = (TextView)vi.findViewById(R.id.typ);
		typ.setLines(1);
		
		TextView vzdalenost = (TextView)vi.findViewById(R.id.vzdalenost);
		
		// Distances above 1000 m are shown in km with one decimal, so 1500 becomes "vzdálenost 1.5
		// km" (the decimal separator follows the default locale). Exactly 1000 stays "vzdálenost
		// 1000 m".
		if(data.get(index).distance>1000) //VZDALENOST: Z M DO KM
		{
		vzdalenost.setText(String.format("vzdálenost %.1f",  ((double)data.get(index).distance/1000))+" km");
		}
		else
		{
		vzdalenost.setText("vzdálenost "+data.get(index).distance + " m");
		}
		
		
		vzdalenost.setLines(1);
		
		ImageView icon = (ImageView)vi.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_restauracemarker);
		
		
		// A null or empty upresneni falls back to the generic label "restaurace".
		if(data.get(index).upresneni==null || data.get(index).upresneni.equals(""))
		{
		typ.setText("restaurace");
		}
		else
		{
			typ.setText(data.get(index).upresneni);
		}
		
		return vi;
	}
}
