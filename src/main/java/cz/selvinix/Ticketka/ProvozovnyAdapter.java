package cz.selvinix.Ticketka;

import java.util.List;

import cz.selvinix.Ticketka.RestauraceParser.Entry;

/* The venues taking one product, laid out as RestauraceAdapter's. */
public class ProvozovnyAdapter extends RestauraceAdapter {

	public ProvozovnyAdapter(List<Entry> data, final ProvozovnyUnsignedActivity activity, int celkem, int idProduktu) {
		super(data, activity, celkem, false, false, new Runnable() {
			public void run() {
				activity.performSearch();
			}
		});
	}
}
