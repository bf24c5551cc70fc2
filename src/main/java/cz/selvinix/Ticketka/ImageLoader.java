/*
 * DisplayImage first looks the URL up in the in-memory map and shows a hit at once. On a miss it
 * runs getBitmap on the shared thread-pool executor; getBitmap downloads to a file in the cache
 * directory unless that file exists, decodes the file and fills the map. Each view's tag holds the
 * URL it last asked for, so a result that arrives for an older request is dropped.
 */
package cz.selvinix.Ticketka;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/*
 * Loads the news images off the main thread, keeps them in memory and in the cache directory, and
 * puts each into its view, hiding the view's progress bar.
 */
public class ImageLoader {

	/**
	 * Synchronized because getBitmap writes it from background threads while DisplayImage reads it
	 * on the main thread; nothing ever evicts entries.
	 */
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	public void DisplayImage(final String url, Activity activity, final ImageView imageView, final ProgressBar progress) {
		// The tag records the latest URL for this view, so a recycled view that asks for a new URL
		// makes results of older tasks stale.
		imageView.setTag(url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			progress.setVisibility(View.GONE);
			return;
		}
		progress.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Stale result: the view now wants another URL, so neither its image nor its
				// progress bar is touched.
				if (!url.equals(imageView.getTag())) return;
				// A failed load keeps whatever image the view had and only hides the progress bar.
				if (bitmap != null) imageView.setImageBitmap(bitmap);
				progress.setVisibility(View.GONE);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Bitmap getBitmap(String url) {
		if (url == null) return null;
		// The file name is the URL's hash code in decimal, so the same URL always maps to the same
		// file and a later call finds it on disk without downloading.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				InputStream is = new URL(url).openStream();
				FileOutputStream os = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) > 0) os.write(buffer, 0, n);
				os.close();
				is.close();
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) memoryCache.put(url, bitmap);
			return bitmap;
		} catch (Exception e) {
			// Any failure, network, file or decode, yields null, which onPostExecute treats as no
			// image.
			return null;
		}
	}
}
