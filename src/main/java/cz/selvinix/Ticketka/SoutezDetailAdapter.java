/*
 * Builds the rows of a list that shows one place's detail: a header with name, type, distance and
 * star rating; an optional large ticket button; address, phone and web rows with action buttons; a
 * ticket row; a fixed row; and then one row per rating entry. The place is taken from the shared
 * list at the stored index, and the row order shifts by one slot depending on cantHaveTicket.
 * Buttons hand off to the owning activity's sebratClicked or start map, dialer or browser intents.
 * The ticket rows store their button and progress bar in package-visible fields.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

/**
 * Every row view is inflated anew on each getView call, so no row state carries over between calls
 * except the two widget fields below.
 */
public class SoutezDetailAdapter extends BaseAdapter {

	/**
	 * Owning screen, used for inflating, fonts, the date format, starting intents and the ticket
	 * button callback.
	 */
	private SoutezDetailActivity activity;
	/**
	 * Rating entries; entry i is shown at list position i + 6.
	 */
	private List<ProvozovnaDetailParser.EntryHodnoceni> mEntries;
	/**
	 * Whole list of places; only the element at index is displayed, but the map button passes the
	 * full list on.
	 */
	private List<RestauraceParser.Entry> data;
	private LayoutInflater inflater = null;

	private int index;
	/**
	 * 1 selects restaurant icon and wording; any other value selects the venue variant.
	 */
	int isRestaurant;
	/**
	 * Overall rating 0 to 5 shown as selected stars in the header; other values leave the layout's
	 * default star images.
	 */
	int hodnoceni;
	/**
	 * When false, the big ticket row takes position 1 and address, phone and web move down one
	 * slot; when true, they start at 1 and the ticket row sits at 4.
	 */
	boolean cantHaveTicket;
	/**
	 * -1 hides the ticket graphic, 0 is classic, 1 is gold, and any other value loads an image
	 * named by ticketkaData "cislo".
	 */
	int gotTicket;
	/**
	 * Read through the keys "cislo" (file name of the cached ticket image) and "nazev" (ticket
	 * name shown in text).
	 */
	HashMap<String, String> ticketkaData;
	
	/**
	 * Set by whichever ticket row was inflated most recently, so they point at that row's widgets
	 * only.
	 */
	SAutoBgButton sebratButton;
	ProgressBar smallLoading;
	
	/**
	 * Stores the arguments as given and obtains the inflater from the activity, so the activity
	 * must already be able to serve system services.
	 */
	public SoutezDetailAdapter(List<RestauraceParser.Entry> data, List<ProvozovnaDetailParser.EntryHodnoceni> mEntries, SoutezDetailActivity context, int index, int isRestaurant, int hodnoceni, boolean cantHaveTicket, int gotTicket, HashMap<String, String> ticketkaData) {
		activity = context;
		this.data = data;
		this.mEntries = mEntries;
		this.index = index;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.isRestaurant = isRestaurant;
		this.hodnoceni = hodnoceni;
		this.cantHaveTicket = cantHaveTicket;
		this.gotTicket = gotTicket;
		this.ticketkaData = ticketkaData;
	}

	/**
	 * Even with no ratings the list has six rows, and positions 0 to 5 are laid out as described
	 * on the cantHaveTicket field.
	 */
	@Override
	public int getCount() {
		// six fixed rows precede the ratings
		return mEntries.size()+6;
	}

