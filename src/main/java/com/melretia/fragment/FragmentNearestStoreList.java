/*
 * Shows a searchable list of stores and hands every search and paging request to the host
 * activity, which must be a NearestStoreActivity because getActivity() is cast to it in both click
 * handlers. The activity pushes results back through ShowLocationList, which refills the locations
 * list that the inner StoreAdapter reads. It reports paging through setLoadMoreVisible, which also
 * stores the flag so a view built later still shows the right state. The spinner's position
 * becomes the search field number that the activity reads through getSearchFilter.
 */
package com.melretia.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.melretia.activity.NearestStoreActivity;
import com.melretia.activity.R;
import com.melretia.model.LocationModel;
import com.melretia.utility.CommonUtils;
import com.melretia.viewgenerator.NearestStore_RV;

import java.util.ArrayList;
import java.util.List;

/**
 * The List tab of the nearest stores: a search by one of five fields, the stores found as
 * NearestStore_RV rows, and "load more" while the last page had stores.
 */
public class FragmentNearestStoreList extends Fragment {

    /**
     * Read by StoreAdapter for both count and binding; only ShowLocationList changes it, and
     * always by replacing the whole contents.
     */
    private final List<LocationModel> locations = new ArrayList<>();
    private Spinner spinner_search_filter;
    private View txt_load_more;
    /**
     * Kept apart from the view so a call to setLoadMoreVisible made before onCreateView, or while
     * the view is gone, still takes effect when the view is built.
     */
    private boolean loadMoreVisible;

    public static FragmentNearestStoreList newInstance(Bundle bundle) {
        FragmentNearestStoreList fragment = new FragmentNearestStoreList();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearest_store_list, container, false);
        spinner_search_filter = view.findViewById(R.id.spinner_search_filter);
        final EditText edt_search = view.findViewById(R.id.edt_search);
        RecyclerView recyclerView = view.findViewById(R.id.rv_nearest_store);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new StoreAdapter(inflater));
        txt_load_more = view.findViewById(R.id.txt_load_more);
        // Restores the stored flag, since setLoadMoreVisible only touches the view when one
        // exists.
        txt_load_more.setVisibility(loadMoreVisible ? View.VISIBLE : View.GONE);
        txt_load_more.setOnClickListener(v -> ((NearestStoreActivity) getActivity()).loadMore());
        view.findViewById(R.id.btn_search).setOnClickListener(v -> {
            CommonUtils.hideSoftKeyboard(edt_search);
            NearestStoreActivity activity = (NearestStoreActivity) getActivity();
            // The trimmed text is stored on the activity before StartLocationList(0) is called, so
            // the search it starts uses the new text.
            activity.setSearchedText(edt_search.getText().toString().trim());
            activity.StartLocationList(0);
        });
        return view;
    }

    /** 1 name, 2 outlet code, 3 address, 4 postal code, 5 sales rep. */
    public int getSearchFilter() {
        // Spinner positions start at 0, so position 0 gives filter 1 and position 4 gives filter
        // 5; before onCreateView has run there is no spinner and filter 1 is returned.
        return spinner_search_filter == null ? 1 : spinner_search_filter.getSelectedItemPosition() + 1;
    }

    /** May be called from any thread. */
    public void setLoadMoreVisible(final boolean visible) {
        loadMoreVisible = visible;
        if (txt_load_more != null) {
            // The field is set first, then the visibility change is posted to the view's message
            // queue, so callers on other threads never touch the view directly.
            txt_load_more.post(() -> txt_load_more.setVisibility(visible ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Copies the items in, so later changes to the caller's list do not reach the adapter; when
     * there is no view the data waits here and the next adapter binds it.
     */
    public void ShowLocationList(List<LocationModel> list) {
        locations.clear();
        locations.addAll(list);
        View view = getView();
        if (view != null) {
            RecyclerView recyclerView = view.findViewById(R.id.rv_nearest_store);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final NearestStore_RV rowView;

        StoreAdapter(LayoutInflater inflater) {
            // One NearestStore_RV creates and binds every row, and is given both this fragment and
            // this adapter.
            rowView = new NearestStore_RV(getActivity(), inflater, FragmentNearestStoreList.this, this);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return rowView.getHolderInstance(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            rowView.onBindViewHolder(holder, position, locations.get(position));
        }

        @Override
        public int getItemCount() {
            return locations.size();
        }
    }
}
