/*
 * Screen for one scene. It reads the session id, scene id and scene name from the intent and shows
 * the name as the title. It hosts a ViewPager whose single page is a FragmentSceneDetailTwo built
 * from those ids, with a circle indicator under the pager. That fragment calls appendTitle to add
 * a suffix to the title, and the back button closes the screen.
 */
package com.melretia.feedbackscene;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melretia.activity.R;
import com.melretia.utility.customview.CirclePageIndicator;

public class SceneDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager mSceneViewPager;
    /**
     * Page count reported to the pager; with 1, only one page is ever built.
     */
    private static int NUM_PAGES = 1;
    private ImageButton mBackImageButton;
    private String mSceneId;
    private String mSessionId;
    private TextView mSceneTitleTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent flag is cleared and the system bar background flag is set so that the
        // status bar color set next takes effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.red));
        setContentView(R.layout.activity_scene_details);
        initViews();
    }

    private void initViews() {
        // Starts empty so that a missing extra leaves the layout's own title text.
        String title = "";
        if (getIntent() != null) {
            mSessionId = getIntent().getStringExtra("session_id");
            mSceneId = getIntent().getStringExtra("scene_id");
            title = getIntent().getStringExtra("scene_name");
        }
        mSceneTitleTextView = findViewById(R.id.scene_name_textview);
        // getStringExtra returns null for a missing extra, and TextUtils.isEmpty treats null as
        // empty, so no title is set then.
        if (!TextUtils.isEmpty(title)) {
            mSceneTitleTextView.setText("" + title);
        }
        mSceneViewPager = findViewById(R.id.scene_viewpager);
        mBackImageButton = findViewById(R.id.back_imagebutton);
        mBackImageButton.setOnClickListener(this);

        handleViewPager();
    }

    private void handleViewPager() {
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mSceneViewPager.setAdapter(mPagerAdapter);
        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(mSceneViewPager);
        final float density = getResources().getDisplayMetrics().density;
        // The radius is given in dp and converted to pixels; at density 2.0 it becomes 10 px.
        indicator.setRadius(5 * density);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_imagebutton) {
            finish();
        }
    }

    /**
     * A state pager adapter asks getItem for a fresh fragment whenever a page has to be created.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position is ignored; every page is built from the same scene and session ids.
            return FragmentSceneDetailTwo.newInstance(mSceneId, mSessionId);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Adds the given text directly after the current title with no separator, for example the
     * title followed by the partial-result string.
     */
    public void appendTitle(String partialResult) {
        if (mSceneTitleTextView.getText() != null) {
            mSceneTitleTextView.setText(mSceneTitleTextView.getText().toString() + partialResult);
        } else {
            mSceneTitleTextView.setText(partialResult);
        }
    }
}
