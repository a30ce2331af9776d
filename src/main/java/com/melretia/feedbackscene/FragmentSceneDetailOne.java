/*
 * Shows the facings of one scene as rows of name, count and product image, or the facings of a
 * whole session when no scene uid is given. The scene and session uids arrive as fragment
 * arguments built by newInstance and are read in onCreate. Once the view exists, the fragment
 * shows a progress dialog, starts the matching SceneManager request tagged with this class's
 * simple name, and attaches an adapter over the still empty list. A successful response fills that
 * list and refreshes the adapter. A failed request dismisses the dialog, an unsuccessful result
 * also shows a toast, and onDestroy cancels pending requests by the same tag.
 */
package com.melretia.feedbackscene;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melretia.activity.R;
import com.melretia.feedbackscene.manager.SceneManager;
import com.melretia.feedbackscene.model.SceneDetailOneItem;
import com.melretia.feedbackscene.model.SceneResult;
import com.melretia.feedbackscene.model.SessionResult;
import com.melretia.net.VolleyHelper;
import com.melretia.utility.NewFontUtils;
import com.melretia.utility.recyclerview.EqualSpacingItemDecoration;

import java.util.ArrayList;

public class FragmentSceneDetailOne extends Fragment implements DialogInterface.OnDismissListener {

    private RecyclerView mSceneDetailsRecyclerView;

    private ArrayList<SceneDetailOneItem> mSceneDetailList = new ArrayList<>();
    private SceneDetailOneAdapter mSceneDetailOneAdapter;
    private ProgressDialog mProgressBar;

    private String mSceneUid, mSessionUid;

    public FragmentSceneDetailOne() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentSceneDetailOne.
     */
    public static FragmentSceneDetailOne newInstance(String sceneUid, String sessionUid) {

        // The uids go into a Bundle because fragment arguments survive re-creation by the system,
        // unlike constructor parameters.
        Bundle args = new Bundle();
        args.putString("scene_id", sceneUid);
        args.putString("session_id", sessionUid);
        FragmentSceneDetailOne fragment = new FragmentSceneDetailOne();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check if we were passed in parameters
        if (getArguments() != null) {
            // These keys must match the ones written in newInstance; a missing key leaves the uid
            // null.
            mSceneUid = getArguments().getString("scene_id");
            mSessionUid = getArguments().getString("session_id");

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene_one, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSceneDetailsRecyclerView = (RecyclerView) view.findViewById(R.id.scene_details_recyclerView);

        mSceneDetailsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        /*
         * set equal spacing to recyclerview Item
         */
        mSceneDetailsRecyclerView.addItemDecoration(new EqualSpacingItemDecoration((int) (getResources().getDimension(R.dimen.size_16))));

        // The request starts before setAdapter, so the adapter is first attached over an empty
        // list and is refreshed when the response arrives.
        getSceneDetailsList();

        setAdapter();
    }

    private void getSceneDetailsList() {

        if (getActivity() != null) {
            // The dialog is created and shown before either request starts, so that both callbacks
            // have a dialog to dismiss.
            mProgressBar = getProgressDialog();

            // A null or empty scene uid falls back to the whole session; for example,
            // newInstance("", sessionUid) requests the session result.
            if (!TextUtils.isEmpty(mSceneUid)) {
                getSceneResult();
            } else {
                getSessionResult();
            }
        }
    }

    private void getSessionResult() {

        if (getActivity() != null) {
            SceneManager.getSessionResult(getActivity(),
                    FragmentSceneDetailOne.class.getSimpleName(),
                    mSessionUid,
                    new Response.Listener<SessionResult>() {
                        @Override
                        public void onResponse(SessionResult sessionResult) {

                            // The dialog is dismissed first so it closes whatever the result
                            // holds; a null result does nothing beyond this.
                            mProgressBar.dismiss();

                            if (sessionResult != null) {
                                // The list is filled only when the status is true and both data
                                // and facings are present. In any other case the server message is
                                // shown, or a fallback text when the message is null.
                                if (sessionResult.status && sessionResult.data != null && sessionResult.data.facings != null) {

                                    setSceneDetailList(sessionResult.getFacings());
                                    // At this point setAdapter normally only notifies, since
                                    // onViewCreated already attached the adapter.
                                    setAdapter();

                                } else {

                                    if (sessionResult.message != null) {
                                        showToast(sessionResult.message);
                                    } else {
                                        showToast("No data available");
                                    }
                                }
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mProgressBar.dismiss();
                        }
                    });
        }
    }

    private void getSceneResult() {

        if (getActivity() != null) {
            SceneManager.getSceneResult(getActivity(),
                    FragmentSceneDetailOne.class.getSimpleName(),
                    mSceneUid,
                    mSessionUid,
                    new Response.Listener<SceneResult>() {
                        @Override
                        public void onResponse(SceneResult sceneResult) {

                            // The handling matches the session callback, applied to the scene
                            // result's fields.
                            mProgressBar.dismiss();

                            if (sceneResult != null) {
                                if (sceneResult.status && sceneResult.data != null && sceneResult.data.facings != null) {
                                    setSceneDetailList(sceneResult.getFacings());
                                    setAdapter();
                                } else {

                                    if (sceneResult.message != null) {
                                        showToast(sceneResult.message);
                                    } else {
                                        showToast("No data available");
                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mProgressBar.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * Fills the list that the adapter holds with one row per facing: its name, its count and its
     * product image.
     */
    private void setSceneDetailList(ArrayList<SceneResult.Facings> facings) {
        // The list is cleared first so a repeated response replaces the rows instead of appending
        // to them; the list object itself is kept, not replaced.
        mSceneDetailList.clear();
        for (SceneResult.Facings facing : facings) {
            SceneDetailOneItem item = new SceneDetailOneItem();
            item.name = facing.name;
            // The facing count becomes the row's data value.
            item.data = facing.count;
            item.imageUrl = facing.productImageUrl;
            mSceneDetailList.add(item);
        }
    }

    private void setAdapter() {
        // First call: create the adapter and attach it. If the RecyclerView has lost its adapter,
        // attach it again. Otherwise, just notify that the data changed.
        if (mSceneDetailOneAdapter == null) {
            mSceneDetailOneAdapter = new SceneDetailOneAdapter(mSceneDetailList);
            mSceneDetailsRecyclerView.setAdapter(mSceneDetailOneAdapter);
        } else {
            if (mSceneDetailsRecyclerView.getAdapter() == null) {
                mSceneDetailsRecyclerView.setAdapter(mSceneDetailOneAdapter);
            } else {
                mSceneDetailOneAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped, so a non-null but empty server message shows no
        // toast at all instead of the fallback text.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    private ProgressDialog getProgressDialog() {

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(NewFontUtils.getSpannableFont(getActivity(), getString(R.string.webservice_loading), "roboto_regular.ttf"));
        progressDialog.setIndeterminate(true);
        // The back key can close the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dismiss listener is this fragment, whose onDismiss has an empty body.
        progressDialog.setOnDismissListener(this);
        progressDialog.show();

        return progressDialog;
    }

    /*
     * Progress bar dismiss listener
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests are cancelled by tag. This is the same class simple name passed to SceneManager
        // above, so callbacks stop arriving after destroy, and the dialog is dismissed here.
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }
        VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(FragmentSceneDetailOne.class.getSimpleName());
    }
}
