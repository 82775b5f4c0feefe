/*
 * Drives a form for creating or editing a saved search query. The user walks a category tree
 * fetched from the backend, then either sends the query to the backend or has it stored as a row
 * in the local queries table. A site or category choice calls getCategories. CategoryInfo holds a
 * parsed categories payload that feeds the category spinner and the refinements dialog, and each
 * chosen category is appended to CategoryHierarchy, whose last id is the category sent.
 * restoreFromQueryData fills the form from a database row (edit mode, keyed by the intent's
 * queryId) or from the Bundle written by onSaveInstanceState. The flags skipFirstSiteSelection and
 * restoringQuery stop widget callbacks fired during setup and restoration from resetting the path
 * or clearing aspects, and the database handle is opened and closed across lifecycle methods, so
 * it must be open before each use.
 */
package io.dordedor.dordedor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.satsuware.usefulviews.LabelledSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.dordedor.dordedor.utils.ApiRequest;
import io.dordedor.dordedor.utils.AspectsAdapter;
import io.dordedor.dordedor.utils.DatabaseHelper;
import io.dordedor.dordedor.utils.NothingSelectedSpinnerAdapter;
import io.dordedor.dordedor.utils.QueryResultsDao;
import io.dordedor.dordedor.utils.RequestEncoder;
import io.dordedor.dordedor.utils.RequestManager;

/**
 * Registered as the listener for the category spinner (onItemSelected), the buttons and info icon
 * (onClick) and the site spinner (onItemChosen), so all three callbacks share the fields below.
 */
public class EditQueryActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, LabelledSpinner.OnItemChosenListener {

    /**
     * Public and static so the static nested Aspect class can log with the same tag.
     */
    public static String TAG = "edit-query";

    /**
     * Copied from the switch's initial state in onCreate; onStart reads it to show or hide the
     * advanced card.
     */
    boolean showAdvancedChecked;
    /**
     * Set true in onCreate before the site spinner gets its default selection, so the first
     * onItemChosen callback returns early instead of resetting the path and fetching root
     * categories; onCreate then restores or fetches on its own. The first callback clears it.
     */
    boolean skipFirstSiteSelection;
    /**
     * True only inside restoreFromQueryData; while set, getCategories leaves the aspects adapter
     * untouched so restored aspects are not wiped.
     */
    boolean restoringQuery;

    /**
     * The categories payload currently backing the category spinner and the refinements dialog;
     * its raw JSON is what gets saved as categoryContent.
     */
    CategoryInfo categoryInfo;
    /**
     * The chosen category path from the top level down to the current category; its last id is the
     * category sent with a query.
     */
    CategoryHierarchy categoryHierarchy;

    ProgressBar categoryProgressBar;
    ProgressBar submitProgressBar;
    TextView shipsToView;
    Button addRefinementsButton;
    Button cancelButton;
    Button submitButton;
    ImageButton categoryUpButton;
    ImageButton highPriorityInfoButton;
    Switch showAdvancedSwitch;
    Switch searchDescriptionSwitch;
    Switch highPrioritySwitch;
    Switch useShipsToSwitch;
    TextView categoryHierarchyView;
    EditText keywordsEdit;
    EditText minPriceEdit;
    EditText maxPriceEdit;
    EditText searchSellersEdit;
    EditText muteSellersEdit;
    CardView advancedCardView;
    RecyclerView aspectsRecycler;
    Spinner listingTypeSpinner;
    Spinner categorySpinner;
    Spinner countrySpinner;
    Spinner currencySpinner;
    LabelledSpinner siteSpinner;
    
    /**
     * Parallel arrays from resources: countryCodes[i] is the code for countryNames[i], and both
     * line up with the country spinner built from the same names array, so a spinner position
     * indexes either one.
     */
    String[] countryCodes;
    String[] countryNames;
    /**
     * Same resource array as the currency spinner's adapter, so a currency spinner position
     * indexes it directly.
     */
    String[] currencyCodes;
    /**
     * siteValues[i] is the site id, as a string, for the site labelled siteNames[i] in the site
     * spinner.
     */
    String[] siteNames;
    String[] siteValues;
    /**
     * Replaced on each open: onCreate opens and closes it, onStart reopens it, and onStop and
     * saveQueryInDatabase close it, so code using it must run between onStart and one of those
     * closes.
     */
    SQLiteDatabase database;
    /**
     * Holds only category names. The spinner shows it through NothingSelectedSpinnerAdapter, whose
     * extra first row is why onItemSelected ignores position 0 and subtracts one from the rest.
     */
    ArrayAdapter categoryAdapter;
    AspectsAdapter aspectsAdapter;
    RequestManager requestManager;
    FirebaseAnalytics analytics;

    /**
     * A condition choice holding its id and display value; restoreFromQueryData builds one from
     * each saved entry named Condition and hands it to the aspects adapter.
     */
    public static class ConditionValue {
        public String value;
        public String id;

        public ConditionValue(String conditionId) {
            this.id = conditionId;
        }
    }

    /**
     * A refinement name with either a chosen value (restored or picked) or a list of offered
     * valueNames; the three constructors cover the three sources of aspect data.
     */
    public static class Aspect {
        public String name;
        public String value;
        public String conditionId;
        public boolean selected;
        public ArrayList<String> valueNames;
        public boolean restored;

        /**
         * Used for a value that is already chosen, so it starts selected and marked restored;
         * valueNames stays null.
         */
        public Aspect(String aspectName, String aspectValue, String aspectConditionId) {
            this.name = aspectName;
            this.value = aspectValue;
            this.conditionId = aspectConditionId;
            this.selected = true;
            this.restored = true;
        }

