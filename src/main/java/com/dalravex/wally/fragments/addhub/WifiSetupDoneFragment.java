package com.dalravex.wally.fragments.addhub;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.SplashActivity;

/**
 * End of the hub's own Wi-Fi setup pages: the hub now joins the home network. Done starts the app
 * again, as the back key of the Wi-Fi setup screen does. It uses the title, detail and button
 * layout of the sensor troubleshooting instructions.
 */
public class WifiSetupDoneFragment extends Fragment {

    public static final String TAG = "WifiSetupDoneFragment";

    public WifiSetupDoneFragment() {
        // Required empty public constructor
    }

    public static WifiSetupDoneFragment newInstance() {
        return new WifiSetupDoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sensor_troubleshooting_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.title)).setText("Your Hub is joining your Wi-Fi network.");
        ((TextView) view.findViewById(R.id.detail)).setText("Please connect your phone to your home Wi-Fi network again, then tap Done.\n\n" +
                "The LED lights on your hub will be solid orange once it is connected to the Wally cloud.");
        TextView doneButton = view.findViewById(R.id.button_done);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(getActivity(), SplashActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("WIFI SETUP");
        }
    }
}
