/*
 * The two public constructors bind the search callback to an activity's performSearch, and the
 * package constructor lets subclasses pass a callback of their own. getView chooses the row type
 * by position: the FOOD slogan, the search row, a header, the load-more row, or a venue row built
 * by the static entryRow, which SoutezAdapter reuses. searchBar and loadingMore are public so the
 * owning screen can read the typed query and show progress while the next page loads.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import cz.selvinix.Ticketka.RestauraceParser.Entry;

/*
 * The venue list: rows 0 and 1 are headers, one of them holding the search field; entry i is
 * row i+2; while some but fewer than celkem venues are loaded, row size+2 loads the next page. In FOOD
 * mode row 0 is the FOOD slogan that leads to the rules.
 */
public class RestauraceAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<Entry> data;
	private int celkem;
	private boolean food;
	private boolean restaurace;
	private Runnable search;

	public EditText searchBar;
	public ProgressBar loadingMore;

	public RestauraceAdapter(List<Entry> data, final RestauraceUnsignedActivity activity, int celkem) {
		this(data, activity, celkem, false, true, new Runnable() {
			public void run() {
				activity.performSearch();
			}
		});
	}

	public RestauraceAdapter(List<Entry> data, final FoodActivity activity, int celkem, boolean food) {
		this(data, activity, celkem, food, true, new Runnable() {
			public void run() {
				activity.performSearch();
			}
		});
	}

	RestauraceAdapter(List<Entry> data, Context context, int celkem, boolean food, boolean restaurace, Runnable search) {
		this.data = data;
		this.celkem = celkem;
		this.food = food;
		this.restaurace = restaurace;
		this.search = search;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Example: celkem 45 with 20 venues loaded gives 20 + 2 + 1 = 23 rows, the last one at
		// position 22 being load-more; with 0 or all 45 loaded there is no load-more row.
		return data.size() + 2 + (data.size() > 0 && data.size() < celkem ? 1 : 0);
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
		// Only in FOOD mode does row 0 hold the slogan, and the search row then moves down to row
		// 1.
		if (position == 0 && food) {
			return inflater.inflate(R.layout.row_foodslogan, null);
		}
		if (position == (food ? 1 : 0)) {
			// The search row is inflated again each time it is drawn, so the query typed so far is
			// copied before searchBar is pointed at the new field.
			String text = searchBar != null ? searchBar.getText().toString() : "";
			vi = inflater.inflate(R.layout.row_search, null);
			searchBar = (EditText) vi.findViewById(R.id.searchfield);
			searchBar.setText(text);
			searchBar.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only Enter on key-down starts the search; returning true consumes the key,
					// so the field itself never handles it.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
						search.run();
						return true;
					}
					return false;
				}
			});
			return vi;
		}
		// Outside FOOD mode this is row 1; in FOOD mode neither row 0 nor row 1 reaches this
		// point, so the header appears only outside FOOD mode.
		if (position < 2) {
			vi = inflater.inflate(R.layout.row_header, null);
			((TextView) vi.findViewById(R.id.text)).setText(restaurace ? "Restaurace v okolí" : "Provozovny v okolí");
			return vi;
		}
		// Reached only when getCount added the extra row, i.e. position equals data.size() + 2.
		if (position == data.size() + 2) {
			vi = inflater.inflate(R.layout.row_loadmore, null);
			loadingMore = (ProgressBar) vi.findViewById(R.id.progressBar);
			return vi;
		}
		// Venue rows come after the two rows at positions 0 and 1, so position 2 shows
		// data.get(0).
		return entryRow(inflater, data.get(position - 2), food, restaurace);
	}

	/** A venue's row: its name, kind or "restaurace"/"provozovna", and distance. */
	static View entryRow(LayoutInflater inflater, Entry e, boolean food, boolean restaurace) {
		View vi = inflater.inflate(R.layout.row_detailnazev, null);
		((TextView) vi.findViewById(R.id.nazev)).setText(food ? e.nazev + " (FOOD)" : e.nazev);
		TextView typ = (TextView) vi.findViewById(R.id.typ);
		// A null or empty upresneni falls back to the generic kind chosen by the restaurace flag.
		if (e.upresneni == null || e.upresneni.equals("")) typ.setText(restaurace ? "restaurace" : "provozovna");
		else typ.setText(e.upresneni);
		TextView vzdalenost = (TextView) vi.findViewById(R.id.vzdalenost);
		// Distances above 1000 m are shown in km with one decimal in the default locale, e.g. 1500
		// gives 1.5 km (1,5 km under a Czech locale); exactly 1000 still shows as 1000 m.
		if (e.distance > 1000) vzdalenost.setText(String.format("vzdálenost %.1f", ((double) e.distance / 1000)) + " km");
		else vzdalenost.setText("vzdálenost " + e.distance + " m");
		((ImageView) vi.findViewById(R.id.icon)).setImageResource(restaurace ? R.drawable.ic_restauracemarker : R.drawable.ic_provozovnamarker);
		return vi;
	}
}
