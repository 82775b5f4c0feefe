/*
 * Keeps the chosen refinements of a query in a list and shows each as a "name: value" row. It
 * turns the list into two JSON strings: the full stored form, and the backend's filter without the
 * condition. Adding through addAspect replaces any entry of the same name, and addCondition goes
 * the same way with an aspect built from a ConditionValue.
 */
package io.dordedor.dordedor.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.dordedor.dordedor.EditQueryActivity;
import io.dordedor.dordedor.EditQueryActivity.Aspect;

/**
 * The refinements chosen for a query, one row each. The condition is held as the Aspect named
 * "Condition" that carries its id.
 */
public class AspectsAdapter extends RecyclerView.Adapter<AspectsAdapter.ViewHolder> {
    private static final String CONDITION = "Condition";

    private final EditQueryActivity activity;
    /**
     * getAspects returns this list itself, so changes made by callers skip the replace rule and
     * notifyDataSetChanged.
     */
    private final ArrayList<Aspect> aspects = new ArrayList<>();

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }

    public AspectsAdapter(EditQueryActivity activity) {
        this.activity = activity;
    }

    /** Adds an aspect, replacing the one of the same name. */
    public void addAspect(Aspect aspect) {
        // The old entry is removed first, so names stay unique, and the new entry goes to the end.
        // Example: Color, then Size, then Color again gives Size, Color.
        remove(aspect.name);
        aspects.add(aspect);
        notifyDataSetChanged();
    }

    /** Sets the query's one condition. */
    public void addCondition(EditQueryActivity.ConditionValue condition) {
        addAspect(new Aspect(CONDITION, condition.value, condition.id));
    }

    public void clearAspects() {
        aspects.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Aspect> getAspects() {
        return aspects;
    }

    /** The stored form: a JSON array of each aspect's toJson(). */
    public String getAspectsJson() {
        JSONArray array = new JSONArray();
        for (Aspect aspect : aspects) {
            array.put(aspect.toJson());
        }
        return array.toString();
    }

    /** The backend's aspectFilter: each aspect other than the condition, by name and value. */
    public String getAspectFilterJson() {
        JSONArray array = new JSONArray();
        try {
            for (Aspect aspect : aspects) {
                // Rows named Condition are left out: aspects Color=Red and Condition give
                // [{"aspectName":"Color","aspectValueName":"Red"}].
                if (!CONDITION.equals(aspect.name)) {
                    array.put(new JSONObject().put("aspectName", aspect.name)
                            .put("aspectValueName", aspect.value));
                }
            }
        } catch (JSONException e) {
            // A JSONException here would need a null name. It is rethrown unchecked, so callers
            // need no try.
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    private void remove(String name) {
        // Walks backwards so that removing an element does not shift the ones still to be checked.
        for (int i = aspects.size() - 1; i >= 0; i--) {
            if (aspects.get(i).name.equals(name)) {
                aspects.remove(i);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Aspect aspect = aspects.get(position);
        holder.text.setText(aspect.name + ": " + aspect.value);
    }

    @Override
    public int getItemCount() {
        return aspects.size();
    }
}
