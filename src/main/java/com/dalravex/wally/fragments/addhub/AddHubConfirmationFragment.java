/*
 * The place comes in as a serializable argument and is read in onCreate. onViewCreated writes the
 * place's label into the shared installed layout and wires Continue to finish the host activity.
 * The options menu is hidden because setHasOptionsMenu makes onCreateOptionsMenu run for this
 * fragment.
 */
package com.dalravex.wally.fragments.addhub;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.model.Place;

/**
 * Last screen of the hub install without Bluetooth: the hub was added to the place. Continue ends
 * the install. It uses the layout of {@link HubInstalledFragment}, the Bluetooth install's last
 * screen.
 */
public class AddHubConfirmationFragment extends Fragment {

    public static final String TAG = "AddHubConfirmationFragment";

    private Place mPlace;

    public AddHubConfirmationFragment() {
        // Required empty public constructor
    }

    public static AddHubConfirmationFragment newInstance(Place place) {
        AddHubConfirmationFragment fragment = new AddHubConfirmationFragment();
        Bundle args = new Bundle();
        args.putSerializable("place", place);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called for this fragment, and the host's
        // menu items would stay visible.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mPlace = (Place) getArguments().getSerializable("place");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu actions once the hub is installed.
        for (int i = 0; i < menu.size(); i++) {
            // This hides the items already in the menu, added by the host or by earlier fragments.
            // This fragment adds no items of its own.
            menu.getItem(i).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hub_installed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView addedToTextView = view.findViewById(R.id.fragment_hub_installed_textview_addedto);
        // mPlace is only set from the arguments, so the fragment must be made through newInstance
        // for this line to have a place.
        addedToTextView.setText("Your Hub has been added to " + mPlace.getLabel());
        view.findViewById(R.id.fragment_hub_installed_button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes the whole host activity, not just this fragment, so Back cannot
                // return to the earlier install screens.
                getActivity().finish();
            }
        });
    }
}
