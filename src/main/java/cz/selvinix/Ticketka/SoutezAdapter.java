/*
 * Lists the venues behind one header row, building each venue row with RestauraceAdapter.entryRow
 * in restaurant, non-FOOD style. It has no search or load-more row, and every row is inflated anew
 * on each call.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cz.selvinix.Ticketka.RestauraceParser.Entry;

/* The contest's nearby restaurants: row 0 is a header, row p is entry p-1. */
public class SoutezAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<Entry> data;

	public SoutezAdapter(List<Entry> data, SoutezFragment fragment, int celkem) {
		this.data = data;
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size() + 1;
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
	public View getView(int position, View vi, ViewGroup parent) {
		if (position == 0) {
			vi = inflater.inflate(R.layout.row_header, null);
			((TextView) vi.findViewById(R.id.text)).setText("Sbírejte Ticketky v restauracích v okolí");
			return vi;
		}
		// Shifted by the one header row: position 1 shows data.get(0).
		return RestauraceAdapter.entryRow(inflater, data.get(position - 1), false, true);
	}
}
