/*
 * The sensor arrives as a serializable argument. Each onResume asks the server for that sensor's
 * contact activities from time 0 to now. The request listener refills mActivities and notifies the
 * adapter. The adapter is built in onCreateView over that same list, so changing the list in place
 * is what updates the rows. The listener taken from the host in onAttach goes to the adapter, or
 * null if the host does not implement the interface.
 */
package com.dalravex.wally.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.model.Activity;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;

import java.util.ArrayList;

/**
 * Open/close history of a contact sensor, loaded from the server into a list. The host may
 * implement {@link OnListFragmentInteractionListener}; it does not have to.
 */
public class ActivityHistoryFragment extends Fragment {

    public static final String TAG = "ActivityHistoryFragment";

    private Sensor mSensor;
    private OnListFragmentInteractionListener mListener;
    /**
     * The adapter is given this list by reference. It must be cleared and refilled, never
     * reassigned, or the adapter would keep showing the old rows.
     */
    private final ArrayList<Activity> mActivities = new ArrayList<>();
    private ActivityHistoryFragmentRecyclerViewAdapter mAdapter;

    public ActivityHistoryFragment() {
        // Required empty public constructor
    }

    public static ActivityHistoryFragment newInstance(Sensor sensor) {
        ActivityHistoryFragment fragment = new ActivityHistoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("sensor", sensor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mSensor stays null, and onResume reads its snid, so the fragment
            // has to be made through newInstance.
            mSensor = (Sensor) getArguments().getSerializable("sensor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_history, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_activity_history_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // onAttach runs before onCreateView, so mListener is already set (or null) when it is
        // handed to the adapter here.
        mAdapter = new ActivityHistoryFragmentRecyclerViewAdapter(mActivities, mListener);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host is cast to AppCompatActivity, and the title is only set when that activity has
        // a support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("OPEN/CLOSE HISTORY");
        }
    }

    @Override
    public void onResume() {
        // The request is made on every resume, so returning to this screen reloads the whole
        // history.
        super.onResume();
        // The whole history, from the beginning up to now.
        ServiceManager.getInstance().getSensorContactActivities(new ContactActivitiesRequestListener(), mSensor.getSnid(), 0, System.currentTimeMillis());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    class ContactActivitiesRequestListener implements RequestListener<ArrayList<Activity>> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Every failure is printed, but only a no-network failure is posted on the bus, for a
            // subscriber elsewhere to handle.
            spiceException.printStackTrace();
            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Activity> activities) {
            // The response can come back after the fragment was removed. isAdded() keeps such a
            // late result from touching the list or adapter.
            if (isAdded()) {
                mActivities.clear();
                // A null result leaves the list empty rather than keeping the previous rows.
                if (activities != null) {
                    mActivities.addAll(activities);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * May be implemented by the host activity to hear of a tapped row.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Activity item);
    }
}
