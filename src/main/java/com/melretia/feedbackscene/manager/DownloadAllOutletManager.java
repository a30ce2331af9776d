/*
 * Replaces the stored outlet table with a fresh download, fetching pages from the server one
 * request at a time. The constructor clears the table, requests scene types, and starts at the
 * first page. Each successful response moves to the next page. Paging stops with success on the
 * last page, at the page count, at the local row limit, or when the local list is null. The
 * listener gets progress, success, or failure. onDestroy sets a stop flag that is checked before
 * each request and each response, and it cancels pending requests sent under this class's tag.
 */
package com.melretia.feedbackscene.manager;

import android.content.Context;
import android.support.bugfender.MyBugfender;
import android.util.Log;
import android.widget.Toast;

import com.melretia.activity.R;
import com.melretia.model.LocationModel;
import com.melretia.net.VolleyHelper;
import com.lelibrary.androidlelibrary.Utils;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import java.util.List;

public class DownloadAllOutletManager {

    /**
     * Pages are numbered from 1, so the first request asks for page 1, not 0.
     */
    private static final int DEFAULT_PAGE_NO = 1;
    /**
     * Limit on rows already in the local store; once reached, paging ends and success is reported.
     */
    private static final int OUTLET_LIMIT_COUNT = 10000;

    private static final String TAG = DownloadAllOutletManager.class.getSimpleName();

    private Context mContext;
    private OutletManagerListener mOutletManagerListener;
    /**
     * Set only by onDestroy; once true, the next page is never requested and the listener gets a
     * failure instead.
     */
    private boolean mIsServiceStop;

    public interface OutletManagerListener {

        void downloadedOutletsCount(int downloadedCount, int totalOutletCount);

        void onDataDownloadedSuccessfully();

        void onDataDownloadedFail(String message);
    }

    /**
     * Construction starts the whole download with no separate start call. With no network,
     * onDataDownloadedFail fires before the constructor returns, so the listener must be ready at
     * once.
     */
    public DownloadAllOutletManager(Context context, OutletManagerListener outletManagerListener) {

        mContext = context;
        mOutletManagerListener = outletManagerListener;
        // Clearing first leaves the table with only this run's rows; a failed delete is printed
        // and the download still goes on.
        deleteStoredOutlets();

        // download scene list
        downloadSceneList();

        // download the list of outlets, starting at the first page
        downloadOutlets(DEFAULT_PAGE_NO);
    }

    private void downloadSceneList() {

        // The scene type result is only logged, and outlet paging doesn't wait for it.
        SceneManager.getSceneType(mContext, TAG, response -> MyBugfender.Log.d(TAG, "downloadSceneList: " + (response != null ? response.status : "response == null")), error -> MyBugfender.Log.d(TAG, "downloadSceneList: " + (error != null ? error.getMessage() : "error")));
    }

    private void deleteStoredOutlets() {
        try {
            SQLiteHelper.getWritableDatabaseInstance(mContext).execSQL("delete from iRedOutlets");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadOutlets(int pageNo) {

        if (stop()) {
            handleDownloadingFail("Service stopped");
            return;
        }
        if (Utils.isNetworkAvailable(mContext)) {

            // The request carries TAG so that onDestroy can cancel it through the shared Volley
            // queue.
            OutletManager.getOutletList(mContext, TAG, "" + pageNo, response -> {

                if (response != null) {
                    if (response.success) {

                        // When no record is available, the page counts as the last one, so the run
                        // ends in success, not failure.
                        if (response.isRecordAvailable) {

                            handleSuccessResponse(pageNo, response.totalRecord, response.pageCount, false);

                        } else {
                            handleSuccessResponse(pageNo, response.totalRecord, response.pageCount, true);
                        }

                    } else {
                        handleDownloadingFail("downloadOutlets: " + response.success);
                    }
                } else {

                    showToast(mContext.getString(R.string.not_getting_any_response));

                    handleDownloadingFail("downloadOutlets: null");
                }

            }, error -> {

                showToast(error.getMessage());

                handleDownloadingFail(error.getMessage());

            });

        } else {

            showToast(mContext.getString(R.string.no_network_available));

            handleDownloadingFail(mContext.getString(R.string.no_network_available));
        }
    }

    private void handleSuccessResponse(int pageNo, int totalRecords, int pageCount, boolean isLastPage) {

        if (stop()) {
            handleDownloadingFail("Service stopped");
            return;
        }

        Log.i(TAG, "pageNo: " + pageNo);
        Log.i(TAG, "pageCount: " + pageCount);

        // With pageCount 3, page 3 ends the run, while page 2 goes on to page 3 if the row limit
        // allows.
        if (isLastPage || pageNo >= pageCount) {// if we reach to last page

            Log.i(TAG, "reach to pageCount || stop");
            dataDownloadingDone();

        } else {

            // Progress comes from the rows now stored locally, re-read after each page, not from
            // the server's page totals.
            final List<LocationModel> locationList = new LocationModel().list(mContext);

            // With a limit of 10000, a store holding 9999 rows fetches another page and one
            // holding 10000 stops; a null list also ends with success.
            if (locationList != null && locationList.size() < OUTLET_LIMIT_COUNT) {

                int nextPageNo = pageNo + 1;

                if (mOutletManagerListener != null) {
                    mOutletManagerListener.downloadedOutletsCount(locationList.size(), totalRecords);
                }

                // The next request is made from inside this response's callback, so pages are
                // fetched one at a time and never overlap.
                downloadOutlets(nextPageNo);

            } else {

                if (locationList == null) {
                    Log.i(TAG, "Not getting any data on " + pageNo + " page");
                } else {
                    Log.i(TAG, "data limit exceeded");
                }

                dataDownloadingDone();
            }
        }
    }

    private void dataDownloadingDone() {

        MyBugfender.Log.d(TAG, "dataDownloadingDone");
        if (mOutletManagerListener != null) {
            mOutletManagerListener.onDataDownloadedSuccessfully();
        }
    }

    private void handleDownloadingFail(String message) {

        MyBugfender.Log.d(TAG, "handleDownloadingFail: " + message);

        if (mOutletManagerListener != null) {
            mOutletManagerListener.onDataDownloadedFail(message);
        }
    }

    private void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    private boolean stop() {
        return mIsServiceStop;
    }

    /**
     * Any response still delivered after this reports "Service stopped" as a failure, not a
     * further page.
     */
    public void onDestroy() {
        // cancel the volley request
        mIsServiceStop = true;
        VolleyHelper.getInstance(mContext).getRequestQueue().cancelAll(TAG);
    }
}
