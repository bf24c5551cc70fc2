package cz.selvinix.Ticketka;

import java.util.List;

import cz.selvinix.Ticketka.RestauraceParser.Entry;

/* The nearby restaurants list of the Restaurace tab, laid out as RestauraceAdapter's. */
public class RestauraceFragmentAdapter extends RestauraceAdapter {

	public RestauraceFragmentAdapter(List<Entry> data, final RestauraceFragment fragment, int celkem) {
		super(data, fragment.getActivity(), celkem, false, true, new Runnable() {
			public void run() {
				fragment.performSearch();
			}
		});
	}
}
