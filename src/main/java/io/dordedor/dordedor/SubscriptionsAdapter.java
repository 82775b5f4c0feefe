/*
 * Lists the subscriptions array from a backend reply in a RecyclerView, one inflated
 * subscription_row per entry showing its title, price and description. Tapping a row rebuilds the
 * billing library's SkuDetails from that entry's JSON text and starts the purchase flow through
 * SubscribeActivity's billingClient. The context must therefore be that activity.
 */
package io.dordedor.dordedor;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscriptions the backend offers, one row each; a tap hands that subscription to billing.
 */
public class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionsAdapter.ViewHolder> {
    private final JSONArray subscriptions;
    private final Context context;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_subscription_title);
            price = itemView.findViewById(R.id.tv_subscription_price);
            description = itemView.findViewById(R.id.tv_subscription_description);
        }
    }

    public SubscriptionsAdapter(JSONObject reply, Context context) throws JSONException {
        // getJSONArray throws when subscriptions is missing or is not an array, so a bad reply
        // fails at construction rather than while binding.
        this.subscriptions = reply.getJSONArray("subscriptions");
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.subscription_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final JSONObject subscription = subscriptions.optJSONObject(position);
        // The opt getters throw no exceptions, so an entry missing a title, price or description
        // still binds.
        holder.title.setText(subscription.optString("title"));
        holder.price.setText(subscription.optString("price"));
        holder.description.setText(subscription.optString("description"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast throws ClassCastException if the adapter was built with any other
                // context.
                SubscribeActivity activity = (SubscribeActivity) context;
                try {
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setSkuDetails(new SkuDetails(subscription.toString())).build();
                    activity.billingClient.launchBillingFlow(activity, params);
                } catch (JSONException e) {
                    Log.e("SubscriptionsAdapter", "Unreadable subscription", e);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return subscriptions.length();
    }
}