        /**
         * Builds an offerable aspect from a categories payload by collecting each histogram
         * entry's _valueName in order. A malformed entry stops the loop and logs, keeping the
         * names read so far. value stays null, and selected and restored stay false.
         */
        public Aspect(String aspectName, JSONArray aspectValueHistogram) {
            this.name = aspectName;
            this.valueNames = new ArrayList<>();
            int length = aspectValueHistogram.length();
            try {
                for (int i = 0; i < length; i++) {
                    valueNames.add(aspectValueHistogram.getJSONObject(i).getString("_valueName"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Aspect: " + e.getMessage());
            }
        }

        /**
         * Reads a saved aspect in either shape that toJson writes: {name, value} for a condition,
         * or {aspectName, aspectValueName} otherwise. For example
         * {"aspectName":"Size","aspectValueName":"M"} gives name Size and value M. If a key is
         * missing it logs and returns, leaving name and value null and restored false.
         */
        public Aspect(JSONObject json) {

            String key = "name";
            String valueKey = "value";

            String aspectName;
            String aspectValue;
            try {
                // The presence of name chooses the key pair; a JSON object without name must then
                // carry aspectName and aspectValueName.
                if (json.has("name")) {
                    aspectName = json.getString("name");
                } else {
                    key = "aspectName";
                    valueKey = "aspectValueName";
                    aspectName = json.getString(key);
                }
                aspectValue = json.getString(valueKey);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            this.name = aspectName;
            this.value = aspectValue;
            this.restored = true;
        }

        /**
         * Writes the inverse of the JSON constructor: a Condition aspect gets name, value and id,
         * and every other aspect gets aspectName and aspectValueName. name must be set, because
         * equals is called on it.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                if (!this.name.equals("Condition")) {
                    obj.put("aspectName", this.name);
                    obj.put("aspectValueName", this.value);
                } else {
                    obj.put("name", this.name);
                    obj.put("value", this.value);
                    obj.put("id", this.conditionId);
                }
            } catch (JSONException e) {
                Log.d(TAG, "getJson threw JSONException: " + e.getMessage());
            }
            return obj;
        }

    }

    /**
     * Parses one categories payload into child categories, aspects and conditions, and keeps the
     * raw JSON so it can be saved and parsed again on restore. As an inner class it can read
     * string resources and the activity's categoryInfo field.
     */
    public class CategoryInfo {
        JSONObject json;
        /**
         * Each flag records only whether its key exists; an empty array still sets it.
         */
        boolean hasCategories;
        boolean hasAspects;
        boolean hasCondition;
        ArrayList<String> categoryNames;
        ArrayList<String> categoryIds;
        ArrayList<Aspect> aspects;
        // Currently the only supported attribute of Conditions that we retrieve
        ArrayList<String> conditionNames;
        /**
         * Kept parallel to conditionNames: an id is added only together with its name.
         */
        ArrayList<String> conditionIds;

        /**
         * Reads the three sections in order inside one try. A JSONException in one section stops
         * the parse and leaves that list and later ones partly or wholly empty, while the flags
         * stay as set above.
         */
        CategoryInfo(JSONObject json) {

            this.json = json;
            hasCategories = json.has("categories");
            hasAspects = json.has("aspects");
            hasCondition = json.has("condition");

            categoryNames = new ArrayList<>();
            categoryIds = new ArrayList<>();
            aspects = new ArrayList<>();
            conditionNames = new ArrayList<>();
            conditionIds = new ArrayList<>();

            try {
                if (hasCategories) {
                    Log.d(TAG, "CategoryInfo: Parsing categories");
                    JSONArray categoryArray = json.getJSONArray("categories");
                    int arrayLength = categoryArray.length();
                    // The key style (CategoryName/CategoryID versus categoryName/categoryId) is
                    // decided from the first entry alone, and all entries are assumed to match it.
                    // An empty array, as a leaf category gets, has no entry to look at.
                    boolean capitalizedKeys = arrayLength > 0
                            && categoryArray.getJSONObject(0).has("CategoryName");
                    for (int i = 0; i < arrayLength; i++) {
                        JSONObject arrayEntry = categoryArray.getJSONObject(i);
                        if (capitalizedKeys) {
                            categoryNames.add(arrayEntry.getString("CategoryName"));
                            categoryIds.add(arrayEntry.getString("CategoryID"));
                        } else {
                            categoryNames.add(arrayEntry.getString("categoryName"));
                            categoryIds.add(arrayEntry.getString("categoryId"));
                        }
                    }
                }

                // Each aspect entry must carry _name and a valueHistogram array, which the
                // histogram constructor turns into offered values.
                if (hasAspects) {
                    JSONArray aspectArray = json.getJSONArray("aspects");
                    int arrayLength = aspectArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        JSONObject arrayHolder = aspectArray.getJSONObject(i);
                        String name = arrayHolder.getString("_name");
                        JSONArray array = arrayHolder.getJSONArray("valueHistogram");
                        aspects.add(new Aspect(name, array));
                    }
                }

                // Each array element wraps a condition object; elements without
                // conditionDisplayName are skipped.
                if (hasCondition) {

                    JSONArray conditionArray = json.getJSONArray("condition");
                    int arrayLength = conditionArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        JSONObject conditionHolder = conditionArray.getJSONObject(i);
                        JSONObject conditionObject = conditionHolder.getJSONObject("condition");
                        if (conditionObject.has("conditionDisplayName")) {
                            String conditionName = conditionObject.getString("conditionDisplayName");
                            conditionNames.add(conditionName);
                            conditionIds.add(conditionObject.getString("conditionId"));
                        }
                    }

                }
            } catch (JSONException e) {
                Log.e(TAG, "CategoryInfo: " + e.getMessage());
            }
        }

        /**
         * Maps a refinements row to an aspect using the activity's categoryInfo. With conditions,
         * row 0 is the condition row and returns null, and row 3 returns aspects[2]; without
         * conditions, rows map straight to aspects. A row past the end throws
         * IndexOutOfBoundsException.
         */
        public Aspect getAspectAt(int position) {
            if (categoryInfo.hasCondition) {
                if (position == 0) {
                    return null;
                }
                return categoryInfo.aspects.get(position - 1);
            } else {
                return categoryInfo.aspects.get(position);
            }

        }

        /**
         * Builds the refinements dialog labels: the localized condition label first when the
         * activity's categoryInfo has conditions, then each aspect name. With a condition and
         * aspects [Brand, Size] the result is [condition label, Brand, Size], so indexShift is 1
         * and row i shows aspects[i - 1].
         */
        public String[] getRefinementNames() {
            int numItems = this.aspects.size();
            String[] topItems;
            int indexShift = 0;
            if (categoryInfo.hasCondition) {
                numItems++;
                topItems = new String[numItems];
                indexShift = 1;
                topItems[0] = getString(R.string.condition);
            } else {
                topItems = new String[numItems];
            }
            for (int i = indexShift; i < numItems; i++) {
                topItems[i] = this.aspects.get(i - indexShift).name;
            }
            return topItems;
        }

        public JSONObject getJson() {return this.json;}

        /**
         * Uses the same index shift as getRefinementNames. Position 0 with a condition returns the
         * condition names; other positions map to aspects[position - 1].
         */
        public String[] getAspectValues(int position) {
            if (this.hasCondition) {
                if (position == 0) {
                    String[] values = new String[categoryInfo.conditionNames.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = categoryInfo.conditionNames.get(i);
                    }
                    return values;
                } else {
                    position--;
                }
            }
            // Aspects in a CategoryInfo are only built by the histogram constructor, so valueNames
            // is set here.
            Aspect aspect = this.aspects.get(position);
            String[] valueStrings = new String[aspect.valueNames.size()];
            for (int i = 0; i < valueStrings.length; i++) {
                valueStrings[i] = aspect.valueNames.get(i);
            }
            return valueStrings;
        }

    }

    /**
     * The chosen category path as three parallel lists, where index 0 is the top-level category
     * and the last index is the current one. Every change must touch all three lists so their
     * sizes stay equal.
     */
    public class CategoryHierarchy {
        ArrayList<String> titles;
        ArrayList<String> ids;
        ArrayList<Boolean> isLeaf;

        /**
         * An empty path means no category is chosen; getLastCategoryId then gives "-1".
         */
        CategoryHierarchy() {
            this.titles = new ArrayList<>();
            this.ids = new ArrayList<>();
            this.isLeaf = new ArrayList<>();
        }

        /**
         * Parses the string written by toJson. The loop runs over the titles length, so shorter
         * ids or isLeaf arrays throw, leaving whatever was added before the exception and skipping
         * the view update.
         */
        CategoryHierarchy(String json) {

            this.titles = new ArrayList<>();
            this.ids = new ArrayList<>();
            this.isLeaf = new ArrayList<>();

            try {

                JSONObject hierarchyObject = new JSONObject(json);
                JSONArray titleArray = hierarchyObject.getJSONArray("titles");
                JSONArray idArray = hierarchyObject.getJSONArray("ids");
                JSONArray leafArray = hierarchyObject.getJSONArray("isLeaf");

                int arrayLength = titleArray.length();

                for (int i = 0; i < arrayLength; i++) {

                    titles.add(titleArray.getString(i));
                    ids.add(idArray.getString(i));
                    isLeaf.add(leafArray.getBoolean(i));

                }

                // updateHierarchyView reads the activity's categoryHierarchy field, which
                // restoreFromQueryData assigns only after this constructor returns; that method
                // calls updateHierarchyView again once the field holds this object.
                updateHierarchyView();


            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Hierarchy: Created new Hierarchy with " + this.titles.size() + " elements");
        }

        /**
         * Serialises the three lists under titles, ids and isLeaf. For example, a two-level path
         * gives {"titles":["A","B"],"ids":["10","20"],"isLeaf":[false,true]}.
         */
        String toJson() {
            JSONArray titleArray = new JSONArray(this.titles);
            JSONArray idArray = new JSONArray(this.ids);
            JSONArray leafArray = new JSONArray(this.isLeaf);

            JSONObject outerObject = new JSONObject();
            try {
                outerObject.put("titles", titleArray);
                outerObject.put("ids", idArray);
                outerObject.put("isLeaf", leafArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return outerObject.toString();
        }

        /**
         * "-1" is the same id getCategories uses for the root, and submitQuery and
         * restoreFromQueryData treat it as no category chosen.
         */
        String getLastCategoryId() {
            int elem = this.ids.size();
            if (elem == 0) {
                return "-1";
            } else {
                return this.ids.get(elem-1);
            }
        }

        /**
         * Steps one level up: drops the last entry from all three lists and redraws. It then
         * fetches the children of the new last level, or the root categories if the path became
         * empty. For ids [10, 20, 30] this removes 30 and requests the children of 20, at index
         * elementNumber - 2 = 1. On an empty path it does nothing.
         */
        void removeLastLevel() {
            int elementNumber = this.titles.size();
            if (elementNumber == 0) {
                // cannot remove last element in hierarchy. Titles, IDs & isLeaf size is 0
                return;
            }
            this.titles.remove(elementNumber-1);
            this.ids.remove(elementNumber-1);
            this.isLeaf.remove(elementNumber-1);

            updateHierarchyView();

            // Reload the categories for the new last level.
            String siteId = getSelectedSiteId();

            // elementNumber is the size before removal, so 1 means the path is now empty.
            if (elementNumber == 1) {
                // The hierarchy will be now empty, so we retrieve categories as if it was a new
                // Query.
                getCategories(siteId, "-1");
                categoryHierarchyView.setVisibility(View.GONE);
            } else {
                getCategories(siteId,
                        this.ids.get(elementNumber - 2));
            }
        }
    }

    /**
     * Looks for the position where a given country is found in the countryNames string array.
     *
     * @param countryName The name of the country to look for the position to.
     * @return The position of countryName in countryNames, or -1 if it is not found.
     */
    private int findCountryPosition(String countryName) {
        Log.d(TAG, "getPositionFromCountryValue: Looking for " + countryName);
        // Matches names exactly and case-sensitively; the first match wins.
        for (int i = 0; i < countryNames.length; i++) {
            if (countryNames[i].equals(countryName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Restore the activity's layout elements and adapters using a given queryId to fetch query
     * data from the local database, or using the information from the Activity Instance.
     *  @param queryId      The queryID of the query to fetch from the local database.
     * @param savedState   The state to restore the Activity to.
     */
    private void restoreFromQueryData(int queryId, Bundle savedState) {

        Log.d(TAG, "restoreFromQueryData: Begin loading data");

        boolean minPricePresent;
        boolean maxPricePresent;

        String keywords;
        String categoryContent;
        String hierarchyContent;
        String aspects;
        String searchSellers;
        String muteSellers;
        int siteID;
        double minPrice;
        double maxPrice;
        int listingType;
        int searchDescription;
        boolean highPriority;
        int shipsTo;
        int currency;

        // While this is true, getCategories keeps the aspects adapter's contents; it is set back
        // to false after the last widget is filled at the end of this method.
        this.restoringQuery = true;

        // A saved instance state takes precedence over the database row. The Bundle written by
        // onSaveInstanceState has no highPriority, shipsTo or currency keys, so those read as 0
        // (switch off) and -1. The -1 branches below then select the preferred country and
        // currency.
        if (savedState == null) {

            String queryIdString = Integer.toString(queryId);
            String[] selectionArgs = {queryIdString};

            // Overwrites the activity's database field with a readable handle that is closed on
            // both exits below.
            this.database = new DatabaseHelper(this).getReadableDatabase();

            // Get the desired row from the results of the query
            Cursor mCurrentQuery = database.query(
                    "queries",
                    null,
                    "queryId = ?",
                    selectionArgs,
                    null,
                    null,
                    null
            );

            // No matching row: the form keeps the defaults set in onCreate.
            if (mCurrentQuery.getCount() == 0) {
                Log.e(TAG, "restoreFromQueryData: No entries match selected queryId:" + queryIdString);
                mCurrentQuery.close();
                database.close();
                return;
            }

            mCurrentQuery.moveToFirst();

            keywords = mCurrentQuery.getString(mCurrentQuery.getColumnIndex
                    ("keywords"));
            siteID = mCurrentQuery.getInt(mCurrentQuery.getColumnIndex
                    ("siteId"));
            minPrice = mCurrentQuery.getDouble(mCurrentQuery.getColumnIndex
                    ("minPrice"));
            maxPrice = mCurrentQuery.getDouble(mCurrentQuery.getColumnIndex
                    ("maxPrice"));
            listingType = mCurrentQuery.getInt(mCurrentQuery.getColumnIndex
                    ("listingType"));
            searchDescription = mCurrentQuery.getInt(mCurrentQuery.getColumnIndex
                    ("searchDescription"));
            // highPriority and searchDescription are stored as 1 or 0, so only 1 means on.
            highPriority = mCurrentQuery.getInt(mCurrentQuery.getColumnIndex
                    ("highPriority")) == 1;
            shipsTo = mCurrentQuery.getInt(mCurrentQuery.getColumnIndex
                    ("shipsTo"));
            currency = mCurrentQuery.getInt(mCurrentQuery.getColumnIndex
                    ("currency"));
            categoryContent = mCurrentQuery.getString(mCurrentQuery.getColumnIndex
                    ("categoryContent"));
            hierarchyContent = mCurrentQuery.getString(mCurrentQuery.getColumnIndex
                    ("hierarchyContent"));
            aspects = mCurrentQuery.getString(mCurrentQuery.getColumnIndex
                    ("aspects"));
            searchSellers = mCurrentQuery.getString(mCurrentQuery.getColumnIndex
                    ("searchSellers"));
            muteSellers = mCurrentQuery.getString(mCurrentQuery.getColumnIndex
                    ("muteSellers"));

            mCurrentQuery.close();
            database.close();
        } else {
            keywords = savedState.getString("keywords");
            siteID = savedState.getInt("siteId");
            minPrice = savedState.getDouble("minPrice");
            maxPrice = savedState.getDouble("maxPrice");
            listingType = savedState.getInt("listingType");
            searchDescription = savedState.getInt("searchDescription");
            categoryContent = savedState.getString("categoryContent");
            hierarchyContent = savedState.getString("hierarchyContent");
            aspects = savedState.getString("aspects");
            searchSellers = savedState.getString("searchSellers");
            muteSellers = savedState.getString("muteSellers");
            highPriority = savedState.getInt("highPriority") == 1;
            shipsTo = savedState.getInt("shipsTo", -1);
            currency = savedState.getInt("currency", -1);
        }

        // listingType, shipsTo and currency are stored as spinner positions rather than codes, so
        // they depend on the order of the item lists staying the same.
        this.listingTypeSpinner.setSelection(listingType, false);
        this.highPrioritySwitch.setChecked(highPriority);

        // saveQueryInDatabase stores 0 for an empty price field, so 0 is read back as no price and
        // leaves the field empty; a real price of 0 is therefore not shown.
        minPricePresent = minPrice != 0.0;
        maxPricePresent = maxPrice != 0.0;

        try {
            // Rebuilding CategoryInfo from the saved JSON refills the category spinner without a
            // network request. The refinements button is shown only if that payload has aspects or
            // conditions.
            this.categoryInfo = new CategoryInfo(new JSONObject(categoryContent));
            updateCategoryAdapter();
            if (this.categoryInfo.hasAspects || this.categoryInfo.hasCondition) {
                addRefinementsButton.setVisibility(View.VISIBLE);
            } else {
                addRefinementsButton.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.keywordsEdit.setText(keywords);
        this.searchSellersEdit.setText(searchSellers);
        this.muteSellersEdit.setText(muteSellers);

        // Deactivate the OnItemSelected listener of this spinner so no call to getCategories() is
        // made as we are restoring data, not setting new values.
        LabelledSpinner.OnItemChosenListener prevListener = this.siteSpinner.getOnItemChosenListener();
        this.siteSpinner.setOnItemChosenListener(null);
        // findSitePosition returns -1 when the stored id is not in siteValues.
        this.siteSpinner.setSelection(findSitePosition(siteID), false);
        this.siteSpinner.setOnItemChosenListener(prevListener);

        // String.valueOf prints the double form, so a stored 5 shows as 5.0.
        if (minPricePresent) {
            this.minPriceEdit.setText(String.valueOf(minPrice));
        }

        if (maxPricePresent) {
            this.maxPriceEdit.setText(String.valueOf(maxPrice));
        }

        boolean searchDescriptionBoolean = searchDescription == 1;
        this.searchDescriptionSwitch.setChecked(searchDescriptionBoolean);

        // Restores the chosen path; the constructor's comment explains why the view is redrawn
        // again at the end of this method.
        this.categoryHierarchy = new CategoryHierarchy(hierarchyContent);

        // Stores the JSON array of saved aspects and conditions.
        JSONArray mAspectArray = null;
        Aspect tmpAspect;

        try {
            int nAspects;
            // Entries are the ones written by the adapter's getAspectsJson. A JSONException
            // anywhere in this try also skips the country and currency restore below, leaving
            // those spinners at the onCreate defaults.
            mAspectArray = new JSONArray(aspects);
            nAspects = mAspectArray.length();
            Log.d(TAG, "restoreFromQueryData: " + nAspects + " aspects");
            for (int i = 0; i < nAspects; i++) {
                JSONObject tmpObject = mAspectArray.getJSONObject(i);
                Log.d(TAG, "restoreFromQueryData: Holder: " + tmpObject.toString());

                // Only an entry whose name is Condition is treated as a condition. Every other
                // entry is read as an aspect, and its aspectValueName key must exist, or the loop
                // stops here.
                if (!tmpObject.has("name") || !tmpObject.getString("name").equals("Condition")) {
                    tmpAspect = new Aspect(tmpObject);
                    tmpAspect.restored = true;
                    tmpAspect.value = tmpObject.getString("aspectValueName");
                    this.aspectsAdapter.addAspect(tmpAspect);
                } else {
                    // The condition id and display value come from the id and value keys that
                    // Aspect.toJson writes for conditions.
                    ConditionValue conditionValue = new ConditionValue(tmpObject.getString("id"));
                    conditionValue.value = tmpObject.getString("value");
                    this.aspectsAdapter.addCondition(conditionValue);
                }
                this.aspectsRecycler.swapAdapter(this.aspectsAdapter, false);
            }
            // Trigger a data change so the aspects section is cleared of any old data
            this.aspectsRecycler.swapAdapter(this.aspectsAdapter, true);
            this.aspectsAdapter.notifyDataSetChanged();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // -1 means the ships-to filter was off: the spinner falls back to the preferred
            // country, then to the default country if the preference is not in the list, and the
            // switch stays off. Any other value is a country spinner position and turns the switch
            // on.
            if (shipsTo == -1) {
                Log.d(TAG, "restoreFromQueryData: Country spinner pos -1");
                int defaultPos = findCountryPosition(prefs.getString("pref_country",
                        getString(R.string.pref_country_default)));
                if (defaultPos == -1) {
                    defaultPos = findCountryPosition(getString(R.string.pref_country_default));
                }
                Log.d(TAG, "restoreFromQueryData: Defaultpos: " + defaultPos);
                this.countrySpinner.setSelection(defaultPos);
                this.useShipsToSwitch.setChecked(false);
            } else {
                Log.d(TAG, "restoreFromQueryData: Country spinner pos: " + shipsTo);
                this.countrySpinner.setSelection(shipsTo, false);
                this.useShipsToSwitch.setChecked(true);
            }

            // Same fallback for currency: -1 selects the preferred currency, or the default one if
            // the preference is not among currencyCodes.
            if (currency == -1) {
                Log.d(TAG, "restoreFromQueryData: Currency spinner pos -1");
                int defaultPos = findCurrencyPosition(prefs.getString("pref_currency"
                        , getString(R.string.pref_currency_default)));
                if (defaultPos == -1) {
                    defaultPos = findCurrencyPosition(getString(R.string.pref_currency_default));
                }
                Log.d(TAG, "restoreFromQueryData: Defaultpos: " + defaultPos);
                this.currencySpinner.setSelection(defaultPos);
            } else {
                Log.d(TAG, "restoreFromQueryData: Currency spinner pos: " + currency);
                this.currencySpinner.setSelection(currency, false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Draws the restored path now that the field holds it; the hierarchy view is made visible
        // only when a category is chosen.
        updateHierarchyView();
        if (!this.categoryHierarchy.getLastCategoryId().equals("-1")) {
            this.categoryHierarchyView.setVisibility(View.VISIBLE);
        }
        this.restoringQuery = false;

    }

    /**
     * Exact match against the currency resource array; returns -1 when the code is absent.
     */
    private int findCurrencyPosition(String currencyCode) {
        for (int i = 0; i < this.currencyCodes.length; i++) {
            if (this.currencyCodes[i].equals(currencyCode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Queries the siteValues array for the position where a given siteId is found.
     */
    private int findSitePosition(int siteId) {
        for (int i = 0; i < siteValues.length; i++) {
            if (siteValues[i].equals(String.valueOf(siteId))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Saves the user input to the database
     */
    final void saveQueryInDatabase(int resultIndex) {

        // Reads every widget and writes one row to queries. An empty price is stored as 0, which
        // restoreFromQueryData reads back as no price, and text that Double.valueOf cannot parse
        // throws NumberFormatException. The database field must be open, as onStart leaves it.
        boolean minPricePresent = !minPriceEdit.getText().toString().isEmpty();
        boolean maxPricePresent = !maxPriceEdit.getText().toString().isEmpty();
        String keywords = keywordsEdit.getText().toString();
        String searchSellers = searchSellersEdit.getText().toString();
        String muteSellers = muteSellersEdit.getText().toString();
        // The site spinner position indexes siteValues, and Integer.valueOf turns that string back
        // into the stored number.
        int siteId = Integer.valueOf(siteValues[siteSpinner.getSpinner().getSelectedItemPosition
                ()]);
        double minPrice = minPricePresent ? Double.valueOf(minPriceEdit.getText().toString()) : 0;
        double maxPrice = maxPricePresent ? Double.valueOf(maxPriceEdit.getText().toString()) : 0;
        boolean searchDescription = searchDescriptionSwitch.isChecked();
        String categoryContent = categoryInfo.getJson().toString();
        String hierarchyContent = categoryHierarchy.toJson();
        String aspectContent = aspectsAdapter.getAspectsJson();
        JSONArray aspectArray = new JSONArray();
        ContentValues cv = new ContentValues();
        int highPriority = highPrioritySwitch.isChecked() ? 1 : 0;
        // shipsTo is the country spinner position, or -1 when the switch is off; currency is
        // always the currency spinner position.
        int shipsTo = useShipsToSwitch.isChecked() ? countrySpinner.getSelectedItemPosition() : -1;
        int currency = currencySpinner.getSelectedItemPosition();

        cv.put("queryId", resultIndex);
        cv.put("keywords", keywords);
        cv.put("siteId", siteId);
        cv.put("minPrice", minPrice);
        cv.put("maxPrice", maxPrice);
        cv.put("listingType", listingTypeSpinner.getSelectedItemPosition());
        // ContentValues stores the boolean as 1 or 0, which restoreFromQueryData compares with 1.
        cv.put("searchDescription", searchDescription);
        cv.put("highPriority", highPriority);
        cv.put("shipsTo", shipsTo);
        cv.put("currency", currency);
        cv.put("searchSellers", searchSellers);
        cv.put("muteSellers", muteSellers);
        cv.put("currency", currency);
        cv.put("categoryContent", categoryContent);
        cv.put("hierarchyContent", hierarchyContent);
        cv.put("aspects", aspectContent);
        // Each save marks the row not-verified again.
        cv.put("status", "not-verified");

        // Editing updates the row whose queryId is the intent's extra and rewrites that queryId to
        // resultIndex; otherwise a new row is inserted. insertOrThrow throws on a constraint
        // conflict, which skips setTransactionSuccessful, so endTransaction rolls back. The
        // finally block closes the database either way, so it must be reopened before the next
        // use.
        try {
            database.beginTransaction();
            if (getIntent().hasExtra("queryId")) {
                int queryId = getIntent().getIntExtra("queryId", 0);
                database.update("queries", cv, "queryId=" +
                        queryId, null);
            } else {
                database.insertOrThrow("queries", null, cv);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
            Log.d(TAG, "saveQueryInDatabase: Successfully added query to database");
        }

    }

    /**
     * Launches Dialog to let user select extra attributes options
     */
    private void showAddRefinementsDialog() {
        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Refinements");
        String[] topItems = this.categoryInfo.getRefinementNames();
        // The dialog items come from getRefinementNames, so the listener receives positions that
        // include the optional leading condition row.
        builder.setItems(topItems, new RefinementsClickListener(this, this, topItems));

        builder.show();
    }

    /**
     * Updates the Category spinner adapter with the latest categories
     */
    final void updateCategoryAdapter() {
        int length = categoryInfo.categoryNames.size();
        categoryAdapter.clear();

        for (int i = 0; i < length; i++) {
            this.categoryAdapter.add(categoryInfo.categoryNames.get(i));
        }

        categorySpinner.setSelection(0);
    }

    private void updateHierarchyView() {
        int numLevels = categoryHierarchy.titles.size();
        StringBuilder DISPLAY_TEXT = new StringBuilder();

        for (int i = 0; i < numLevels; i++) {
            for (int j = 0; j < i; j++) {
                DISPLAY_TEXT.append("    ");
            }
            DISPLAY_TEXT.append(i == numLevels - 1 ? "\u27a2 " : "     ");
            DISPLAY_TEXT.append(categoryHierarchy.titles.get(i));
            DISPLAY_TEXT.append('\n');
        }

        categoryHierarchyView.setText(DISPLAY_TEXT);
        if (numLevels == 0) {
            return;
        }
        if (categoryHierarchy.isLeaf.get(numLevels - 1)) {
            categorySpinner.setVisibility(View.INVISIBLE);
        } else {
            categorySpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the query to the server for monitoring
     */

    final void submitQuery() {

        // Edit mode is decided by the intent extra, as in onCreate; it switches the request type
        // to updateQuery and adds the queryId.
        boolean editMode = getIntent().hasExtra("queryId");
        if (!validateInputs()) {
            return;
        }

        // Cancel and submit are disabled and the progress bar shown before anything is sent; the
        // missing-user branch below turns them back.
        cancelButton.setEnabled(false);
        submitButton.setEnabled(false);

        // A progress bar that signals something is happening
        submitProgressBar.setVisibility(View.VISIBLE);

        Log.d(TAG, "submitQuery: Beginning query submission...");

        // Find the selected condition, which is sent as the condition filter.
        ArrayList<Aspect> sentAspects = aspectsAdapter.getAspects();
        Aspect conditionAspect = null;
        int numAspects = sentAspects.size();

        // The first selected aspect named "Condition" becomes the condition aspect. Its
        // conditionId is sent as the Condition filter value.
        for (int i = 0; i < numAspects; i++) {
            Aspect tmpAspect = sentAspects.get(i);
            if (tmpAspect.selected && "Condition".equals(tmpAspect.name)) {
                conditionAspect = tmpAspect;
                break;
            }
        }

        JSONObject outerObject = new JSONObject();
        JSONObject innerObject = new JSONObject();
        JSONArray aspectsArray = new JSONArray();
        JSONArray filtersArray = new JSONArray();
        JSONObject tmpObject;

        String keywords = keywordsEdit.getText().toString();
        boolean searchDescription = searchDescriptionSwitch.isChecked();
        String minPrice = minPriceEdit.getText().toString();
        String maxPrice = maxPriceEdit.getText().toString();
        String searchSellers = searchSellersEdit.getText().toString();
        String muteSellers = muteSellersEdit.getText().toString();
        String categoryId = categoryHierarchy.getLastCategoryId();
        String uid;

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // "none" means no user id is stored: the login screen is opened instead of sending, and
            // the form can be sent again afterwards.
            uid = preferences.getString("uid", "none");
            if (uid.equals("none")) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                cancelButton.setEnabled(true);
                submitButton.setEnabled(true);
                submitProgressBar.setVisibility(View.GONE);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "submitQuery: " + e.getMessage());
            Toast.makeText(this, "No user session detected. Try logging in again", Toast
                    .LENGTH_LONG).show();
            return;
        }


        // isEmpty and equals("") test the same thing; each flag decides whether its part is added
        // to the request.
        boolean keywordsPresent = !keywords.isEmpty() && !keywords.equals("");
        boolean searchSellersPresent = !searchSellers.isEmpty();
        boolean muteSellersPresent = !muteSellers.isEmpty();
        boolean minPricePresent = !minPrice.isEmpty() && !minPrice.equals("");
        boolean maxPricePresent = !maxPrice.isEmpty() && !maxPrice.equals("");
        // -1 from getLastCategoryId means no category is chosen, so no categoryId is sent.
        boolean categoryPresent = !categoryId.isEmpty() && !categoryId.equals("-1");
        boolean conditionsPresent = conditionAspect != null;
        // Counts every aspect in the adapter, selected or not; the filter JSON itself comes from
        // the adapter.
        boolean aspectsPresent = numAspects > 0;

        try {

            // The country code is looked up by spinner position, which works because countryCodes
            // is parallel to the names shown.
            String customCountryCode = "";
            if (useShipsToSwitch.isChecked()) {
                int index = countrySpinner.getSelectedItemPosition();
                customCountryCode = countryCodes[index];
            }

            String requestType = editMode ? "updateQuery" : "submitQuery";
            // The request is {requestType, query, uid, highPriority, siteId, queryId in edit mode,
            // timestamp}. query holds keywords, categoryId, aspectFilter, itemFilter,
            // descriptionSearch and listingType, and each optional part is added only when
            // present.
            outerObject.put("requestType", requestType);

            if (keywordsPresent) {
                innerObject.put("keywords", keywords);
            }

            // Prices are sent as the typed text. Both price filters carry the currency spinner's
            // shown text as their Currency parameter.
            if (minPricePresent) {
                tmpObject = new JSONObject();
                tmpObject.put("name", "MinPrice");
                tmpObject.put("value", minPrice);
                String currency = currencySpinner.getSelectedItem().toString();
                tmpObject.put("paramName", "Currency");
                tmpObject.put("paramValue", currency);
                filtersArray.put(tmpObject);
            }
            if (maxPricePresent) {
                tmpObject = new JSONObject();
                tmpObject.put("name", "MaxPrice");
                tmpObject.put("value", maxPrice);
                String currency = currencySpinner.getSelectedItem().toString();
                tmpObject.put("paramName", "Currency");
                tmpObject.put("paramValue", currency);
                filtersArray.put(tmpObject);
            }
            // The condition filter value is the selected condition aspect's conditionId, not its
            // display value.
            if (conditionsPresent) {
                tmpObject = new JSONObject();
                tmpObject.put("name", "Condition");
                tmpObject.put("value", conditionAspect.conditionId);
                filtersArray.put(tmpObject);
            }

            if (useShipsToSwitch.isChecked()) {
                tmpObject = new JSONObject();
                tmpObject.put("name", "AvailableTo");
                tmpObject.put("value", customCountryCode);
                filtersArray.put(tmpObject);
            }

            if (searchSellersPresent) {
                tmpObject = new JSONObject();
                tmpObject.put("name", "Seller");
                // Splits on a comma followed by any number of spaces: "a, b,c" gives [a, b, c],
                // and "a, b," gives [a, b] because split drops trailing empty strings. Spaces
                // before the first name or before a comma are kept.
                String[] sellerUsernames = searchSellers.split(",[ ]*");
                JSONArray usernameArray = new JSONArray();
                for (String s : sellerUsernames) {
                    usernameArray.put(s);
                }
                tmpObject.put("value", usernameArray);
                filtersArray.put(tmpObject);
            }

            if (muteSellersPresent) {
                tmpObject = new JSONObject();
                tmpObject.put("name", "ExcludeSeller");
                String[] sellerUsernames = muteSellers.split(",[ ]*");
                JSONArray usernameArray = new JSONArray();
                for (String s : sellerUsernames) {
                    usernameArray.put(s);
                }
                tmpObject.put("value", usernameArray);
                filtersArray.put(tmpObject);
            }

            if (categoryPresent) {
                innerObject.put("categoryId", categoryId);
            }

            if (aspectsPresent) {
                innerObject.put("aspectFilter", new JSONArray(aspectsAdapter.getAspectFilterJson()));
            }

            // itemFilter is left out entirely when no filter was added.
            if (filtersArray.length() > 0) {
                innerObject.put("itemFilter", filtersArray);
            }

            // descriptionSearch goes out as the string "true" or "false", while highPriority below
            // is a JSON boolean.
            innerObject.put("descriptionSearch", String.valueOf(searchDescription));
            innerObject.put("listingType", listingTypeSpinner.getSelectedItemPosition());

            outerObject.put("query", innerObject);
            outerObject.put("uid", uid);
            outerObject.put("highPriority", highPrioritySwitch.isChecked());

            int position = siteSpinner.getSpinner().getSelectedItemPosition();
            // siteId is sent as the siteValues string, not as a number.
            outerObject.put("siteId", siteValues[position]);

            if (editMode) {
                outerObject.put("queryId", getIntent().getIntExtra("queryId", 0));
            }

            String API_URL = getString(R.string.dordedor_backend_api_url);
            // Logged before the timestamp is added and before encoding.
            Log.d(TAG, outerObject.toString());

            // The timestamp is in whole seconds since the epoch and is added just before the
            // object is encoded.
            outerObject.put("timestamp", System.currentTimeMillis() / 1000L);
            JSONObject finalObject = RequestEncoder.encode(outerObject);

            ApiRequest apiRequest = new ApiRequest(this, API_URL, finalObject, new
                    SubmitSuccessListener
                    (this, uid, keywords, this), new
                    SubmitErrorListener(this));

            // Volley's DefaultRetryPolicy with a 5000 ms timeout, one retry and backoff 1.2: the
            // retry waits up to 5000 + 5000 × 1.2 = 11000 ms.
            int SUBMIT_QUERY_TIMEOUT = 5000;
            apiRequest.setRetryPolicy(new DefaultRetryPolicy(SUBMIT_QUERY_TIMEOUT,
                    1, 1.2f));

            apiRequest.setShouldCache(true);

            RequestManager.getInstance(this).getRequestQueue().add(apiRequest);
            Log.d(TAG, "submitQuery: Query submitted");


        } catch (JSONException e) {
            Log.d(TAG, "submitQuery JSONException: " + e.getMessage());

        }

    }

    /**
     * Checks and verifies that all user input is valid
     *
     * @return True if all input is valid, false otherwise.
     */
    private boolean validateInputs() {

        // Fail if keywords are empty
        String keywords = keywordsEdit.getText().toString();
        if (keywords.isEmpty() || keywords.equals("")) {
            Toast.makeText(this, R.string.verify_fail_keywords, Toast.LENGTH_SHORT).show();
            return false;
        }

        // An empty price counts as both absent and 0, and Double.valueOf throws
        // NumberFormatException on text it cannot parse.
        boolean minPricePresent = !minPriceEdit.getText().toString().isEmpty();
        boolean maxPricePresent = !maxPriceEdit.getText().toString().isEmpty();
        double minPrice = minPricePresent ? Double.valueOf(minPriceEdit
                .getText().toString()) : 0;
        double maxPrice = maxPricePresent ? Double.valueOf(maxPriceEdit
                .getText().toString()) : 0;

        // Fail if input is negative
        if (minPrice < 0.0 || maxPrice < 0.0) {
            Toast.makeText(this, R.string.verify_fail_price_negative, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Fail if MinPrice > MaxPrice
        if (minPricePresent && maxPricePresent && maxPrice < minPrice) {
            // For example, min 10 with max 5 fails here, while 5 and 5 passes, because only a
            // strictly smaller max fails.
            Toast.makeText(this, R.string.verify_fail_min_gt_max, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }


    @Override
    public void onNothingChosen(View view, AdapterView<?> parent) {
        // Do nothing
    }

    /**
     * Runs when the site spinner selection changes. After the first call, each call discards the
     * category path, makes a new aspects adapter and asks for the root categories of the newly
     * selected site.
     */
    @Override
    public void onItemChosen(View itemSelected, AdapterView<?> adapterView, View parentView, int
            position, long id) {

        if (skipFirstSiteSelection) {
            // Stop execution, allowing a higher-level function to call getCategories() with our
            // user data
            skipFirstSiteSelection = false;
            Log.d(TAG, "onItemChosen: Skipping first getCategories");
            return;
        }
        Log.d(TAG, "onItemChosen: Loading: " + skipFirstSiteSelection);
        // If we are here, that means the site has changed or we have a new query. So, we get the
        // categories.

        String SITE_ID = getSelectedSiteId();
        this.categoryHierarchy = new CategoryHierarchy();
        this.aspectsAdapter = new AspectsAdapter(this);
        updateHierarchyView();
        Log.d(TAG, "onItemChosen: Fetching categories for selected site");
        getCategories(SITE_ID, "-1");

    }

    /**
     * Sends a POST request to the server for the categories of the given site and parent
     * category.
     *
     * @param siteId   The eBay site ID to perform the request on
     * @param localCategoryId The category ID to fetch subcategories for. "-1" on initial request
     *
     * @see #restoreFromQueryData(int, Bundle)
     */
    void getCategories(final String siteId, final String localCategoryId) {

        RequestManager manager;

        // The payload is these three string params plus a timestamp in seconds, passed through
        // RequestEncoder before sending.
        final Map<String, String> params = new HashMap<>();
        params.put("requestType", "getCategories");
        params.put("siteId", siteId);
        params.put("categoryId", localCategoryId);

        String API_URL = getString(R.string.dordedor_backend_api_url);

        Log.d(TAG, "getCategories: getting categories (" +
                siteId + ", " + localCategoryId + ")");

        // This will clear the previous data if getCategories() is called when not triggered by
        // query restoration.
        if (!restoringQuery) {
            Log.d(TAG, "getCategories: Clearing aspects!");
            aspectsAdapter.clearAspects();
        }
        // The category controls and the submit button are disabled before the request is queued,
        // so no other category choice or submission can start from the old list.
        categorySpinner.setEnabled(false);
        categoryUpButton.setEnabled(false);
        addRefinementsButton.setEnabled(false);
        submitButton.setEnabled(false);

        categoryProgressBar.setVisibility(View.VISIBLE);

        // This is our actual request, which will use the parameters in the object sent to our API.
        manager = RequestManager.getInstance(this);

        JSONObject encodedObject = new JSONObject(params);
        try {
            encodedObject.put("timestamp", System.currentTimeMillis() / 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        encodedObject = RequestEncoder.encode(encodedObject);
        ApiRequest apiRequest = new ApiRequest(this, API_URL, encodedObject,
                new CategoriesResponseListener(this, siteId, localCategoryId, manager),
                new CategoriesErrorListener(this));

        // Volley retry policy: a 1300 ms first timeout, up to 10 retries, and each timeout growing
        // by 1.1 times itself, so the attempts allow 1300, 2730, 5733 ms and so on.
        int GET_CATEGORIES_TIMEOUT = 1300;
        apiRequest.setRetryPolicy(new DefaultRetryPolicy(GET_CATEGORIES_TIMEOUT,
                10, 1.1f));
        manager.getRequestQueue().add(apiRequest);

        // Restart the request queue
        manager.getRequestQueue().stop();
        manager.getRequestQueue().start();

        Log.d(TAG, "getCategories: " + manager.getRequestQueue().toString());
    }

    /**
     * Returns the siteValues string at the site spinner's position; the two arrays are parallel.
     */
    public String getSelectedSiteId() {
        int position = siteSpinner.getSpinner().getSelectedItemPosition();
        return siteValues[position];
    }

    /**
     * Dispatches by view id. The info icon opens a dialog about priorities, the refinements button
     * opens the refinements dialog, and cancel closes the screen without saving. Submit sends the
     * query, and the up button steps the category path one level up.
     */
    @Override
    public void onClick(final View v) {
        // this line checks which button has been clicked and creates a case for it
        switch (v.getId()) {
            case R.id.ib_info_high_priority:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.info_query_priorities);
                builder.setTitle(R.string.info_query_priorities_title);
                builder.create().show();
                break;

            case R.id.bt_add_refinements_button:
                showAddRefinementsDialog();
                break;
            case R.id.bt_cancel:
                finish();
                break;
            case R.id.bt_submit:
                submitQuery();
                break;
            case R.id.bt_category_up_button:
                this.categoryHierarchy.removeLastLevel();
                break;
        }
    }

    /**
     * Order matters: skipFirstSiteSelection is set before the site spinner gets its default
     * selection, and every widget and array is bound before restoreFromQueryData or getCategories
     * uses them. The hierarchy and the aspects adapter also exist before either of those runs.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        analytics = FirebaseAnalytics.getInstance(this);

        int queryId;
        skipFirstSiteSelection = true;
        restoringQuery = false;
        super.onCreate(savedState);
        setContentView(R.layout.activity_edit_query);
        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.create_query);

        this.showAdvancedSwitch = findViewById(R.id.sw_show_advanced);
        this.showAdvancedSwitch.setOnCheckedChangeListener(new ShowAdvancedListener(this));
        this.showAdvancedChecked = this.showAdvancedSwitch.isChecked();

        this.advancedCardView = findViewById(R.id.cv_advanced_cardview);
        this.aspectsRecycler = findViewById(R.id.rv_aspects);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        aspectsRecycler.setLayoutManager(linearLayoutManager);
        aspectsRecycler.setHasFixedSize(true);

        this.keywordsEdit = findViewById(R.id.et_form_keywords);
        this.minPriceEdit = findViewById(R.id.et_min_price);
        this.maxPriceEdit = findViewById(R.id.et_max_price);
        this.searchSellersEdit = findViewById(R.id.et_search_sellers);
        this.muteSellersEdit = findViewById(R.id.et_mute_sellers);
        this.searchDescriptionSwitch = findViewById(R.id.sw_search_description);

        this.listingTypeSpinner = findViewById(R.id.sp_auction_bin_type);
        // Spinner positions 0, 1 and 2 are what is stored and sent as listingType, so this order
        // must not change.
        String[] items = new String[]{"Find Fixed Price items", "Find Auctions", "Find Both"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout
                .simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.listingTypeSpinner.setAdapter(adapter);

        this.categoryHierarchyView = findViewById(R.id
                .tv_category_hierarchy_view);
        this.categoryUpButton = findViewById(R.id.bt_category_up_button);
        this.addRefinementsButton = findViewById(R.id
                .bt_add_refinements_button);
        this.categoryProgressBar = findViewById(R.id
                .pb_category_progress_bar);
        this.submitProgressBar = findViewById(R.id.pb_submit_progress);

        this.cancelButton = findViewById(R.id.bt_cancel);
        this.submitButton = findViewById(R.id.bt_submit);
        this.cancelButton.setOnClickListener(this);
        this.submitButton.setOnClickListener(this);

        this.categoryUpButton.setOnClickListener(this);
        this.addRefinementsButton.setOnClickListener(this);

        this.categorySpinner = findViewById(R.id.sp_category_spinner);
        categorySpinner.setOnItemSelectedListener(this);

        // Creating new adapter for spinner & putting new categories into it when changing site.
        this.categoryAdapter = new ArrayAdapter<>(this, R.layout
                .support_simple_spinner_dropdown_item);

        categorySpinner.setAdapter(new NothingSelectedSpinnerAdapter(categoryAdapter, R.layout
                .categories_spinner_nothing_selected, this));

        siteNames = this.getResources().getStringArray(R.array.pref_site_entries);
        siteValues = this.getResources().getStringArray(R.array.pref_site_values);

        this.siteSpinner = findViewById(R.id.sp_ebay_site);
        this.siteSpinner.setItemsArray(siteNames);

        this.siteSpinner.setOnItemChosenListener(this);

        this.highPrioritySwitch = findViewById(R.id.sw_high_priority);
        this.highPriorityInfoButton = findViewById(R.id.ib_info_high_priority);
        this.highPriorityInfoButton.setOnClickListener(this);

        this.countrySpinner = findViewById(R.id.sp_country_ships_to);

        ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(this,
                R.array.countries_names,
                R.layout.support_simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        countryCodes = getResources().getStringArray(R.array.countries_codes);
        countryNames = getResources().getStringArray(R.array.countries_names);
        Log.d(TAG, "onCreate: mCountriesNames length: " + countryNames.length);
        currencyCodes = getResources().getStringArray(R.array.currencies);

        this.shipsToView = findViewById(R.id.tv_ships_to);
        this.useShipsToSwitch = findViewById(R.id.sw_use_ships_to);
        this.useShipsToSwitch.setOnCheckedChangeListener(new UseShipsToListener(this));

        // The country spinner and its label start enabled only if the ships-to switch starts
        // checked.
        this.countrySpinner.setEnabled(useShipsToSwitch.isChecked());
        this.shipsToView.setEnabled(useShipsToSwitch.isChecked());

        this.currencySpinner = findViewById(R.id.sp_price_currency);
        ArrayAdapter<CharSequence> currencyAdapter = ArrayAdapter.createFromResource(this,
                R.array.currencies,
                R.layout.support_simple_spinner_dropdown_item);
        currencySpinner.setAdapter(currencyAdapter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Set the default selections of the spinners
        int siteId = Integer.valueOf(prefs.getString("pref_site", "0"));
        int sitePos = findSitePosition(siteId);

        if (sitePos != -1) {
            siteSpinner.setSelection(sitePos);
        } else {
            // The stored site is not one of the known sites.
            throw new IllegalStateException("Site not found in siteValues: " + siteId);
        }

        // Preferred country first, then the default country resource when the preference is not in
        // the list.
        int defaultPos = findCountryPosition(prefs.getString("pref_country",
                getString(R.string.pref_country_default)));

        if (defaultPos == -1) {
            defaultPos = findCountryPosition(getString(R.string.pref_country_default));
        }

        countrySpinner.setSelection(defaultPos);

        defaultPos = findCurrencyPosition(prefs.getString("pref_currency",
                getString(R.string.pref_currency_default)));
        if (defaultPos == -1) {
            defaultPos = findCurrencyPosition(getString(R.string.pref_currency_default));
        }
        currencySpinner.setSelection(defaultPos);

        // Lastly we initialize the hierarchy so we can create new query items

        this.categoryHierarchy = new CategoryHierarchy();
        this.aspectsAdapter = new AspectsAdapter(this);
        this.aspectsRecycler.setAdapter(aspectsAdapter);
        this.aspectsRecycler.setNestedScrollingEnabled(false);

        if (getIntent().hasExtra("queryId")) {
            setTitle(getString(R.string.edit_query));
            queryId = getIntent().getIntExtra("queryId", -1);
            // After a recreation the unsaved input in savedState wins over the stored row.
            restoreFromQueryData(queryId, savedState);
        } else {
            if (savedState != null) {
                // Restore the unsaved input from the saved instance state.
                restoreFromQueryData(0, savedState);
            } else {
                // this is a new query, so we can directly load categories, leaving everything
                // else empty.
                setTitle(getString(R.string.create_query));
                Log.d(TAG, "onCreate: New query, fetching categories");
                // Uses the site id from preferences, which matches the site spinner selection set
                // above.
                getCategories(String.valueOf(siteId), "-1");
            }
            // -1 marks a new query, so the status check below is skipped.
            queryId = -1;
        }


        // A writable handle is opened just for the status lookup and closed right after.
        database = new DatabaseHelper(this).getWritableDatabase();

        // An error dialog appears only when the stored status equals the one case in the switch;
        // any other status shows nothing.
        if (queryId != -1) {
            String queryStatus = QueryResultsDao.getStatus(database, queryId);
            switch (queryStatus) {
                case "error-ebay":
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                    mBuilder.setMessage(R.string.dialog_ebay_error);
                    mBuilder.setTitle(R.string.dialog_ebay_error_title);
                    mBuilder.create().show();
            }
        }
        // onStart opens the handle that the screen keeps.
        database.close();

        // Kept so that onPause and onResume can stop and start the shared queue.
        requestManager = RequestManager.getInstance(this);

    }

    /**
     * Handles a category choice. Position 0 is the placeholder row; position n maps to
     * categoryIds[n - 1] and categoryNames[n - 1]. If the current last level is a leaf, it is
     * removed first, which itself requests the children of its parent. Then the children of the
     * chosen category are requested and the choice is appended to the path.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View itemSelected, int position, long id) {

        if (position == 0) {
            return;
        }

        // Logic to execute when a category is selected: when selected category is not a leaf,
        // display the subcategories in the same spinner. When selected category is a leaf, display
        // the attributes for that category and enable the Add Attributes button.

        String selected = categoryInfo.categoryIds.get(position - 1);
        int categoryDepth = categoryHierarchy.titles.size();

        // If a leaf is already selected, remove it before adding the new choice
        if (categoryDepth > 0 && categoryHierarchy.isLeaf.get(categoryDepth - 1)) {
            categoryHierarchy.removeLastLevel();

        }

        String siteId = getSelectedSiteId();

        Log.d(TAG, "onItemSelected: Fetching categories");
        getCategories(siteId, selected);

        // getCategories only queues the request, so categoryInfo here is still the list the choice
        // was made from; its hasCategories decides whether the new level is stored as a leaf.
        categoryHierarchy.titles.add(categoryInfo.categoryNames.get(position - 1));
        categoryHierarchy.ids.add(categoryInfo.categoryIds.get(position - 1));
        if (categoryInfo.hasCategories) {
            categoryHierarchy.isLeaf.add(false);
        } else {
            categoryHierarchy.isLeaf.add(true);
        }
        categoryHierarchyView.setVisibility(View.VISIBLE);
        updateHierarchyView();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the shared queue while paused keeps queued requests from being dispatched until
        // onResume starts it again.
        requestManager.getRequestQueue().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestManager.getRequestQueue().start();
    }

    /**
     * Saves the information that is not yet saved to the database into the instance state.
     *
     * @param outState The state to save the data to
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Writes the keys that restoreFromQueryData's Bundle branch reads, using the same
        // 0-for-empty price rule as saveQueryInDatabase. categoryInfo must be set, because its
        // JSON is read.
        boolean minPricePresent = !minPriceEdit.getText().toString().isEmpty();
        boolean maxPricePresent = !maxPriceEdit.getText().toString().isEmpty();
        String keywords = keywordsEdit.getText().toString();
        int siteId = Integer.valueOf(siteValues[siteSpinner.getSpinner()
                .getSelectedItemPosition()]);
        double minPrice = minPricePresent ? Double.valueOf(minPriceEdit.getText().toString()) : 0;
        double maxPrice = maxPricePresent ? Double.valueOf(maxPriceEdit.getText().toString()) : 0;
        int searchDescriptionInt = searchDescriptionSwitch.isChecked() ? 1 : 0;
        String categoryHierarchyJSON = categoryHierarchy.toJson();
        String aspectsJSON = aspectsAdapter.getAspectsJson();
        String categoryJSON = categoryInfo.getJson().toString();
        String searchSellers = searchSellersEdit.getText().toString();
        String muteSellers = muteSellersEdit.getText().toString();

        outState.putString("keywords", keywords);
        outState.putInt("siteId", siteId);
        outState.putDouble("minPrice", minPrice);
        outState.putDouble("maxPrice", maxPrice);
        outState.putInt("listingType", listingTypeSpinner.getSelectedItemPosition());
        outState.putInt("searchDescription", searchDescriptionInt);
        outState.putString("categoryContent", categoryJSON);
        outState.putString("hierarchyContent", categoryHierarchyJSON);
        outState.putString("aspects", aspectsJSON);
        outState.putString("searchSellers", searchSellers);
        outState.putString("muteSellers", muteSellers);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Runs on every start, not only the first. It resets the toolbar, shows or hides the
        // advanced card from the flag captured in onCreate, and opens the writable database that
        // saveQueryInDatabase and onStop expect.
        super.onStart();

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.create_query);


        if (this.showAdvancedChecked) {
            Log.d(TAG, "onStart: Show Advanced checked");
            this.advancedCardView.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "onStart: Show Advanced not checked");
            this.advancedCardView.setVisibility(View.GONE);
        }
        // Reopens the database that onCreate, onStop and saveQueryInDatabase close.
        database = new DatabaseHelper(this).getWritableDatabase();
        if (getIntent().hasExtra("queryId")) {
            getIntent().getIntExtra("queryId", 0);
        }
    }

    /**
     * Closes the database.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Closes the handle opened in onStart.
        database.close();
    }

}
