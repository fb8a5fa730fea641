/*
 * Displays a progress screen whose content is fixed when the fragment is created: whether a
 * progress bar and a hub image are visible, plus a previous and a current status message.
 * newInstance stores the four values in the arguments, onCreate reads them, and onViewCreated
 * applies them to the views. The class has no listener and no method to change these values
 * afterwards.
 */
package com.dalravex.wally.fragments.addhub;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalravex.wally.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InstallHubProgressFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InstallHubProgressFragment extends Fragment {
    public static final String TAG = "InstallHubProgressFragment";

    private static final String EXTRA_PROGRESSBAR_VISIBILITY = "extra_progressbar_visibility";
    private static final String EXTRA_HUB_BACK_IMAGE_VISIBILITY = "extra_hub_back_image_visibility";
    private static final String EXTRA_MESSAGE_PREVIOUS = "extra_message_previous";
    private static final String EXTRA_MESSAGE_CURRENT = "extra_message_current";

    /**
     * The four fields mirror the four argument keys one to one and are set only in onCreate. They
     * are then applied once in onViewCreated.
     */
    private boolean showProgressBar;
    private boolean showHubBackImage;
    private String previousStatus;
    private String currentStatus;

    private ImageView hubBackImageview;

    public InstallHubProgressFragment() {
        // Required empty public constructor
    }

    /**
     * Both messages may be null; onViewCreated shows a null as an empty string.
     */
    public static InstallHubProgressFragment newInstance(boolean showProgressBar, boolean showHubBackImage, String previousStatus, String currentStatus) {
        InstallHubProgressFragment fragment = new InstallHubProgressFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_PROGRESSBAR_VISIBILITY, showProgressBar);
        args.putBoolean(EXTRA_HUB_BACK_IMAGE_VISIBILITY, showHubBackImage);
        args.putString(EXTRA_MESSAGE_PREVIOUS, previousStatus);
        args.putString(EXTRA_MESSAGE_CURRENT, currentStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean returns false when a key is missing, so a fragment created without these
        // arguments hides both the progress bar and the image.
        showProgressBar = getArguments().getBoolean(EXTRA_PROGRESSBAR_VISIBILITY);
        showHubBackImage = getArguments().getBoolean(EXTRA_HUB_BACK_IMAGE_VISIBILITY);
        previousStatus = getArguments().getString(EXTRA_MESSAGE_PREVIOUS);
        currentStatus = getArguments().getString(EXTRA_MESSAGE_CURRENT);
    }

    @Override
    public void onStop() {
        // Adds nothing beyond the superclass behaviour.
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_install_hub_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hubBackImageview = view.findViewById(R.id.fragment_install_hub_progress_imageview_hub_back);
        // GONE rather than INVISIBLE, so a hidden image takes no space in the layout.
        hubBackImageview.setVisibility(showHubBackImage ? View.VISIBLE : View.GONE);
        TextView statusCurrentTextView = view.findViewById(R.id.fragment_install_hub_progress_textview_state_current);
        TextView statusPreviousTextView = view.findViewById(R.id.fragment_install_hub_progress_textview_state_previous);
        // Null messages are stored back as empty strings, which leaves their TextViews blank.
        if (previousStatus == null) previousStatus = "";
        if (currentStatus == null) currentStatus = "";
        statusPreviousTextView.setText(previousStatus);
        statusCurrentTextView.setText(currentStatus);
        ProgressBar progressBar = view.findViewById(R.id.fragment_install_hub_progressbar);
        // Shown or removed from layout according to the flag passed to newInstance.
        progressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
    }
}
