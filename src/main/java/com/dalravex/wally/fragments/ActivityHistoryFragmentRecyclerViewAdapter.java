/*
 * Binds a list of Activity items to rows of the item_activity layout, filling the alert text and
 * timestamp from ActivitiesUtil and hiding each row's icon.
 */
package com.dalravex.wally.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.model.Activity;
import com.dalravex.wally.util.ActivitiesUtil;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays a list of {@link Activity} items.
 */
public class ActivityHistoryFragmentRecyclerViewAdapter extends RecyclerView.Adapter<ActivityHistoryFragmentRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept as the same list given to the constructor; item count and binding read it directly.
     */
    private final List<Activity> mValues;
    private final ActivityHistoryFragment.OnListFragmentInteractionListener mListener;

    public ActivityHistoryFragmentRecyclerViewAdapter(List<Activity> items, ActivityHistoryFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Set on every bind, because recycled holders are reused for different positions.
        holder.mItem = mValues.get(position);
        holder.alertView.setText(ActivitiesUtil.getMessageForActivity(mValues.get(position)));
        holder.timeStampView.setText(ActivitiesUtil.getActivityTimeStampForDisplay(mValues.get(position)));
        // Looked up on each bind and set to GONE, so the icon takes no space in any row.
        View iconView = holder.mView.findViewById(R.id.item_activity_imageview_icon);
        iconView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView alertView;
        public final TextView timeStampView;

        public Activity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            alertView = view.findViewById(R.id.item_activity_textview_alert);
            timeStampView = view.findViewById(R.id.item_activity_textview_timestamp);
        }

        @Override
        public String toString() {
            // Adds the current alert text in quotes to the default holder description.
            return super.toString() + " '" + alertView.getText() + "'";
        }
    }
}