	/**
	 * The item is just the position boxed as an Integer; the row content is resolved inside
	 * getView.
	 */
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
		return 6;
	}
	
	/**
	 * Takes seconds since the epoch and multiplies by 1000L so the product is a long; e.g. 86400
	 * becomes 86,400,000 ms, one day after the epoch, printed in the device's short date format.
	 */
	public String getDatum(int datum) {
		return DateFormat.getDateFormat(activity).format(new Date(datum * 1000L));
	}
	
	/**
	 * Chooses the layout only from position and cantHaveTicket and ignores the recycled view; a
	 * position that matches no branch returns the incoming view.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (position == 0) {
			view = inflater.inflate(R.layout.row_soutezdetailnazev, null);
			
			TextView nazev = (TextView) view.findViewById(R.id.nazev);
			nazev.setText(data.get(index).nazev);
			
			TextView typ = (TextView) view.findViewById(R.id.typ);
			typ.setLines(1);
			
			TextView vzdalenost = (TextView) view.findViewById(R.id.vzdalenost);
			// Above 1000 metres the value is shown in kilometres with one decimal, so 1500 gives
			// "1.5 km" (the separator follows the default locale); exactly 1000 still prints "1000
			// m".
			if (data.get(index).distance > 1000) {
				vzdalenost.setText("vzdálenost " + String.format("%.1f", (double) data.get(index).distance / 1000) + " km");
			} else {
				vzdalenost.setText("vzdálenost " + data.get(index).distance + " m");
			}
			
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			// A non-empty upresneni replaces the generic type word but the icon still follows
			// isRestaurant.
			if (data.get(index).upresneni != null && !data.get(index).upresneni.equals("")) {
				if (isRestaurant == 1)
					icon.setImageResource(R.drawable.ic_restauracemarker);
				else
					icon.setImageResource(R.drawable.ic_provozovnamarker);
				
				typ.setText(data.get(index).upresneni);
			} else if (isRestaurant == 1) {
				icon.setImageResource(R.drawable.ic_restauracemarker);
				typ.setText("restaurace");
			} else {
				icon.setImageResource(R.drawable.ic_provozovnamarker);
				typ.setText("provozovna");
			}
			
			ImageView star1 = (ImageView) view.findViewById(R.id.star1);
			ImageView star2 = (ImageView) view.findViewById(R.id.star2);
			ImageView star3 = (ImageView) view.findViewById(R.id.star3);
			ImageView star4 = (ImageView) view.findViewById(R.id.star4);
			ImageView star5 = (ImageView) view.findViewById(R.id.star5);
			
			// Each rating from 1 to 5 selects that many leading stars; e.g. 3 marks stars one to
			// three and leaves four and five plain.
			if (hodnoceni == 0) {
				star1.setImageResource(R.drawable.star);
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			} else if (hodnoceni == 1) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			} else if (hodnoceni == 2) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.starselected);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			} else if (hodnoceni == 3) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.starselected);
				star3.setImageResource(R.drawable.starselected);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			} else if (hodnoceni == 4) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.starselected);
				star3.setImageResource(R.drawable.starselected);
				star4.setImageResource(R.drawable.starselected);
				star5.setImageResource(R.drawable.star);
			} else if (hodnoceni == 5) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.starselected);
				star3.setImageResource(R.drawable.starselected);
				star4.setImageResource(R.drawable.starselected);
				star5.setImageResource(R.drawable.starselected);
			}
		} else if ((position == 1 && !cantHaveTicket)) {
			view = inflater.inflate(R.layout.row_detailziskticketbig, null);

			sebratButton = (SAutoBgButton) view.findViewById(R.id.sebratButton);
			// The font is loaded from the app assets on every call of this branch.
			Typeface font = Typeface.createFromAsset(activity.getAssets(), "BebasNeue.otf");
			sebratButton.setTypeface(font);
			
			ImageView ticketka = (ImageView) view.findViewById(R.id.titlegrafika);
			
			// Same gotTicket mapping as the ticket row at position 4, but using the row-sized
			// classic or gold images, and no cached-image case: other values keep the layout's
			// default image and visibility.
			if (gotTicket == -1)
				ticketka.setVisibility(View.INVISIBLE);
			else if (gotTicket == 0) {
				ticketka.setVisibility(View.VISIBLE);
				ticketka.setImageResource(R.drawable.sebratrowimageclassic);
			} else if (gotTicket == 1) {
				ticketka.setVisibility(View.VISIBLE);
				ticketka.setImageResource(R.drawable.sebratrowimagegold);
			}
			
			// The progress bar starts hidden; the field keeps it reachable after the row is built.
			smallLoading = (ProgressBar) view.findViewById(R.id.progressBar1);
			smallLoading.setVisibility(View.INVISIBLE);
			
			sebratButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	  activity.sebratClicked();
	              }
	            });
		} else if ((position == 1 && cantHaveTicket) || (position == 2 && !cantHaveTicket)) {
			view = inflater.inflate(R.layout.row_detailadresa, null);

			TextView ulice = (TextView) view.findViewById(R.id.ulice);
			ulice.setText(data.get(index).ulice);
			ulice.setLines(1);
			
			TextView psc = (TextView) view.findViewById(R.id.pscmesto);
			psc.setText(data.get(index).psc);
			psc.setLines(1);
			
			SAutoBgButton detailButton = (SAutoBgButton) view.findViewById(R.id.rowButton);
			detailButton.setText("mapa");
			
			// The map button is shown only when both coordinates are non-zero; a point with either
			// coordinate exactly 0 counts as missing.
			if (data.get(index).lat != 0 && data.get(index).lng != 0)
				detailButton.setVisibility(View.VISIBLE);
			else
				detailButton.setVisibility(View.INVISIBLE);
			
			detailButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	    Intent intent = new Intent(activity,MapaDetailActivity.class);
						// The list is copied into an ArrayList so it can be put into the intent as
						// a Serializable extra; index and isRestaurant travel as strings.
						ArrayList<RestauraceParser.Entry> data2 = new ArrayList<RestauraceParser.Entry>();
						data2.addAll(data);
						intent.putExtra("data", data2);
						intent.putExtra("index", ""+index);
						intent.putExtra("isRestaurant", ""+isRestaurant);
						activity.startActivity(intent);
	              }
	            });
		} else if ((position == 2 && cantHaveTicket) || (position == 3 && !cantHaveTicket)) {
			view = inflater.inflate(R.layout.row_detailtelmail, null);
			
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(data.get(index).tel);
			text.setLines(1);
			
			SAutoBgButton detailButton = (SAutoBgButton) view.findViewById(R.id.rowButton);
			detailButton.setText("volat");
			
			// A null or empty number hides the call button.
			if (data.get(index).tel == null || data.get(index).tel.equals(""))
				detailButton.setVisibility(View.INVISIBLE);
			else
				detailButton.setVisibility(View.VISIBLE);
			
			detailButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	    // ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in
	            	    // rather than placing the call.
	            	    String toDial = "tel: " + data.get(index).tel;
	    		    	activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(toDial)));
	              }
	            });
		} else if ((position == 3 && cantHaveTicket) || (position == 4 && !cantHaveTicket)) {
			view = inflater.inflate(R.layout.row_detailtelmail, null);
			
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(data.get(index).www);
			text.setLines(1);
			
			SAutoBgButton detailButton = (SAutoBgButton) view.findViewById(R.id.rowButton);
			detailButton.setText("web");
			
			if (data.get(index).www == null || data.get(index).www.equals(""))
				detailButton.setVisibility(View.INVISIBLE);
			else
				detailButton.setVisibility(View.VISIBLE);
			
			detailButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	  	String url = data.get(index).www;
	            	  	
	            	  	if (!url.startsWith("http://") && !url.startsWith("https://"))
	            	  		url = "http://" + url;
	            	  		
	            	  	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		    	activity.startActivity(browserIntent);
	              }
	            });
		} else if (position == 4 && cantHaveTicket) {
			view = inflater.inflate(R.layout.row_detailziskticket, null);

			sebratButton = (SAutoBgButton) view.findViewById(R.id.sebratButton);
			TextView soutezText = (TextView) view.findViewById(R.id.sebratText);
			Typeface font = Typeface.createFromAsset(activity.getAssets(), "BebasNeue.otf");
			sebratButton.setTypeface(font);
			soutezText.setTypeface(font);
			
			TextView ziskalText = (TextView) view.findViewById(R.id.ziskalText);
			ziskalText.setTypeface(font);
			
			ImageView ticketka = (ImageView) view.findViewById(R.id.titlegrafika);
			
			if (gotTicket == -1)
				ticketka.setVisibility(View.INVISIBLE);
			else if (gotTicket == 0) {
				ticketka.setVisibility(View.VISIBLE);
				ticketka.setImageResource(R.drawable.ticketclassic);
			} else if (gotTicket == 1) {
				ticketka.setVisibility(View.VISIBLE);
				ticketka.setImageResource(R.drawable.ticketgold);
			} else {
				// For other gotTicket values the image is read from a file named by ticketkaData
				// "cislo", looked up in the Ticketka/download folder on external storage when it
				// is mounted, otherwise in the app's cache directory.
				File cacheDir;

				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED))
					cacheDir = new File(
							android.os.Environment.getExternalStorageDirectory(),
							"Ticketka/download");
				else
					cacheDir = activity.getCacheDir();

				// The folder is created if absent, so a first run simply finds no file and hides
				// the image.
				if (!cacheDir.exists())
					cacheDir.mkdirs();

				File f = new File(cacheDir.getAbsolutePath() + "/"
						+ ticketkaData.get("cislo"));
				if (!f.exists())
					ticketka.setVisibility(View.INVISIBLE);
				else {
					ticketka.setVisibility(View.VISIBLE);
					Bitmap bmp = BitmapFactory.decodeFile(cacheDir
							.getAbsolutePath() + "/" + ticketkaData.get("cislo"));
					ticketka.setImageBitmap(bmp);
				}
			}
			
			RelativeLayout sebratLayout = (RelativeLayout) view.findViewById(R.id.nasoutezLayout);
			
			// In this branch it shows the "received" caption and hides the layout holding the
			// collect button.
			if (cantHaveTicket) {
				ziskalText.setVisibility(View.VISIBLE);
				sebratLayout.setVisibility(View.INVISIBLE);
				
				if (gotTicket == -1)
					ziskalText.setVisibility(View.INVISIBLE);
				else if (gotTicket == 0) {
					ziskalText.setVisibility(View.VISIBLE);
					ziskalText.setText("ZÍSKAL JSI TICKETKU CLASSIC");
				} else if (gotTicket == 1) {
					ziskalText.setVisibility(View.VISIBLE);
					ziskalText.setText("ZÍSKAL JSI TICKETKU GOLD");
				} else {
					// Without a "cislo" value the caption is hidden; otherwise it names the ticket
					// by ticketkaData "nazev".
					if (ticketkaData.get("cislo") == null) {
						ziskalText.setVisibility(View.INVISIBLE);
					} else {
						ziskalText.setVisibility(View.VISIBLE);
						ziskalText.setText("ZÍSKAL JSI TICKETKU " + ticketkaData.get("nazev"));
					}
				}
				
			} else {
				sebratLayout.setVisibility(View.VISIBLE);
				ziskalText.setVisibility(View.INVISIBLE);
				
				if (gotTicket == -1) {
					sebratLayout.setVisibility(View.INVISIBLE);
					soutezText.setVisibility(View.INVISIBLE);
				} else if (gotTicket == 0) {
					soutezText.setVisibility(View.VISIBLE);
					soutezText.setText("DOSTUPNÁ TICKETKA: CLASSIC");
				} else if (gotTicket == 1) {
					soutezText.setVisibility(View.VISIBLE);
					soutezText.setText("DOSTUPNÁ TICKETKA: GOLD");
				} else {
					if (ticketkaData.get("cislo") == null) {
						soutezText.setVisibility(View.INVISIBLE);
					} else {
						soutezText.setVisibility(View.VISIBLE);
						soutezText.setText("DOSTUPNÁ TICKETKA: " + ticketkaData.get("nazev"));
					}
				}
			}
			
			smallLoading = (ProgressBar) view.findViewById(R.id.progressBar1);
			smallLoading.setVisibility(View.INVISIBLE);
			
			sebratButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	  activity.sebratClicked();
	              }
	            });
		} else if (position == 5) {
			view = inflater.inflate(R.layout.row_listanext, null);
		} else if (position > 5) {
			view = inflater.inflate(R.layout.row_detailhodnoceni, null);
			
			TextView jmenoDatum = (TextView) view.findViewById(R.id.jmenoDatum);
			// Shows user name and date as "name | date", with the date built by getDatum from the
			// entry's seconds value.
			jmenoDatum.setText(mEntries.get(position-6).username + " | " + getDatum(mEntries.get(position-6).datum));
			jmenoDatum.setLines(1);
			
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(mEntries.get(position-6).text);
			// Long rating texts are capped at five lines.
			text.setMaxLines(5);
			
			ImageView star1 = (ImageView) view.findViewById(R.id.star1);
			ImageView star2 = (ImageView) view.findViewById(R.id.star2);
			ImageView star3 = (ImageView) view.findViewById(R.id.star3);
			ImageView star4 = (ImageView) view.findViewById(R.id.star4);
			ImageView star5 = (ImageView) view.findViewById(R.id.star5);
			
			// Same 0 to 5 star mapping as the header, applied to this entry's own rating.
			if (mEntries.get(position-6).hodnoceni == 0) {
				star1.setImageResource(R.drawable.star);
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			} else if (mEntries.get(position-6).hodnoceni == 1) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			} else if (mEntries.get(position-6).hodnoceni == 2) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.starselected);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			} else if (mEntries.get(position-6).hodnoceni == 3) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.starselected);
				star3.setImageResource(R.drawable.starselected);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			} else if (mEntries.get(position-6).hodnoceni == 4) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.starselected);
				star3.setImageResource(R.drawable.starselected);
				star4.setImageResource(R.drawable.starselected);
				star5.setImageResource(R.drawable.star);
			} else if (mEntries.get(position-6).hodnoceni == 5) {
				star1.setImageResource(R.drawable.starselected);
				star2.setImageResource(R.drawable.starselected);
				star3.setImageResource(R.drawable.starselected);
				star4.setImageResource(R.drawable.starselected);
				star5.setImageResource(R.drawable.starselected);
			}
		}

		return view;
	}
}
