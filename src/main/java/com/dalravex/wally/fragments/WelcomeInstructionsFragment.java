/*
 * Shows a welcome screen of four instruction rows, each given an icon and a title, plus a Continue
 * button and a Buy Now button. Continue is reported to the host activity through the listener
 * interface, which onAttach requires and onDetach clears. Buy Now opens the store address from
 * WallyURL with a view intent.
 */
package com.dalravex.wally.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.services.WallyURL;

public class WelcomeInstructionsFragment extends Fragment {
    public static final String TAG = "WelcomeInstructionsFragment";

    /**
     * Set from the host in onAttach and cleared in onDetach, so it is non-null only while the
     * fragment is attached.
     */
    private OnWelcomeInstructionsFragmentFragmentInteractionListener mListener;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment WelcomeInstructionsFragment.
     */
    public static WelcomeInstructionsFragment newInstance() {
        // Stores an empty Bundle as arguments; this class reads no values back from it.
        WelcomeInstructionsFragment fragment = new WelcomeInstructionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public WelcomeInstructionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_instructions, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The four rows reuse one item layout, so their icon and title views share ids. Each
        // lookup starts from the row's own container, because a search from the root would return
        // the first row's views every time.
        LinearLayout addAPropertyLinearLayout = view.findViewById(R.id.fragment_welcome_instructions_add_a_property);
        final ImageView addAPropertyImageView = addAPropertyLinearLayout.findViewById(R.id.item_instructions_imageview);
        addAPropertyImageView.setImageResource(R.drawable.ic_account_place);
        final TextView addAPropertyTextView = addAPropertyLinearLayout.findViewById(R.id.item_instructions_textview_title);
        addAPropertyTextView.setText("Add a Property");

        LinearLayout addAHubLinearLayout = view.findViewById(R.id.fragment_welcome_instructions_add_a_hub);
        final ImageView addAHubImageView = addAHubLinearLayout.findViewById(R.id.item_instructions_imageview);
        addAHubImageView.setImageResource(R.drawable.ic_v2_gateway);
        final TextView addAHubTextView = addAHubLinearLayout.findViewById(R.id.item_instructions_textview_title);
        addAHubTextView.setText("Add a Hub");

        LinearLayout addASensorLinearLayout = view.findViewById(R.id.fragment_welcome_instructions_add_a_sensor);
        final ImageView addASensorImageView = addASensorLinearLayout.findViewById(R.id.item_instructions_imageview);
        addASensorImageView.setImageResource(R.drawable.v2_sensor_orange);
        final TextView addASensorTextView = addASensorLinearLayout.findViewById(R.id.item_instructions_textview_title);
        addASensorTextView.setText("Add a Sensor");

        LinearLayout setupContactsLinearLayout = view.findViewById(R.id.fragment_welcome_instructions_setup_contacts);
        final ImageView setupContactsImageView = setupContactsLinearLayout.findViewById(R.id.item_instructions_imageview);
        setupContactsImageView.setImageResource(R.drawable.ic_add_contact);
        final TextView setupContactsTextView = setupContactsLinearLayout.findViewById(R.id.item_instructions_textview_title);
        setupContactsTextView.setText("Setup Contacts");

        // Continue does not navigate by itself; it hands off to onContinueButtonPressed, which
        // reports to the host.
        final View continueButton = view.findViewById(R.id.fragment_welcome_instructions_button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueButtonPressed();
            }
        });

        final View buyNowButton = view.findViewById(R.id.fragment_welcome_instructions_button_buy_now);
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Uri from WallyURL is opened with ACTION_VIEW, so the system chooses the app
                // that shows it.
                Intent goToWallyStore = new Intent(Intent.ACTION_VIEW, WallyURL.getUrlToStoreFromPropertScreen());
                startActivity(goToWallyStore);
            }
        });
    }

    /**
     * Does nothing while detached, since mListener is null then; otherwise the host decides what
     * follows the instructions.
     */
    public void onContinueButtonPressed() {
        if (mListener != null) {
            mListener.onWelcomeInstructionsFragmentContinue();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails here with a
        // RuntimeException rather than ignoring Continue later.
        if (context instanceof OnWelcomeInstructionsFragmentFragmentInteractionListener) {
            mListener = (OnWelcomeInstructionsFragmentFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after detach and
        // turns later Continue calls into no-ops.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to be told when the user continues past the instructions.
     */
    public interface OnWelcomeInstructionsFragmentFragmentInteractionListener {
        /**
         * Called once per Continue tap while attached; no data is passed.
         */
        void onWelcomeInstructionsFragmentContinue();
    }
}
