/*
 * Shows a dialog without a title that lists scene types in a vertical RecyclerView, and passes the
 * tapped scene type back to the caller. On create it reads the list from a JSON array saved in
 * private shared preferences under scene_type. It then builds or refreshes the adapter and routes
 * the adapter's click callback to the DialogAddSceneListener given at construction. The content
 * view must be set before initView runs, because initView looks up the RecyclerView in that
 * layout.
 */
package com.melretia.feedbackscene;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;

import com.melretia.activity.R;
import com.melretia.feedbackscene.model.SceneType;
import com.melretia.utility.recyclerview.EqualSpacingItemDecoration;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class DialogAddScene extends Dialog {

    private Context mContext;

    private ArrayList<SceneType> mSceneTypeList;

    private RecyclerView mSceneTypeRecyclerView;

    private SharedPreferences mSharedPreferences_Private = null;

    private DialogAddSceneListener mDialogAddSceneListener;

    private SceneTypeAdapter mSceneTypeAdapter;


    public DialogAddScene(@NonNull Context context, DialogAddSceneListener dialogAddSceneListener) {
        super(context);
        mContext = context;
        mDialogAddSceneListener = dialogAddSceneListener;
    }

    public DialogAddScene(@NonNull Context context, int themeResId, DialogAddSceneListener dialogAddSceneListener) {
        super(context, themeResId);
        mContext = context;
        mDialogAddSceneListener = dialogAddSceneListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or Android throws when
        // content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_add_scene);
        initView();
    }

    private void initView() {
        mSharedPreferences_Private = mContext.getSharedPreferences("CocoColaSharedpreferences",
                Context.MODE_PRIVATE);

        mSceneTypeRecyclerView = (RecyclerView) findViewById(R.id.scene_type_recyclerview);
        mSceneTypeRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mSceneTypeRecyclerView.addItemDecoration(new EqualSpacingItemDecoration((int) (mContext.getResources().getDimension(R.dimen.size_10))));

        // The list is read before the adapter is built, because the adapter receives the list when
        // it is created.
        getSceneTypeData();
        setAdapter();
    }

    /*
     * Builds a fixed list of sample scene types
     */
    private void getTempSceneTypeData() {
        mSceneTypeList = new ArrayList<SceneType>();

        for (int count = 1; count < 6; count++) {
            SceneType modelSceneType = new SceneType();
            modelSceneType.sceneTypeId = "" + count;
            modelSceneType.name = "Cooler: " + count;
            modelSceneType.captureCount = count;
            modelSceneType.sceneTypeCategory = "Cooler";
            mSceneTypeList.add(modelSceneType);
        }
    }

    /*
     * get scene data from SharedPref
     */
    private void getSceneTypeData() {
        // Gson returns null for a null string, so when nothing is stored under scene_type the list
        // is not assigned here.
        String string = mSharedPreferences_Private.getString("scene_type", null);
        Gson gson = new Gson();
        SceneType[] modelSceneTypeList = gson.fromJson(string, SceneType[].class);

        if (modelSceneTypeList != null) {
            // Arrays.asList gives a fixed-size view, so it is copied into a growable ArrayList.
            mSceneTypeList = new ArrayList<>(Arrays.asList(modelSceneTypeList));
        }
    }

    private void setAdapter() {

        // On the first call this creates the adapter and attaches it. If the adapter exists but
        // the RecyclerView has none, it is attached again. Otherwise the adapter is only told that
        // its data changed.
        if (mSceneTypeAdapter == null) {
            mSceneTypeAdapter = new SceneTypeAdapter(mSceneTypeList, mSceneTypeAdapterListener);
            mSceneTypeRecyclerView.setAdapter(mSceneTypeAdapter);
        } else {
            if (mSceneTypeRecyclerView.getAdapter() == null) {
                mSceneTypeRecyclerView.setAdapter(mSceneTypeAdapter);
            } else {
                mSceneTypeAdapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * Scene Type click event listener
     */
    private SceneTypeAdapter.SceneTypeAdapterListener mSceneTypeAdapterListener = new SceneTypeAdapter.SceneTypeAdapterListener() {
        @Override
        public void onSceneClick(@NonNull SceneType modelSceneType) {

            // With no listener given, the tap is ignored.
            if (mDialogAddSceneListener != null) {
                mDialogAddSceneListener.onSceneClick(modelSceneType);
            }
        }
    };

    /*
    * Dialog Add Scene Listener
     */
    public interface DialogAddSceneListener {
        void onSceneClick(SceneType modelSceneType);
    }
}
