/*
 * Feeds a ListView whose first position is a progress header and whose remaining positions are
 * badge rows. The header draws earned coins as an arc on a DonutProgress, with each tier's coin
 * range mapped onto its own slice of degrees using thresholds from a PointSystem built from the
 * retailer flag, then fills in the coin and next-level texts after a short delay. Badge rows show
 * a localized tier name, an icon and the points needed to achieve it. Separate view types and
 * holders keep recycled header and badge views apart.
 */
package com.melretia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melretia.activity.R;
import com.melretia.config.PointSystem;
import com.melretia.model.BadgeRecordModel;
import com.melretia.view.DonutProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * This class use for user badge record list
 */
public class UserBadgeRecordListAdapter extends BaseAdapter {

    /**
     * Kept by reference as passed in. Position 0 is always drawn as the header, so the record at
     * index 0 is never shown as a badge row, though getCount still counts it.
     */
    private List<BadgeRecordModel> recordList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Shared between getView and the delayed Runnable. An empty value means there is no next
     * level, which selects the max-level message.
     */
    private String NextLevelName = "";
    private int mCointEarned = 0, mYouNeedtoEarn = 0;
    private boolean mIsRetailer = false;
    private PointSystem pointSystem = null;

    /**
     * cointEarned and youNeedtoEarn feed only the header. The tier thresholds all come from the
     * PointSystem created here.
     */
    public UserBadgeRecordListAdapter(Context context, List<BadgeRecordModel> recordList, int cointEarned, int youNeedtoEarn, boolean isRetailer) {
        this.recordList = recordList;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.mCointEarned = cointEarned;
        this.mYouNeedtoEarn = youNeedtoEarn;
        this.mIsRetailer = isRetailer;
        this.pointSystem = new PointSystem(mIsRetailer);
    }

    @Override
    public int getCount() {
        return recordList.size();
    }

