/*
 * Lists subscription offers fetched from the server and reports the user's billing-library
 * subscription purchases to the server. onCreate first fetches the offers through an encoded
 * ApiRequest, then connects a BillingClient. Once setup finishes, the client loads the SUBS
 * purchase history into the purchases field, and sendPurchaseHistory posts it and stores the
 * returned expiration as "subExpiration" in default preferences. New purchases reach
 * onPurchasesUpdated, which posts their JSON with the stored uid as a plain JsonObjectRequest.
 * Every request goes through the RequestManager queue held in networkSingleton, which onCreate
 * sets before the first request, and failures show a toast.
 */
package io.dordedor.dordedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.dordedor.dordedor.utils.ApiRequest;
import io.dordedor.dordedor.utils.RequestEncoder;
import io.dordedor.dordedor.utils.RequestManager;

public class SubscribeActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    RecyclerView subscriptionsList;
    RecyclerView.Adapter subscriptionsAdapter;
    private RecyclerView.LayoutManager layoutManager;
    Context context;
    ProgressBar progressBar;
    List<String> productIds;
    BillingClient billingClient;
    /**
     * Set in onCreate before fetchSubscriptions and the billing callbacks, all of which queue
     * requests on it.
     */
    private RequestManager networkSingleton;
    boolean ready;
    /**
     * Filled by the purchase-history callback just before sendPurchaseHistory reads it.
     */
    List<PurchaseHistoryRecord> purchases;
    JSONArray historyJson;
    JSONArray purchasesJson;
    List<SkuDetails> skuDetails;

    /**
     * Wraps each history record's original JSON as an object in a "purchases" array, adds a
     * timestamp, encodes the payload and posts it. The decoded reply's int "expiration" is saved
     * as subExpiration. A JSONException while reading the reply, or any network error, only shows
     * a toast and leaves the stored expiration unchanged.
     */
    final void sendPurchaseHistory() {
        JSONObject payload = new JSONObject();
        JSONArray purchasesJson = new JSONArray();
        try {
            for (int i = 0; i < purchases.size(); i++) {
                JSONObject purchase = new JSONObject(purchases.get(i).getOriginalJson());
                purchasesJson.put(purchase);
            }
            payload.put("purchases", purchasesJson);
            // Seconds, not milliseconds: 1,700,000,000,000 ms becomes 1,700,000,000.
            payload.put("timestamp", System.currentTimeMillis() / 1000L);
            JSONObject encryptedPayload = RequestEncoder.encode(payload);
            Request<JSONObject> purchaseVerificationRequest =
                    new ApiRequest(context, "https://backend.example/subscription-status", encryptedPayload,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("SubscribeActivity", "onPurchaseHistoryResponse: Received purchase verification response!");
                                    // An empty list is handed to decode; nothing here reads it
                                    // after the call.
                                    List<Integer> sharedKeyString = new ArrayList<>();
                                    try {
                                        String decryptedResponse = RequestEncoder.decode(response, sharedKeyString);
                                        JSONObject responsePayload = new JSONObject(decryptedResponse);
                                        // getInt throws JSONException if "expiration" is missing
                                        // or cannot be read as an int, which lands in the catch
                                        // below.
                                        int expirationTimestamp = responsePayload.getInt("expiration");
                                        Log.d("SubscribeActivity", "onResponse: Expiration timestamp: " + String.valueOf(expirationTimestamp));
                                        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                        preferences.putInt("subExpiration", expirationTimestamp);
                                        preferences.apply();
                                        preferences.commit();
                                    } catch (JSONException je){
                                        Log.e("verif", "onResponse: Error parsing JSON Verification Response");
                                        Toast.makeText(context, getString(R.string.auth_server_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("SubscribeActivity", "onPurchaseHistoryResponse: Purchase status request error!");
                            Toast.makeText(context, getString(R.string.auth_server_error), Toast.LENGTH_LONG).show();
                        }
                    });
            // The first timeout is 5000 ms, with up to 10 retries, and each timeout grows by 1.2
            // times itself: 5000, then 11000, then 24200 ms.
            purchaseVerificationRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 10, 1.2f));
            networkSingleton.getRequestQueue().add(purchaseVerificationRequest);
            networkSingleton.getRequestQueue().start();
        } catch (JSONException e) {
            Log.e("SubscribeActivity", "onPurchaseHistoryResponse: Error requesting purchase status", e);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i("SubscribeActivity", "onPurchasesUpdated: Thing");
        // Only an OK code with a non-null list posts the purchases. OK with a null list falls
        // through to the error toast at the end, and USER_CANCELED gets its own toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            Log.i("SubscribeActivity", "onPurchasesUpdated: " + purchases.toString());
            Toast.makeText(context, context.getString(R.string.purchase_complete), Toast.LENGTH_LONG).show();
            JSONObject purchaseData = new JSONObject();
            // uid "none" is sent as is when no user id is stored.
            String uid = PreferenceManager.getDefaultSharedPreferences(context).getString("uid", "none");
            try {
                purchaseData.put("uid", uid);
                JSONArray purchasesJson = new JSONArray();
                for (int i = 0; i < purchases.size(); i++) {
                    JSONObject purchase = new JSONObject(purchases.get(i).getOriginalJson());
                    purchasesJson.put(purchase);
                }
                purchaseData.put("purchases", purchasesJson);
            } catch (JSONException e) {
                Log.e("SubscribeActivity", "onPurchasesUpdated: Exception: " + e.getMessage());
            }
            Request<JSONObject> verificationRequest =
                    new JsonObjectRequest(Request.Method.POST, "https://backend.example/purchases", purchaseData,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        Log.i("SubscribeActivity", "Create query response: " + response.toString(2));
                                    } catch (JSONException e) {
                                        // The response is only logged
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("SubscribeActivity", "onErrorResponse: Error sending purchase info to server");
                            Toast.makeText(context, getString(R.string.auth_server_error), Toast.LENGTH_LONG).show();
                        }
                    });
            verificationRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 10, 1.2f));
            networkSingleton.getRequestQueue().add(verificationRequest);
            networkSingleton.getRequestQueue().start();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(context, context.getString(R.string.purchase_canceled), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getString(R.string.error_processing_purchase), Toast.LENGTH_LONG).show();
            Log.e("SubscribeActivity", "onPurchasesUpdated: " + billingResult.getDebugMessage() );
        }
    }

    /**
     * Shows the progress bar, then posts an encoded payload that carries only a timestamp. On a
     * decodable reply it replaces the list adapter with a SubscriptionsAdapter built from that
     * reply. The bar is hidden only on that success path; errors leave it shown and raise a toast.
     * Each call, including the refresh action, builds a fresh adapter.
     */
    public void fetchSubscriptions() {
        String apiUrl = context.getString(R.string.dordedor_subscriptions_url);
        JSONObject payload = new JSONObject();
        progressBar.setVisibility(View.VISIBLE);
        try {
            payload.put("timestamp", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            Log.e("SubscribeActivity", "getSubscriptions: " + e.getMessage());
        }
        JSONObject encodedMessage = RequestEncoder.encode(payload);

        Request<JSONObject> subscriptionsRequest =
                new ApiRequest(context, apiUrl, encodedMessage, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<Integer> sharedKey = new ArrayList<>();
                        try {
                            String subscriptionsResponseString = RequestEncoder.decode(response, sharedKey);
                            JSONObject subscriptionResponse = new JSONObject(subscriptionsResponseString);
                            Log.i("SubscribeActivity", "onResponse: Got payment processor API response!");

                            subscriptionsAdapter = new SubscriptionsAdapter(subscriptionResponse, context);
                            subscriptionsList.setAdapter(subscriptionsAdapter);
                            progressBar.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            Log.e("SubscribeActivity", "Error reading API response " + e.getMessage());
                            Toast.makeText(context, getString(R.string.auth_server_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("SubscribeActivity", "Could not get payment processor response");
                        Toast.makeText(context, getString(R.string.auth_server_error), Toast.LENGTH_LONG).show();
                    }
                });

        subscriptionsRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                10,
                1.2f));
        networkSingleton.getRequestQueue().add(subscriptionsRequest);
        networkSingleton.getRequestQueue().start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        subscriptionsList = findViewById(R.id.rv_subscriptions);
        subscriptionsList.setHasFixedSize(true);
        // Set before any request or billing callback runs, since those read this field.
        context = this;
        progressBar = findViewById(R.id.pb_subs_loading);
        progressBar.setVisibility(View.VISIBLE);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        toolbar.setTitle(context.getString(R.string.subscriptions));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(context.getString(R.string.subscriptions));
        }

        layoutManager = new LinearLayoutManager(this);
        subscriptionsList.setLayoutManager(layoutManager);

        // networkSingleton has to be assigned before fetchSubscriptions, which queues on it.
        networkSingleton = RequestManager.getInstance(this);
        ready = true;
        fetchSubscriptions();

        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
        billingClientBuilder.setListener(this);
        billingClientBuilder.enablePendingPurchases();
        billingClient = billingClientBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The setup result code is not checked; the history query's own response code
                // decides whether anything is sent.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> history) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            purchases = history;
                            sendPurchaseHistory();
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.subscribe_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Refreshing repeats the whole offers fetch, including showing the progress bar.
            case R.id.action_refresh:
                fetchSubscriptions();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
