/*
 * A list adapter for a dialog of textbook nodes: each row shows a node's name, and the row at the
 * selected position gets blue text on a dust background while every other row goes back to the
 * default colors. The data list and the selection are set from outside. Neither setter refreshes
 * the list, so the rows change only once the owner notifies the adapter.
 */
package edu.zenveza.knowledgegraph.Components.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.zenveza.knowledgegraph.R;
import edu.zenveza.shared.bean.TextbookNodeBean;

import java.util.ArrayList;
import java.util.List;

public class DialogGradeAdapter extends BaseAdapter {
    private List<TextbookNodeBean> data = new ArrayList<>();
    /**
     * Starts at 0, so the first row is highlighted until setPosition is called; a value outside
     * the list's range highlights no row.
     */
    private int select;

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_version, parent,
                    false);
        }

        TextView textblack = convertView.findViewById(R.id.textblack);
        textblack.setText(data.get(position).name);
        // Same row styling as DialogVersionAdapter: recycled rows get the defaults back first.
        textblack.setTextColor(parent.getContext().getColor(R.color.textblack3));
        convertView.setBackground(parent.getContext().getDrawable(R.color.white));
        // Only an exact match with select is highlighted, and it is checked after the defaults are
        // set, so the highlight overrides them.
        if (position == select) {
            textblack.setTextColor(parent.getContext().getColor(R.color.textblue));
            convertView.setBackground(parent.getContext().getDrawable(R.color.dust));
        }
        return convertView;
    }

    public void setData(List<TextbookNodeBean> data) {
        // Kept by reference: NewKGActivity refills the same list and notifies.
        this.data = data;
    }

    public void setPosition(int select) {
        this.select = select;
    }
}
