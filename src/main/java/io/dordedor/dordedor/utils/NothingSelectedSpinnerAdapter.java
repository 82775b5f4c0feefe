/*
 * Adds one row in front of another spinner adapter: position 0 is a prompt view that cannot be
 * selected, and each later position p maps to p - 1 in the wrapped adapter. Change and
 * invalidation events of the wrapped adapter are passed on, so a spinner using this wrapper
 * refreshes with it.
 */
package io.dordedor.dordedor.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter so that position 0 shows a prompt; the wrapped items follow, shifted
 * by one.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {
    private final SpinnerAdapter adapter;
    private final int nothingSelectedLayout;
    private final LayoutInflater inflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
        this.adapter = adapter;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.inflater = LayoutInflater.from(context);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        // One more than the wrapped count, so an empty wrapped adapter still gives 1, the prompt
        // alone.
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // -1 marks the prompt. Position 3 gives the wrapped adapter's id at 2.
        return position == 0 ? -1 : adapter.getItemId(position - 1);
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return inflater.inflate(nothingSelectedLayout, parent, false);
        }
        return adapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // An empty plain view stands in for the prompt row in the open drop-down list.
            return new View(parent.getContext());
        }
        return adapter.getDropDownView(position - 1, null, parent);
    }
}
