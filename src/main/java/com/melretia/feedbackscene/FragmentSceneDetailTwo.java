/*
 * Shows the product facings of one scene, or of a whole session when no scene id is given,
 * requested over Volley through SceneManager. The ids travel in the fragment arguments from
 * newInstance to onCreate. onViewCreated binds the views and calls getSceneDetailsList, which puts
 * up a progress dialog and then starts one of the two requests. Each response listener dismisses
 * that dialog and then either hands the facings to setAdapter or shows the server's message as a
 * toast. Both requests carry the class's simple name as their tag, so onDestroy can cancel them
 * together.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melretia.activity.R;
import com.melretia.feedbackscene.manager.SceneManager;
import com.melretia.feedbackscene.model.SceneResult;
import com.melretia.feedbackscene.model.SessionResult;
import com.melretia.net.VolleyHelper;
import com.melretia.utility.NewFontUtils;

import java.util.ArrayList;

public class FragmentSceneDetailTwo extends Fragment implements DialogInterface.OnDismissListener {

    /**
     * Scene id from the arguments; when it is null or empty the session request is made instead of
     * the scene request.
     */
    private String mSceneUid;
    /**
     * Session id, sent with both the scene and the session request.
     */
    private String mSessionUid;
    private RecyclerView mSceneDetailsRecyclerView;
    private TextView mSceneUploadedTextView;
    private TextView mSceneProcessedTextView;
    private LinearLayout mSceneUploadedLayout;
    private LinearLayout mSceneProcessedLayout;

    /**
     * Facings from the latest successful response; setAdapter builds the adapter on this list.
     */
    private ArrayList<SceneResult.Facings> mSceneDetailList;
    private SceneDetailTwoAdapter mSceneDetailTwoAdapter;

    /**
     * Progress dialog shown by getSceneDetailsList and dismissed by whichever listener fires, or
     * by onDestroy.
     */
    private ProgressDialog mProgressBar;

    /**
     * Error text, made visible only when a session response carries no usable facings.
     */
    private TextView mErrorMsgTextView;

    /**
     * Stores the ids under "scene_id" and "session_id", the same keys onCreate reads, so the ids
     * survive the fragment being recreated from its arguments.
     */
    public static FragmentSceneDetailTwo newInstance(String sceneUid, String sessionUid) {
        Bundle args = new Bundle();
        args.putString("scene_id", sceneUid);
        args.putString("session_id", sessionUid);

        FragmentSceneDetailTwo fragment = new FragmentSceneDetailTwo();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay null, so getSceneDetailsList takes the session path with
        // a null session id.
        if (getArguments() != null) {
            mSceneUid = getArguments().getString("scene_id");
            mSessionUid = getArguments().getString("session_id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene_two, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mErrorMsgTextView = view.findViewById(R.id.error_msg_textview);
        mSceneDetailsRecyclerView = view.findViewById(R.id.scene_details_recyclerView);
        mSceneDetailsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSceneUploadedTextView = view.findViewById(R.id.scene_uploaded_textview);
        mSceneProcessedTextView = view.findViewById(R.id.scene_processed_textview);
        mSceneUploadedLayout = view.findViewById(R.id.scene_uploaded_layout);
        mSceneProcessedLayout = view.findViewById(R.id.scene_processed_layout);
        // A new view gets the adapter of the list that its own request brings.
        mSceneDetailTwoAdapter = null;
        // The request runs each time a view is created, for example when the pager builds this
        // page again.
        getSceneDetailsList();
    }

    /**
     * Picks the request from the scene id: a scene id such as "12" gives getSceneResult, while
     * null or "" gives getSessionResult.
     */
    private void getSceneDetailsList() {
        // A detached fragment has no activity to host the dialog or serve as request context, so
        // nothing starts.
        if (getActivity() == null) {
            return;
        }
        // The dialog is shown before either request starts, because each listener dismisses it
        // unconditionally.
        mProgressBar = getProgressDialog();
        if (!TextUtils.isEmpty(mSceneUid)) {
            getSceneResult();

        } else {
            getSessionResult();

        }
    }

    private void getSessionResult() {
        if (getActivity() == null) {
            return;
        }
        SceneManager.getSessionResult(getActivity(),
                FragmentSceneDetailTwo.class.getSimpleName(), mSessionUid, new Response.Listener<SessionResult>() {
                    @Override
                    public void onResponse(SessionResult response) {
                        mProgressBar.dismiss();
                        if (response != null) {
                            // Partial data is handled before the status check, so the uploaded and
                            // processed counts appear even when no facings come back.
                            if (response.isPartialData()) {
                                handlePartialData(response);
                            }
                            // Success needs a true status and both data and its facings to be
                            // non-null; anything else takes the error branch.
                            if (response.status && response.data != null && response.data.facings != null) {
                                mSceneDetailList = response.getFacings();
                                setAdapter();
                            } else {
                                mErrorMsgTextView.setVisibility(View.VISIBLE);
                                // The top-level message wins over the one inside data; with
                                // neither, only the error text is shown.
                                if (response.message != null) {
                                    showToast(response.message);
                                } else if (response.data != null && response.data.message != null) {
                                    showToast(response.data.message);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error only the dialog goes away; no message is shown.
                        mProgressBar.dismiss();
                    }
                });
    }

    /**
     * Fills the uploaded and processed counts from the response and reveals both rows, and adds
     * the partial-result suffix to the activity title.
     */
    private void handlePartialData(SessionResult response) {
        appendTitle();
        mSceneUploadedTextView.setText(response.getSceneUploaded());
        mSceneProcessedTextView.setText(response.getSceneProcessed());
        mSceneUploadedLayout.setVisibility(View.VISIBLE);
        mSceneProcessedLayout.setVisibility(View.VISIBLE);
    }

    private void appendTitle() {
        // The instanceof check is also false for a null activity, so a detached fragment leaves
        // the title alone.
        if (getActivity() instanceof SceneDetailsActivity) {
            ((SceneDetailsActivity) getActivity()).appendTitle(getString(R.string.partial_result));
        }
    }

    private void getSceneResult() {
        if (getActivity() == null) {
            return;
        }
        SceneManager.getSceneResult(getActivity(),
                FragmentSceneDetailTwo.class.getSimpleName(), mSceneUid, mSessionUid, new Response.Listener<SceneResult>() {
                    @Override
                    public void onResponse(SceneResult response) {
                        mProgressBar.dismiss();
                        if (response != null) {
                            if (response.status && response.data != null && response.data.facings != null) {
                                mSceneDetailList = response.getFacings();
                                setAdapter();
                            } else {
                                if (response.message != null) {
                                    showToast(response.message);
                                } else {
                                    // With no server message, a fixed string resource is shown
                                    // instead.
                                    showToast(getString(R.string.default_image_upload_msg));
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressBar.dismiss();
                    }
                });
    }

    private void showToast(String toastMessage) {
        // Null or empty messages produce no toast.
        if (TextUtils.isEmpty(toastMessage)) {
            return;
        }
        Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Three cases: if no adapter exists yet, one is created on mSceneDetailList and attached; if
     * an adapter exists but the list view has none, it is attached again; otherwise the adapter is
     * only told to refresh.
     */
    private void setAdapter() {
        if (mSceneDetailTwoAdapter == null) {
            mSceneDetailTwoAdapter = new SceneDetailTwoAdapter(mSceneDetailList);
            mSceneDetailsRecyclerView.setAdapter(mSceneDetailTwoAdapter);
        } else if (mSceneDetailsRecyclerView.getAdapter() == null) {
            mSceneDetailsRecyclerView.setAdapter(mSceneDetailTwoAdapter);
        } else {
            mSceneDetailTwoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Gets progress dialog.
     *
     * @return the progress dialog
     */
    private ProgressDialog getProgressDialog() {
        // This local variable shadows the field; the caller stores the returned dialog in the
        // field.
        ProgressDialog mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage(NewFontUtils.getSpannableFont(getActivity(),
                getString(R.string.webservice_loading), "roboto_regular.ttf"));
        mProgressBar.setIndeterminate(true);
        // The back key can cancel the dialog but a touch outside cannot; cancelling it does not
        // stop the request.
        mProgressBar.setCancelable(true);
        mProgressBar.setCanceledOnTouchOutside(false);
        // requestWindowFeature has to run before show(), which builds the dialog window.
        mProgressBar.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressBar.setOnDismissListener(this);
        mProgressBar.show();
        return mProgressBar;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no callbacks, so no callback touches views after the
        // fragment is gone, and no callback dismisses the dialog: it goes here.
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }
        // The tag matches the one passed to both SceneManager calls, so every request this
        // fragment started is cancelled.
        VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(FragmentSceneDetailTwo.class.getSimpleName());
    }

    /**
     * Required by OnDismissListener, which the dialog reports to; dismissal needs no further
     * action.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
    }
}
