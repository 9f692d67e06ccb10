/*
 * List adapter that shows each TextbookBean's press text in one row and highlights the row at the
 * stored index. The caller supplies the list and index through the setters, then reads the chosen
 * bean back with getSelectedItem.
 */
package edu.zenveza.knowledgegraph.Components.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.zenveza.knowledgegraph.R;
import edu.zenveza.shared.bean.TextbookBean;

import java.util.ArrayList;
import java.util.List;

public class DialogVersionAdapter extends BaseAdapter {
    private List<TextbookBean> data = new ArrayList<>();
    /**
     * Defaults to 0, so the first row is highlighted until setPosition is called.
     */
    private int select;
    @Override
    public int getCount() {
        return data.size();
    }

    public TextbookBean getSelectedItem(){
        // Throws if select is outside the list, as it is for empty data.
        return data.get(select);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_version,parent,
                    false);
        }

        TextView textblack = convertView.findViewById(R.id.textblack);
        textblack.setText(data.get(position).press);
        // Colour and background are reset on every call because convertView may be a recycled row
        // that was highlighted before.
        textblack.setTextColor(parent.getContext().getColor(R.color.textblack3));
        convertView.setBackground(parent.getContext().getDrawable(R.color.white));
        if(position == select) {
            textblack.setTextColor(parent.getContext().getColor(R.color.textblue));
            convertView.setBackground(parent.getContext().getDrawable(R.color.dust));
        }
        return convertView;
    }

    public void setData(List<TextbookBean> data) {
        // The list is kept by reference, and neither setter notifies observers itself.
        this.data = data;
    }

    public void setPosition(int select){
        this.select = select;
    }
}
