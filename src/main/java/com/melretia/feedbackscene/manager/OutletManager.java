/*
 * Requests one page of outlets from a server with a Volley POST and, when the reply parses and
 * reports success, writes the returned outlets into the local SQLite table iRedOutlets before the
 * response reaches the caller's listener. The request's URL prefix, auth token and last known
 * coordinates come from two SharedPreferences files. The other methods read that table back,
 * either in full through LocationModel or filtered by a substring match on one chosen column. Rows
 * only appear in the table after a successful page fetch.
 */
package com.melretia.feedbackscene.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.bugfender.MyBugfender;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.melretia.feedbackscene.model.OutletResponse;
import com.melretia.model.LocationModel;
import com.melretia.net.Config;
import com.melretia.net.GsonRequest;
import com.melretia.net.VolleyHelper;
import com.melretia.utility.Utils;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutletManager {

    public static final String TAG = "OutletManager";

    /**
     * The caller's tag is attached to the request. The parameters are not read here; they are
     * built later by getParams, so they reflect the preference values at the moment Volley builds
     * the body.
     */
    public static void getOutletList(final Context context, String tag, final String pageNo, Response.Listener<OutletResponse> listener, Response.ErrorListener errorListener) {

        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        final SharedPreferences mSharedPreferences_Location = context.getSharedPreferences("LocationSharedpreferences", Context.MODE_PRIVATE);
        String uri = Config.getOutletListUrl;
        // With no stored index the prefix index defaults to 0.
        int index = mSharedPreferences_Private.getInt("sp_prefix_index", 0);
        uri = Config.getURIV1(index, uri);

        GsonRequest<OutletResponse> jsonRequest = new GsonRequest<OutletResponse>(Request.Method.POST, uri, OutletResponse.class, listener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST form body, so every send reads the
                // current token and location.
                Map<String, String> params = new HashMap<String, String>();

                // authToken
                params.put("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));

                // latitude
                params.put("latitude", mSharedPreferences_Location.getString("sp_latitude", "0.0"));

                // longitude
                params.put("longitude", mSharedPreferences_Location.getString("sp_longitude", "0.0"));

                // country
                params.put("country", Utils.getCountryName(context, mSharedPreferences_Location.getString("sp_latitude", "0.0"), mSharedPreferences_Location.getString("sp_longitude", "0.0")));

                // page no
                params.put("pageNo", pageNo + "");

                // keep the auth token out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                // A copy is trimmed so that removing the key does not also drop it from the params
                // map that is actually sent.
                logParams.remove("authToken");
                MyBugfender.Log.d(TAG, "getOutletList param: " + logParams);

                return params;
            }

            @Override
            protected Response<OutletResponse> parseNetworkResponse(NetworkResponse response) {

                // The parent request turns the raw bytes into an OutletResponse; a parse failure
                // comes back as an unsuccessful Response and skips the database work below.
                Response<OutletResponse> outletResponse = super.parseNetworkResponse(response);

                if (outletResponse.isSuccess()) {
                    OutletResponse responseModel = outletResponse.result;

                    // Both the parse and the server's own success flag must hold before anything
                    // is stored.
                    if (responseModel != null && responseModel.success) {
                        List<LocationModel> locationModels = responseModel.getOutletsList();

                        if (locationModels != null) {
                            // A non-null but empty list still sets the flag to true; the insert
                            // then runs with no rows.
                            responseModel.isRecordAvailable = true;

                            // This runs in parseNetworkResponse, on Volley's worker thread, before
                            // the result is delivered to the listener. A listener that queries the
                            // table therefore sees the new rows.
                            bulkInsertOneHundredRecords(context, locationModels);
                        }
                    }
                }

                return outletResponse;
            }
        };
        jsonRequest.setTag(tag);
        // Caching is off, so each page number is fetched from the server again.
        jsonRequest.setShouldCache(false);

        VolleyHelper.getInstance(context).addToRequestQueue(jsonRequest, null);
    }

    /**
     * Returns whatever LocationModel.list reads for the whole table, with no filtering.
     */
    public static List<LocationModel> getLocationFromDb(Context context) {
        LocationModel locationModel = new LocationModel();
        List<LocationModel> locationModelList = locationModel.list(context);
        return locationModelList;
    }

    /**
     * Maps the search type to a column: 1 name, 2 location code, 3 street address, 4 postal code,
     * 5 sales rep. For example, 2 searches OutletLocationCode. Any other value returns null rather
     * than an empty list, so callers must check for null.
     */
    public static List<LocationModel> getLocationFromDbBySearch(Context context, int searchTypePos, String searchKey) {
        if (searchTypePos == 1) {
            return getSearchedOutlets(context, searchKey, "OutletName");
        } else if (searchTypePos == 2) {
            return getSearchedOutlets(context, searchKey, "OutletLocationCode");
        } else if (searchTypePos == 3) {
            return getSearchedOutlets(context, searchKey, "OutletStreetAddress");
        } else if (searchTypePos == 4) {
            return getSearchedOutlets(context, searchKey, "OutletPostalCode");
        } else if (searchTypePos == 5) {
            return getSearchedOutlets(context, searchKey, "OutletLocationSalesRep");
        }
        return null;
    }

    /**
     * Synchronized on the class, so concurrent searches run one at a time. The column name is
     * concatenated into the SQL and only receives the fixed names passed above. The result is
     * never null; on any error it holds whatever rows were collected before the failure, possibly
     * none.
     */
    private synchronized static List<LocationModel> getSearchedOutlets(Context context, String searchKey, String searchType) {
        List<LocationModel> list = new ArrayList<LocationModel>();
        if (context != null) {
            try {
                final SQLiteDatabase sqLiteDatabase = SQLiteHelper.getReadableDatabaseInstance(context);
                String query = "SELECT * FROM iRedOutlets WHERE " + searchType + " LIKE ?";
                Log.i(TAG, "query: " + query);

                try {
                    // The key is bound as a parameter and wrapped in % signs for a substring
                    // match. For example, "mart" matches "Walmart Store", and SQLite's LIKE
                    // ignores ASCII case. An empty key becomes "%%" and matches every non-null
                    // value in the column.
                    Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{"%" + searchKey + "%"});

                    // looping through all rows and adding to list
                    if (cursor.moveToFirst()) {
                        do {
                            LocationModel locationModel = new LocationModel();
                            fetch(locationModel, cursor);
                            list.add(locationModel);
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
                catch (OutOfMemoryError exception){
                    MyBugfender.Log.e(TAG,exception);
                }
                catch (Exception ex)
                {
                    MyBugfender.Log.e(TAG,ex);
                }
            } catch (Exception e) {
                MyBugfender.Log.e(TAG,e);
            }
        }
        return list;
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter here. A missing
     * column makes getColumnIndexOrThrow throw, which the caller's catch logs.
     */
    private static void fetch(LocationModel locationModel, Cursor cursor) {

        locationModel.setLocationId(cursor.getInt(cursor.getColumnIndexOrThrow("OutletId")));
        locationModel.setLocationName(cursor.getString(cursor.getColumnIndexOrThrow("OutletName")));
        locationModel.setStreetAddress(cursor.getString(cursor.getColumnIndexOrThrow("OutletStreetAddress")));
        locationModel.setCity(cursor.getString(cursor.getColumnIndexOrThrow("OutletCity")));
        locationModel.setState(cursor.getString(cursor.getColumnIndexOrThrow("OutletState")));
        locationModel.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("OutletCountry")));
        locationModel.setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow("OutletPostalCode")));
        locationModel.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("OutletLatitude")));
        locationModel.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("OutletLongitude")));
        locationModel.setLocationCode(cursor.getString(cursor.getColumnIndexOrThrow("OutletLocationCode")));
        locationModel.setLocationSalesRep(cursor.getString(cursor.getColumnIndexOrThrow("OutletLocationSalesRep")));
        locationModel.setLastSurveyPoints(cursor.getFloat(cursor.getColumnIndexOrThrow("OutletLastSurveyPoints")));
        locationModel.setDistance(cursor.getString(cursor.getColumnIndexOrThrow("OutletDistance")));
        locationModel.setLocationLogoUrl(cursor.getString(cursor.getColumnIndexOrThrow("OutletLocationLogoUrl")));
        locationModel.setLocationType(cursor.getString(cursor.getColumnIndexOrThrow("OutletLocationType")));
        locationModel.setLastSurvey(cursor.getString(cursor.getColumnIndexOrThrow("OutletLastSurvey")));

    }

    /**
     * The INSERT lists no columns, so the 16 bind positions must follow the table's column order.
     * That order differs from the field order fetch uses: for example, position 10 is the sales
     * rep and 12 is the location code.
     */
    private static void bulkInsertOneHundredRecords(Context context, List<LocationModel> values) {
        SQLiteDatabase sqLiteDatabase = SQLiteHelper.getReadableDatabaseInstance(context);
        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement("INSERT INTO iRedOutlets VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        // One transaction for all rows gives a single commit instead of one per insert. It is
        // ended, and the statement closed, even when a row fails to bind.
        sqLiteDatabase.beginTransaction();
        try {
            for (LocationModel model : values) {
                // Clears the previous row's values so that nothing carries over between
                // iterations.
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindLong(1, model.getLocationId());
                // Android's bindString throws on a null value. Any null string field therefore
                // aborts the loop, and the finally block rolls back the whole page.
                sqLiteStatement.bindString(2, model.getLocationName());
                sqLiteStatement.bindString(3, model.getStreetAddress());
                sqLiteStatement.bindString(4, model.getCity());
                sqLiteStatement.bindString(5, model.getState());
                sqLiteStatement.bindString(6, model.getCountry());
                sqLiteStatement.bindString(7, model.getPostalCode());
                sqLiteStatement.bindDouble(8, model.getLatitude());
                sqLiteStatement.bindDouble(9, model.getLongitude());
                sqLiteStatement.bindString(10, model.getLocationSalesRep());
                // The float survey points are widened to a double for binding.
                sqLiteStatement.bindDouble(11, model.getLastSurveyPoints());
                sqLiteStatement.bindString(12, model.getLocationCode());
                sqLiteStatement.bindString(13, model.getDistance());
                sqLiteStatement.bindString(14, model.getLocationLogoUrl());
                sqLiteStatement.bindString(15, model.getLocationType());
                sqLiteStatement.bindString(16, model.getLastSurvey());

                sqLiteStatement.execute();
            }
            // Without this call, endTransaction in the finally block rolls back every row inserted
            // in the loop.
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            sqLiteStatement.close();
        }
    }
}
