package io.dordedor.dordedor;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest extends BackendTestBase {

    /**
     * The plans arrive from the backend after setup, so this waits until the adapter field has
     * been set.
     */
    private SubscribeActivity open() throws Exception {
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        waitFor(() -> activity.subscriptionsAdapter != null);
        return activity;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void listsThePlansVerifiesTheHistoryAndRefreshes() throws Exception {
        SubscribeActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_subscriptions);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        waitFor(() -> prefs.contains("subExpiration"));
        assertEquals(0, prefs.getInt("subExpiration", -1));
        assertEquals(0, backend.received("/subscription-status").get(0).getJSONArray("purchases").length());

        // Refresh asks the backend again, giving a second "/subscriptions" request.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitFor(() -> backend.received("/subscriptions").size() == 2);
    }

    @Test
    public void aChosenPlanGoesToBillingWhichRefusesHere() throws Exception {
        SubscribeActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_subscriptions);
        // Layout gives position 1 a view holder to click. The billing stub answers
        // BILLING_UNAVAILABLE, which shows the processing error.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(context.getString(R.string.error_processing_purchase), toast());
    }

    @Test
    public void aCompletedPurchaseIsReportedAndACanceledOneSaidSo() throws Exception {
        prefs.edit().putString("uid", "user-1").commit();
        SubscribeActivity activity = open();
        String purchase = "{\"productId\":\"dordedor_monthly\",\"purchaseTime\":1766000000000}";

        // Calls the purchase listener directly, as billing would after a purchase. The reported
        // purchase keeps its purchaseTime in milliseconds.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(purchase)));
        assertEquals(context.getString(R.string.purchase_complete), toast());
        waitFor(() -> backend.received("/purchases").size() == 1);
        JSONObject reported = backend.received("/purchases").get(0);
        assertEquals("user-1", reported.getString("uid"));
        assertEquals(1766000000000L, reported.getJSONArray("purchases").getJSONObject(0).getLong("purchaseTime"));

        // A canceled flow passes a null list, and the handler still shows the canceled toast.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), null);
        assertEquals(context.getString(R.string.purchase_canceled), toast());
    }

    @Test
    public void aFailingBackendIsReported() throws Exception {
        // While failing is set, every request gets status 500. The error arrives asynchronously,
        // so the test waits for a toast.
        backend.failing = true;
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.auth_server_error), toast());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
    }
}
