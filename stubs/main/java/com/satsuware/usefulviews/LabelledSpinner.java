// Stand-in for the LabelledSpinner view library, which no registry serves: a LinearLayout that
// holds a Spinner and hands its selection events to an OnItemChosenListener while one is set.
package com.satsuware.usefulviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class LabelledSpinner extends LinearLayout implements AdapterView.OnItemSelectedListener {

    public interface OnItemChosenListener {
        void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id);

        void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView);
    }

    private final Spinner spinner;
    private OnItemChosenListener onItemChosenListener;

    /**
     * This stub adds only the spinner and reads nothing from attrs. The library's LabelledSpinner
     * also shows a label with its spinner.
     */
    public LabelledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new Spinner(context);
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setItemsArray(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    public void setSelection(int position, boolean animate) {
        spinner.setSelection(position, animate);
    }

    public void setOnItemChosenListener(OnItemChosenListener listener) {
        onItemChosenListener = listener;
        spinner.setOnItemSelectedListener(listener == null ? null : this);
    }

    public OnItemChosenListener getOnItemChosenListener() {
        return onItemChosenListener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        onItemChosenListener.onItemChosen(this, parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        onItemChosenListener.onNothingChosen(this, parent);
    }
}
