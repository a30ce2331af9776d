/*
 * Lists scene types as buttons in a RecyclerView, each labelled with the type's name. The adapter
 * listens to every button itself and stores the bound position as the button's tag. On a click it
 * uses that tag to look up the SceneType in its own list and hands the whole object to the
 * listener.
 */
package com.melretia.feedbackscene;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melretia.activity.R;
import com.melretia.feedbackscene.model.SceneType;

import java.util.List;

public class SceneTypeAdapter extends RecyclerView.Adapter<SceneTypeAdapter.ViewHolder> implements View.OnClickListener {

    private List<SceneType> mSceneTypeList;
    private SceneTypeAdapterListener mSceneTypeAdapterListener;

    public interface SceneTypeAdapterListener {

        void onSceneClick(SceneType sceneType);
    }

    public SceneTypeAdapter(List<SceneType> sceneTypeList, SceneTypeAdapterListener sceneTypeAdapterListener) {
        mSceneTypeList = sceneTypeList;
        this.mSceneTypeAdapterListener = sceneTypeAdapterListener;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_scene_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The position tag is the only link from a click back to its list entry, and it is
        // refreshed on each bind because holders are recycled.
        holder.mSceneNameButton.setTag(position);
        holder.mSceneNameButton.setText(mSceneTypeList.get(position).name);
        holder.mSceneNameButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {

        // A null list gives zero rows, so onBindViewHolder is never reached with it.
        return mSceneTypeList != null ? mSceneTypeList.size() : 0;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.scene_name_textview:

                if (mSceneTypeAdapterListener != null) {
                    // The tag is used as an index into the same list, so the list must still hold
                    // that position when the click arrives, or get throws.
                    mSceneTypeAdapterListener.onSceneClick(mSceneTypeList.get((int)v.getTag()));
                }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private Button mSceneNameButton;

        public ViewHolder(View itemView) {

            super(itemView);

            mSceneNameButton = itemView.findViewById(R.id.scene_name_textview);
        }
    }
}
