/*
 * Binds a list of news items, one map per row with the keys title, Date, perex and image_thumb, to
 * recycled row views for NovinkyFragment. Each row's thumbnail address, image view and progress
 * bar are passed to an ImageLoader created once per adapter.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {
    
    private NovinkyFragment activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    /**
     * This field is overwritten on every getView call, so it always holds the progress bar of the
     * most recently bound row.
     */
    ProgressBar myProgressBar;
    
    public LazyAdapter(NovinkyFragment a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader is built with the application context rather than the fragment's activity.
        imageLoader=new ImageLoader(activity.getActivity().getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is reused as is; every field is set again below, so no text from its
        // earlier item remains.
        if(convertView==null)
            vi = inflater.inflate(R.layout.row_novinky, null);
        
        
        myProgressBar = (ProgressBar) vi.findViewById(R.id.progressBar1);
        
        TextView text1=(TextView)vi.findViewById(R.id.label1);
        text1.setText(data.get(position).get("title"));
        text1.setLines(1);
        
        TextView text2=(TextView)vi.findViewById(R.id.label2);
        text2.setText(data.get(position).get("Date"));
        text2.setLines(1);
        
        TextView text3=(TextView)vi.findViewById(R.id.label3);
        text3.setText(data.get(position).get("perex"));
        
        // The perex is limited to two lines, while the title and date get one line each.
        text3.setLines(2);
        
        ImageView image=(ImageView)vi.findViewById(R.id.image);
        
        // Passes this row's thumbnail address, the host activity, the image view and this row's
        // own progress bar to the shared loader.
        imageLoader.DisplayImage(data.get(position).get("image_thumb"), activity.getActivity(), image, myProgressBar);
        
        return vi;
    }
}
