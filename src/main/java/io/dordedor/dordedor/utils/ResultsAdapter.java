/*
 * Reads rows from the results table into an in-memory list and serves that list to a RecyclerView.
 * Each read uses an offset equal to the number of rows already held, so successive calls to
 * loadMoreResults append consecutive pages of the newest-found ordering. The constructor reads the
 * first page, and refreshResults empties the list and reads it again. hasMoreResults reports what
 * the most recent read saw, so a caller can tell whether another call would add anything. Binding
 * fills the two text lines of a built-in two-line item and puts a click handler on the row's view.
 */
package io.dordedor.dordedor.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The stored results of one query, or of all, newest found first, a page at a time. A tap opens
 * the listing.
 */
public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {
    /**
     * Rows per page; each query asks for one more than this to learn whether a further page
     * exists.
     */
    private static final int PAGE_SIZE = 20;

    private final Context context;
    private final SQLiteDatabase database;
    private final Integer queryId;
    /**
     * Each entry holds itemTitle, endTimestamp and itemUrl, in that order, and the adapter
     * position indexes this list directly.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Set by every loadMoreResults call, so it only describes the page read last.
     */
    private boolean moreResults;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView endTime;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            endTime = itemView.findViewById(android.R.id.text2);
        }
    }

    public ResultsAdapter(Context context, SQLiteDatabase database, RecyclerView recyclerView) {
        this(context, database, (Integer) null);
    }

    public ResultsAdapter(Context context, SQLiteDatabase database, RecyclerView recyclerView, int queryId) {
        this(context, database, Integer.valueOf(queryId));
    }

    /**
     * A null queryId leaves the query unfiltered, so results of every query are listed.
     */
    private ResultsAdapter(Context context, SQLiteDatabase database, Integer queryId) {
        this.context = context;
        this.database = database;
        this.queryId = queryId;
        loadMoreResults(database);
    }

    public boolean hasMoreResults() {
        return moreResults;
    }

    /** Appends the next page, read through the given handle. */
    public void loadMoreResults(SQLiteDatabase db) {
        // Both selection and its argument stay null together when there is no query id, which
        // makes the read cover the whole table.
        String selection = queryId == null ? null : "query=?";
        String[] selectionArgs = queryId == null ? null : new String[]{String.valueOf(queryId)};
        // One row past the page tells whether another page follows.
        Cursor cursor = db.query("results", new String[]{"itemTitle", "endTimestamp", "itemUrl"},
                selection, selectionArgs, null, null, "foundTimestamp DESC",
                rows.size() + "," + (PAGE_SIZE + 1));
        // Taken before any row is added, so the insert notice below covers only the rows this call
        // appended.
        int start = rows.size();
        try {
            // The position check stops after PAGE_SIZE rows, leaving the extra row unread. With 45
            // stored rows the offsets go 0, 20 and 40: the first two reads return 21 rows and add
            // 20, and the third returns 5 and adds all 5.
            while (cursor.moveToNext() && cursor.getPosition() < PAGE_SIZE) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
            // getCount includes the extra row, so it exceeds PAGE_SIZE only when at least one row
            // lies beyond this page. In the 45-row example this is true twice and then false.
            moreResults = cursor.getCount() > PAGE_SIZE;
        } finally {
            cursor.close();
        }
        // When nothing was read, the range is empty and the list is unchanged.
        notifyItemRangeInserted(start, rows.size() - start);
    }

    /** Reloads the first page. */
    public void refreshResults() {
        rows.clear();
        // The view is told the list is empty before the reload, so it never asks for positions
        // that the cleared list no longer has.
        notifyDataSetChanged();
        loadMoreResults(database);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String[] row = rows.get(position);
        holder.title.setText(row[0]);
        holder.endTime.setText(row[1]);
        // The listener captures this binding's row array, so a recycled holder gets a new listener
        // for its new row each time it is bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // row[2] is the itemUrl column, handed to whatever activity handles ACTION_VIEW
                // for that URI.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(row[2])));
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
