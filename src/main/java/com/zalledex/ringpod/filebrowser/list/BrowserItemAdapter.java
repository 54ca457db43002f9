/*
 * Adapts a list of browser items to an AdapterView, building each row as a single TextView with
 * the item's icon as its left compound drawable. setItems swaps in the whole list and notifies
 * observers so the rows are redrawn.
 */
package com.zalledex.ringpod.filebrowser.list;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows browser items in list order, each row its icon followed by its text.
 */
public class BrowserItemAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held as given, not copied; setItems must run before the adapter is asked for its count.
     */
    private List<BrowserItem> items;

    public BrowserItemAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<BrowserItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are always TextViews made below, so the cast holds. New rows get 8 dp of
        // padding and 18 sp text.
        TextView row = (TextView) convertView;
        if (row == null) {
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            row = new TextView(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
            row.setTextSize(18);
        }
        BrowserItem item = items.get(position);
        row.setText(item.getText());
        // Text and icon are set on every call, because a recycled row still shows the item it last
        // held.
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        return row;
    }
}