    @Override
    public BadgeRecordModel getItem(int location) {
        return recordList.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the only header row. Together with getViewTypeCount returning 2, this lets
        // the ListView recycle header and badge views separately, so the convertView tag cast in
        // getView matches the holder class.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder = null;
        ViewHolderFirst mViewHolderFirst = null;

        int type = getItemViewType(position);
        if (type == 0) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_badge_custom_progress_view_item, parent, false);
                mViewHolderFirst = new ViewHolderFirst(convertView);
                convertView.setTag(mViewHolderFirst);
            } else
                mViewHolderFirst = (ViewHolderFirst) convertView.getTag();
            final ViewHolderFirst finalMViewHolderFirst = mViewHolderFirst;
            // Reset on each header bind, so a name from an earlier bind does not survive when no
            // branch below assigns one.
            NextLevelName = "";
            int angle = 0;

            // points per degree of the full circle
            float pointsPerDegree = pointSystem.getTOTAL_POINT() / 360.0F;
            // Tiers map onto arc degrees: bronze 0–45, silver 45–135, gold 135–180, platinum
            // 180–225 and diamond 225–315. Each tier's fraction is multiplied by pointsPerDegree,
            // so the angle is in point units that match setMax(TOTAL_POINT). Zero or negative
            // coins leave the angle at 0 with bronze as the next level.
            if (mCointEarned <= 0 && mCointEarned <= pointSystem.getBRONZE_POINT()) {
                NextLevelName = context.getString(R.string.badgelist_bronzelevel);
            } else if (mCointEarned > 0 && mCointEarned <= pointSystem.getBRONZE_POINT()) {
                // The next level is the current tier while earned plus still-needed coins stays
                // within its ceiling, otherwise the tier above it.
                if ((mCointEarned + mYouNeedtoEarn) <= pointSystem.getBRONZE_POINT())
                    NextLevelName = context.getString(R.string.badgelist_bronzelevel);
                else
                    NextLevelName = context.getString(R.string.badgelist_silverlevel);
                // Example, assuming TOTAL_POINT 3600 and BRONZE_POINT 100: pointsPerDegree is 10,
                // and 50 coins give 50 * 45 / 100 * 10 = 225, which is 22.5 degrees of the full
                // circle.
                angle = (int) (mCointEarned * 45.0F / pointSystem.getBRONZE_POINT() * pointsPerDegree);
            } else if (mCointEarned > pointSystem.getBRONZE_POINT() && mCointEarned <= pointSystem.getSILVER_POINT()) {
                if ((mCointEarned + mYouNeedtoEarn) <= pointSystem.getSILVER_POINT())
                    NextLevelName = context.getString(R.string.badgelist_silverlevel);
                else
                    NextLevelName = context.getString(R.string.badgelist_goldlevel);
                // The 45-degree base for silver is cast to int separately from the in-tier part,
                // so the sum can be one unit below the exact value.
                angle = (int) ((mCointEarned - pointSystem.getBRONZE_POINT()) * 90.0F / (pointSystem.getSILVER_POINT() - pointSystem.getBRONZE_POINT())
                        * pointsPerDegree) + (int) (45.0F * pointsPerDegree);
            } else if (mCointEarned > pointSystem.getSILVER_POINT() && mCointEarned <= pointSystem.getGOLD_POINT()) {
                if ((mCointEarned + mYouNeedtoEarn) <= pointSystem.getGOLD_POINT())
                    NextLevelName = context.getString(R.string.badgelist_goldlevel);
                else
                    NextLevelName = context.getString(R.string.badgelist_platinumlevel);
                angle = (int) ((mCointEarned - pointSystem.getSILVER_POINT()) * 45.0F / (pointSystem.getGOLD_POINT() - pointSystem.getSILVER_POINT())
                        * pointsPerDegree) + (int) (135.0F * pointsPerDegree);
            } else if (mCointEarned > pointSystem.getGOLD_POINT() && mCointEarned <= pointSystem.getPLATINUM_POINT()) {
                if ((mCointEarned + mYouNeedtoEarn) <= pointSystem.getPLATINUM_POINT())
                    NextLevelName = context.getString(R.string.badgelist_platinumlevel);
                else
                    NextLevelName = context.getString(R.string.badgelist_diamondlevel);
                angle = (int) ((mCointEarned - pointSystem.getGOLD_POINT()) * 45.0F / (pointSystem.getPLATINUM_POINT() - pointSystem.getGOLD_POINT())
                        * pointsPerDegree) + (int) (180.0F * pointsPerDegree);
            } else if (mCointEarned > pointSystem.getPLATINUM_POINT() && mCointEarned < pointSystem.getDIAMOND_POINT()) {
                // The upper bound here is strict. If earned plus needed passes DIAMOND_POINT, no
                // name is set and the max-level text appears.
                if ((mCointEarned + mYouNeedtoEarn) <= pointSystem.getDIAMOND_POINT())
                    NextLevelName = context.getString(R.string.badgelist_diamondlevel);
                angle = (int) ((mCointEarned - pointSystem.getPLATINUM_POINT()) * 90.0F / (pointSystem.getDIAMOND_POINT() - pointSystem.getPLATINUM_POINT())
                        * pointsPerDegree) + (int) (225.0F * pointsPerDegree);
            } else if (mCointEarned >= pointSystem.getDIAMOND_POINT()) {
                // At or above the diamond threshold, progress is set to DIAMOND_POINT itself and
                // NextLevelName stays empty.
                angle = pointSystem.getDIAMOND_POINT();
            }

            // The max is set on each bind before the progress, so the point-unit angle is scaled
            // against the whole circle.
            mViewHolderFirst.donutProgress.setMax(pointSystem.getTOTAL_POINT());
            mViewHolderFirst.donutProgress.setProgress(angle);
            mViewHolderFirst.donutProgress.startAnimatingArc();
            // The texts are filled in 500 ms later. The Runnable reads mCointEarned,
            // mYouNeedtoEarn and NextLevelName when it runs, not when it is posted.
            mViewHolderFirst.tvCoinsEarned.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalMViewHolderFirst.tvCoinsEarned.setText(String.valueOf(mCointEarned));
                    if (TextUtils.isEmpty(NextLevelName)) {
                        finalMViewHolderFirst.tvYouNeedTo.setText(String.format(context.getString(R.string.badgelist_youreachmaxlevel), context.getString(R.string.badgelist_diamondlevel)));
                    } else {
                        finalMViewHolderFirst.tvYouNeedTo.setText(String.format(context.getString(R.string.badgelist_youneedto), String.valueOf(mYouNeedtoEarn), NextLevelName));
                    }
                }
            }, 500);
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_badge_list_item, parent, false);
                holder = new MyViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (MyViewHolder) convertView.getTag();

            // Badge rows index straight into recordList by position, starting at 1.
            BadgeRecordModel item = getItem(position);
            String badgesName = item.getBadges();

            holder.tvPointsToAchieve.setText(String.format(context.getString(R.string.badgelist_pointstoachieve), String.valueOf(item.getPointsToAchieve())));
            // Names are compared ignoring case. Any other value is shown exactly as received,
            // with no icon.
            holder.ivBadgesIcon.setImageDrawable(null);
            // The raw name is set first because the matching below is skipped for null or empty
            // names, which then display as received.
            holder.tvBadgeName.setText(badgesName);
            if (!TextUtils.isEmpty(badgesName)) {
                if (badgesName.equalsIgnoreCase("Bronze")) {
                    holder.ivBadgesIcon.setImageResource(R.drawable.ic_bronze);
                    holder.tvBadgeName.setText(context.getString(R.string.badgelist_bronzelevel));
                } else if (badgesName.equalsIgnoreCase("Silver")) {
                    holder.ivBadgesIcon.setImageResource(R.drawable.ic_silver);
                    holder.tvBadgeName.setText(context.getString(R.string.badgelist_silverlevel));
                } else if (badgesName.equalsIgnoreCase("Gold")) {
                    holder.ivBadgesIcon.setImageResource(R.drawable.ic_gold);
                    holder.tvBadgeName.setText(context.getString(R.string.badgelist_goldlevel));
                } else if (badgesName.equalsIgnoreCase("Platinum")) {
                    holder.ivBadgesIcon.setImageResource(R.drawable.ic_platinum);
                    holder.tvBadgeName.setText(context.getString(R.string.badgelist_platinumlevel));
                } else if (badgesName.equalsIgnoreCase("Diamond")) {
                    holder.ivBadgesIcon.setImageResource(R.drawable.ic_diamond);
                    holder.tvBadgeName.setText(context.getString(R.string.badgelist_diamondlevel));
                } else if (badgesName.equalsIgnoreCase("Start")) {
                    holder.ivBadgesIcon.setImageResource(R.drawable.ic_start);
                    holder.tvBadgeName.setText(context.getString(R.string.badgelist_startlevel));
                } else {
                    holder.tvBadgeName.setText(badgesName);
                }
            }
        }

        return convertView;
    }

    /**
     * Finds the three badge-row views once per inflated row, so rebinding a recycled row reuses
     * them.
     */
    private class MyViewHolder {
        ImageView ivBadgesIcon;
        TextView tvBadgeName;
        TextView tvPointsToAchieve;

        public MyViewHolder(View view) {
            tvBadgeName = (TextView) view.findViewById(R.id.tvBadgesName);
            tvPointsToAchieve = (TextView) view.findViewById(R.id.tvPointsToAchieve);
            ivBadgesIcon = (ImageView) view.findViewById(R.id.ivBadgesIcon);
        }
    }

    /**
     * An inner, non-static class, so its constructor can read the adapter's context.
     */
    private class ViewHolderFirst {
        DonutProgress donutProgress = null;
        TextView tvCoinsEaredText;
        TextView tvCoinsEarned;
        TextView tvYouNeedTo;
        TextView tvStart;
        TextView tvSecond;

        public ViewHolderFirst(View view) {
            this.donutProgress = (DonutProgress) view.findViewById(R.id.donut_progress);
            this.tvCoinsEaredText = (TextView) view.findViewById(R.id.tvCoinsEaredText);
            this.tvCoinsEarned = (TextView) view.findViewById(R.id.tvCoinsEarned);
            this.tvYouNeedTo = (TextView) view.findViewById(R.id.tvYouNeedTo);
            this.tvStart = (TextView) view.findViewById(R.id.tvStart);
            this.tvSecond = (TextView) view.findViewById(R.id.tvSecond);
            // Set once when the header view is inflated, not on each bind; the stored text is
            // upper-cased.
            this.tvSecond.setText(context.getString(R.string.badgelist_startlevel).toUpperCase());
        }
    }
}
