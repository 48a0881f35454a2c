/*
 * Turns four parallel string lists into list rows, one row per index, each showing a title,
 * description, link and id in the list_item layout. The constructor keeps the caller's list
 * references, and getView reads them by position each time a row is drawn.
 */
package com.selberex.plus.Path_Finder.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selberex.plus.R;

import java.util.ArrayList;

public class TestAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<String> paths,titles,desc,ids;


        /**
         * Argument order is titles first, then paths; Searches passes its lists in this same
         * order.
         */
        public TestAdapter(Context c,ArrayList<String> titleS,ArrayList<String> pathS,ArrayList<String> descS,ArrayList<String> idS)
    {
        mContext = c;
        titles=titleS;
            paths=pathS;
            desc=descS;
            ids=idS;
    }

    @Override
    public int getCount() {
            // The row count comes from paths alone, so titles, desc and ids must hold at least as
            // many entries or getView throws an index error.
            return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
            return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is not reused; passing parent with
        // false applies its layout params without attaching the row yet.
        View rowView = inflater.inflate(R.layout.list_item, parent, false);
        TextView title = rowView.findViewById(R.id.title);
        TextView descs = rowView.findViewById(R.id.desc);
        TextView links = rowView.findViewById(R.id.link);
        TextView idView = rowView.findViewById(R.id.ids);
        title.setText(titles.get(position));
        descs.setText(desc.get(position));
        links.setText(paths.get(position));
        idView.setText(ids.get(position));

 return rowView;
    }



}
