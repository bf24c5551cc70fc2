/*
 * Backs a list with plain strings, each shown in a row_header row, and uses positions as item ids.
 * The inflater comes from the fragment's activity, so the fragment must be attached when the
 * adapter is built.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/* The settings list: one row per item. */
public class NastaveniAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<String> items;

	public NastaveniAdapter(NastaveniFragment fragment, ArrayList<String> items) {
		this.items = items;
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		// A fresh row is inflated on every call; the recycled view passed in as vi is not reused.
		vi = inflater.inflate(R.layout.row_header, null);
		((TextView) vi.findViewById(R.id.text)).setText(items.get(position));
		return vi;
	}
}
