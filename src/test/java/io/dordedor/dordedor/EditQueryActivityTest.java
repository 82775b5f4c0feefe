/*
 * Robolectric tests of EditQueryActivity that drive it against the backend and inspect what
 * reaches it. A new query is built through the category spinner, refinement dialogs, price fields
 * and the country spinner. The tests then check the JSON received by submitQuery and the row
 * written to the queries table. Other tests cover input validation, a failing backend, a missing
 * user, recreation of the activity, and opening a stored query that is sent through updateQuery.
 * storeQuery writes such a row directly with DatabaseHelper before the activity opens.
 */
package io.dordedor.dordedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.dordedor.dordedor.utils.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class EditQueryActivityTest extends BackendTestBase {

    @Before
    public void login() {
        prefs.edit().putString("uid", "user-1").putString("clientSecret", "secret").commit();
    }

    private EditQueryActivity open(Intent intent) {
        return Robolectric.buildActivity(EditQueryActivity.class, intent).setup().get();
    }

    /** Chooses a category as the spinner would and waits for its children to arrive. */
    private void choose(EditQueryActivity activity, String categoryName) throws Exception {
        // The spinner position is one past the index in categoryNames, so the spinner's first
        // entry is not a category name. For example, with names [A, B], choosing B selects
        // position 2.
        int position = activity.categoryInfo.categoryNames.indexOf(categoryName) + 1;
        // Kept by reference so the wait below can tell, by identity, that a new CategoryInfo has
        // replaced it.
        final EditQueryActivity.CategoryInfo before = activity.categoryInfo;
        activity.onItemSelected(activity.categorySpinner, null, position, position);
        // Submit is enabled again only once loading ends, so waiting for both avoids checking a
        // half-loaded state.
        waitFor(() -> activity.categoryInfo != before && activity.submitButton.isEnabled());
    }

    private static void pick(int position) {
        // Always acts on the newest dialog, so a second pick lands in the dialog that the first
        // pick opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
    }

    /**
     * Produces name=value strings in itemFilter order. get() is used so that non-string values
     * print in their JSON form, as the ExcludeSeller array does below.
     */
    private static List<String> filterNames(JSONObject query) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray filters = query.getJSONArray("itemFilter");
        for (int i = 0; i < filters.length(); i++) {
            names.add(filters.getJSONObject(i).getString("name") + "=" + filters.getJSONObject(i).get("value"));
        }
        return names;
    }

    private EditQueryActivity newQueryAtLaptops() throws Exception {
        EditQueryActivity activity = open(new Intent(context, EditQueryActivity.class));
        // The first category list has exactly two names, which marks the end of the initial load.
        waitFor(() -> activity.categoryInfo != null && activity.categoryInfo.categoryNames.size() == 2);
        choose(activity, "Computers/Tablets & Networking");
        choose(activity, "Laptops & Netbooks");
        return activity;
    }

    @Test
    public void buildsAQueryAndSubmitsIt() throws Exception {
        EditQueryActivity activity = newQueryAtLaptops();
        assertTrue(activity.categoryHierarchyView.getText().toString().contains("\u27a2 Laptops & Netbooks"));
        assertEquals(View.VISIBLE, activity.addRefinementsButton.getVisibility());

        // Going up one level brings the Laptops entry back into the list and leaves one title in
        // the hierarchy.
        activity.categoryUpButton.performClick();
        waitFor(() -> activity.categoryInfo.categoryNames.contains("Laptops & Netbooks"));
        assertEquals(1, activity.categoryHierarchy.titles.size());
        choose(activity, "Laptops & Netbooks");

        // Two refinement rounds, each opening a dialog and then picking inside the dialog the
        // first pick opened. Together they yield the two entries counted below: one is sent as an
        // aspect filter and one as the Condition item filter.
        activity.addRefinementsButton.performClick();
        pick(1);
        pick(0);
        activity.addRefinementsButton.performClick();
        pick(0);
        pick(1);
        assertEquals(2, activity.aspectsRecycler.getAdapter().getItemCount());

        activity.keywordsEdit.setText("thinkpad");
        activity.minPriceEdit.setText("100");
        activity.maxPriceEdit.setText("500");
        activity.useShipsToSwitch.setChecked(true);
        // With ships-to switched on, the country at position 2 is sent as AvailableTo=FR.
        activity.countrySpinner.setSelection(2);
        activity.submitButton.performClick();

        // The activity finishes only after the backend has accepted the query, so the received
        // request can be read straight away.
        waitFor(activity::isFinishing);
        JSONObject sent = backend.received("submitQuery").get(0);
        JSONObject query = sent.getJSONObject("query");
        assertEquals("thinkpad", query.getString("keywords"));
        assertEquals("175672", query.getString("categoryId"));
        assertEquals("0", sent.getString("siteId"));
        // The comparison is on a list, so the order MinPrice, MaxPrice, Condition, AvailableTo is
        // asserted as well as the contents.
        assertEquals(new ArrayList<>(java.util.Arrays.asList(
                "MinPrice=100", "MaxPrice=500", "Condition=3000", "AvailableTo=FR")), filterNames(query));
        JSONObject aspect = query.getJSONArray("aspectFilter").getJSONObject(0);
        assertEquals("Brand=Apple", aspect.getString("aspectName") + "=" + aspect.getString("aspectValueName"));
        assertEquals(1, query.getJSONArray("aspectFilter").length());

        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        // The test never sets 101, so it is the id the submitted query was stored under.
        Cursor row = db.rawQuery("SELECT keywords, status FROM queries WHERE queryId = ?", new String[]{"101"});
        assertTrue(row.moveToFirst());
        assertEquals("thinkpad", row.getString(0));
        assertEquals("not-verified", row.getString(1));
        db.close();
    }

    @Test
    public void refusesInvalidInputAndRecoversFromABackendFailure() throws Exception {
        EditQueryActivity activity = open(new Intent(context, EditQueryActivity.class));
        waitFor(() -> activity.submitButton.isEnabled());

        // With no keywords the check fails before any request is made.
        activity.submitButton.performClick();
        assertEquals(context.getString(R.string.verify_fail_keywords), ShadowToast.getTextOfLatestToast());

        activity.keywordsEdit.setText("bike");
        activity.minPriceEdit.setText("50");
        // A minimum of 50 above a maximum of 20 is refused with its own message.
        activity.maxPriceEdit.setText("20");
        activity.submitButton.performClick();
        assertEquals(context.getString(R.string.verify_fail_min_gt_max), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.received("submitQuery").isEmpty());

        // Clearing the maximum makes the input valid, so this submit actually reaches the backend,
        // which now fails.
        activity.maxPriceEdit.setText("");
        backend.failing = true;
        activity.submitButton.performClick();
        // Submit is disabled while the request is pending. After the failure, submit and cancel
        // are both re-enabled and the activity stays open.
        assertTrue(!activity.submitButton.isEnabled());
        waitFor(() -> activity.submitButton.isEnabled() && activity.cancelButton.isEnabled());
        assertEquals(context.getString(R.string.auth_server_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void explainsPrioritiesAndKeepsInputWhenRecreated() throws Exception {
        ActivityController<EditQueryActivity> controller =
                Robolectric.buildActivity(EditQueryActivity.class, new Intent(context, EditQueryActivity.class)).setup();
        EditQueryActivity activity = controller.get();
        waitFor(() -> activity.submitButton.isEnabled());

        activity.highPriorityInfoButton.performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.info_query_priorities),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        info.dismiss();

        activity.keywordsEdit.setText("lego");
        activity.minPriceEdit.setText("15.5");
        // Recreation keeps the typed text and reloads the category list back to its two root
        // names.
        EditQueryActivity recreated = controller.recreate().get();
        assertEquals("lego", recreated.keywordsEdit.getText().toString());
        assertEquals("15.5", recreated.minPriceEdit.getText().toString());
        assertEquals(2, recreated.categoryInfo.categoryNames.size());
    }

    @Test
    public void aLeafWithAnEmptyCategoryListKeepsItsRefinements() throws Exception {
        EditQueryActivity activity = open(new Intent(context, EditQueryActivity.class));
        waitFor(() -> activity.categoryInfo != null && activity.categoryInfo.categoryNames.size() == 2);
        // Tablets & eBook Readers is a category whose list comes back empty but still carries one
        // aspect, so refinements stay offered.
        choose(activity, "Computers/Tablets & Networking");
        choose(activity, "Tablets & eBook Readers");

        assertEquals(1, activity.categoryInfo.aspects.size());
        assertEquals(View.VISIBLE, activity.addRefinementsButton.getVisibility());
    }

    @Test
    public void withoutAUserTheLoginOpensAndNothingIsSent() throws Exception {
        // Without a uid, submitting opens LoginActivity instead of sending anything, and both
        // buttons remain usable.
        prefs.edit().remove("uid").commit();
        EditQueryActivity activity = open(new Intent(context, EditQueryActivity.class));
        waitFor(() -> activity.submitButton.isEnabled());

        activity.keywordsEdit.setText("bike");
        activity.submitButton.performClick();

        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.submitButton.isEnabled() && activity.cancelButton.isEnabled());
    }

    private void storeQuery(int queryId, String status) throws Exception {
        // One aspect, Brand, with a single value, Dell.
        JSONObject categories = new JSONObject("{\"aspects\":[{\"_name\":\"Brand\",\"valueHistogram\":[{\"_valueName\":\"Dell\"}]}]}");
        ContentValues row = new ContentValues();
        row.put("queryId", queryId);
        row.put("keywords", "xps");
        row.put("siteId", 0);
        row.put("minPrice", 200.0);
        row.put("maxPrice", 900.0);
        row.put("listingType", 2);
        row.put("searchDescription", 1);
        row.put("highPriority", 1);
        row.put("shipsTo", -1);
        row.put("currency", 0);
        row.put("searchSellers", "");
        row.put("muteSellers", "spammer");
        row.put("categoryContent", categories.toString());
        // The last id in the hierarchy, 175672, is the categoryId expected in the update.
        row.put("hierarchyContent", "{\"titles\":[\"Computers\",\"Laptops\"],\"ids\":[\"58058\",\"175672\"],\"isLeaf\":[false,false]}");
        // The column mixes an aspect entry and an item-filter entry, which is why the aspects
        // adapter shows 2 items.
        row.put("aspects", "[{\"aspectName\":\"Brand\",\"aspectValueName\":\"Dell\"},{\"name\":\"Condition\",\"value\":\"Used\",\"id\":\"3000\"}]");
        row.put("status", status);
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.insert("queries", null, row);
        db.close();
    }

    @Test
    public void editsAStoredQuery() throws Exception {
        storeQuery(42, "active");
        EditQueryActivity activity = open(new Intent(context, EditQueryActivity.class).putExtra("queryId", 42));

        assertEquals("xps", activity.keywordsEdit.getText().toString());
        // The prices were stored as REAL values, so they appear with a decimal part.
        assertEquals("200.0", activity.minPriceEdit.getText().toString());
        assertEquals("900.0", activity.maxPriceEdit.getText().toString());
        assertTrue(activity.categoryHierarchyView.getText().toString().contains("\u27a2 Laptops"));
        assertEquals(2, activity.aspectsAdapter.getItemCount());
        assertTrue(activity.highPrioritySwitch.isChecked());

        activity.submitButton.performClick();
        waitFor(activity::isFinishing);
        // A query opened by id goes to updateQuery with that id, and submitQuery stays empty.
        JSONObject sent = backend.received("updateQuery").get(0);
        assertEquals(42, sent.getInt("queryId"));
        assertEquals("175672", sent.getJSONObject("query").getString("categoryId"));
        assertTrue(filterNames(sent.getJSONObject("query")).contains("Condition=3000"));
        // The muteSellers text becomes an ExcludeSeller filter whose value is a JSON array.
        assertTrue(filterNames(sent.getJSONObject("query")).contains("ExcludeSeller=[\"spammer\"]"));
        assertTrue(backend.received("submitQuery").isEmpty());
    }

    @Test
    public void aStoredQueryKeepsItsUnsavedEditsWhenRecreated() throws Exception {
        storeQuery(44, "active");
        ActivityController<EditQueryActivity> controller = Robolectric.buildActivity(EditQueryActivity.class,
                new Intent(context, EditQueryActivity.class).putExtra("queryId", 44)).setup();
        EditQueryActivity activity = controller.get();
        // Going up drops the Laptops level and with it the refinements. After recreation there is
        // 1 title and 0 aspects, so the unsaved state wins over the stored row.
        activity.categoryUpButton.performClick();
        waitFor(() -> activity.submitButton.isEnabled());

        EditQueryActivity recreated = controller.recreate().get();
        assertEquals(1, recreated.categoryHierarchy.titles.size());
        assertEquals(0, recreated.aspectsAdapter.getItemCount());
    }

    @Test
    public void aQueryThatEbayRejectedShowsWhy() throws Exception {
        // The error-ebay status alone makes the activity show its explanation dialog on open.
        storeQuery(43, "error-ebay");
        open(new Intent(context, EditQueryActivity.class).putExtra("queryId", 43));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dialog_ebay_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
