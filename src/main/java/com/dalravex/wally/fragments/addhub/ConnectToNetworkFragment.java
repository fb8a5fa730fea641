/*
 * Shows a scrollable list of Wi-Fi networks and reports the user's choice to the host activity
 * through OnConnectToNetworkFragmentInteractionListener. The list arrives as a serializable
 * argument and is unpacked into networkList in onCreate. onViewCreated attaches the RecyclerView
 * to the adapter, and the adapter reads networkList on every bind, so setNetworks can swap the
 * data later. Tapping an ordinary row reports that network with an empty password. Tapping a row
 * whose SSID contains "Other" opens a dialog instead: the user types an SSID and picks a security
 * type, plus a password unless the first type is chosen, and these are reported with otherNetwork
 * set to true.
 */
package com.dalravex.wally.fragments.addhub;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dalravex.wally.Network;
import com.dalravex.wally.R;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnConnectToNetworkFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ConnectToNetworkFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConnectToNetworkFragment extends Fragment {
    public static final String TAG = "ConnectToNetworkFragment";
    /**
     * Bundle key under which newInstance stores the network list and onCreate reads it back.
     */
    private static final String EXTRA_NETWORKS = "extra_networks";

    private OnConnectToNetworkFragmentInteractionListener mListener;

    /**
     * Backing data for the adapter. Every adapter callback reads this field directly, so whatever
     * list it points to is what the RecyclerView shows. The empty default keeps getItemCount at
     * zero until arguments or setNetworks supply real data.
     */
    ArrayList<Network> networkList = new ArrayList<>();

    public ConnectToNetworkFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the list into the fragment's arguments rather than a field, so the list is restored by
     * onCreate when the framework recreates the fragment through the empty constructor.
     */
    public static ConnectToNetworkFragment newInstance(ArrayList<Network> networks) {
        ConnectToNetworkFragment fragment = new ConnectToNetworkFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_NETWORKS, networks);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default empty list with the one passed to newInstance. The cast is
        // unchecked because the Bundle only returns a Serializable.
        networkList = (ArrayList<Network>) getArguments().getSerializable(EXTRA_NETWORKS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_to_network, container, false);
        return view;
    }

    /**
     * Points the adapter at a new list and asks for a full rebind. The adapter exists from
     * construction, so this works whether or not the view has been created yet.
     */
    public void setNetworks(ArrayList<Network> networks) {
        networkList = networks;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The adapter is created with the fragment, so a recreated view reuses the same adapter
        // and the same networkList.
        RecyclerView recyclerView = view.findViewById(R.id.fragment_connect_to_network_recycleview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Forces a rebind so the list shows whatever networkList currently holds, including data
        // set before the view existed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Path for rows picked from the scanned list: no password is asked here, so an empty string
     * and otherNetwork=false are sent. Nothing is reported while detached, because mListener is
     * then null.
     */
    private void onNetworkSelected(Network network) {
        if (mListener != null) {
            mListener.onConnectToNetworkFragmentInteraction(network,"", false);
        }
    }

    /**
     * Path for the manually entered network from the "Other" dialog, which supplies its own
     * password and sets otherNetwork to true.
     */
    private void onNetworkSelected(Network network, String password, boolean otherNetwork) {
        if (mListener != null) {
            mListener.onConnectToNetworkFragmentInteraction(network,password, otherNetwork);
        }
    }

    /**
     * Fails fast with a RuntimeException if the host does not implement the listener, so the
     * callbacks above can rely on the cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnConnectToNetworkFragmentInteractionListener) {
            mListener = (OnConnectToNetworkFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnConnectToNetworkFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means taps that arrive after detach are ignored instead of
        // reaching a stale activity.
        mListener = null;
    }

    /**
     * Single callback for both selection paths; password is empty and otherNetwork is false for a
     * row tapped in the list.
     */
    public interface OnConnectToNetworkFragmentInteractionListener {
        void onConnectToNetworkFragmentInteraction(Network network, String password, boolean otherNetwork);
    }

    /**
     * Created at field initialisation, before onCreate, so setNetworks and onViewCreated can
     * always use it.
     */
    WifiAccessPointsAdapter adapter = new WifiAccessPointsAdapter();
    private class WifiAccessPointsAdapter extends RecyclerView.Adapter<WifiAccessPointsAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_network, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each row gets its own click listener bound to the captured network, so a recycled
            // holder always reports the network it currently shows.
            final Network network = networkList.get(position);
            holder.labelTextView.setText(network.getSsid());
            // Any SSID containing "Other" is treated as the manual-entry row: it opens the dialog
            // and hides both icons, since it has no signal or security to show.
            if (network.getSsid().contains("Other")) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOtherNetworkDialog();
                    }
                });
                holder.signalStrengthImageView.setVisibility(View.GONE);
                holder.securityImageView.setVisibility(View.GONE);
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNetworkSelected(network);
                    }
                });
                holder.signalStrengthImageView.setVisibility(View.VISIBLE);
                // The lock icon is hidden when the security list is null or empty, or when its
                // first entry equals "none" in any case, e.g. ["NONE"]. Otherwise it is shown,
                // e.g. for ["WPA2"].
                holder.securityImageView.setVisibility(network.getSecurity() == null || network.getSecurity().size() == 0 || network.getSecurity().get(0).equalsIgnoreCase("none") ? View.GONE : View.VISIBLE);
                holder.signalStrengthImageView.setImageResource(getSignalStrengthDrawable(network.getSignalLevel()));
            }
        }
        /**
         * Maps a signal level string to one of four icons. Parse failures are logged to
         * Crashlytics and leave signal at 0. Because 0 > -51, an unparsable value such as "abc"
         * shows the strongest icon.
         */
        private int getSignalStrengthDrawable(String signalLevel) {
            int signal = 0;
            try {
                signal = Integer.parseInt(signalLevel);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            // Checked from strongest to weakest, so the first threshold passed wins. For example,
            // "-60" is not above -51 but is above -65, giving signal_3; "-80" falls through to
            // signal_1.
            return (signal > -51) ? R.drawable.signal_4
                    : (signal > -65) ? R.drawable.signal_3
                    : (signal > -75) ? R.drawable.signal_2
                    : R.drawable.signal_1;
        }

        @Override
        public int getItemCount() {
            // Reads the current networkList, so the count follows setNetworks without any extra
            // bookkeeping.
            return networkList.size();
        }

        /**
         * Caches the row's child views once per holder so binding does not repeat findViewById
         * calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView labelTextView;
            ImageView securityImageView;
            ImageView signalStrengthImageView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                labelTextView = itemView.findViewById(R.id.name);
                securityImageView = itemView.findViewById(R.id.security);
                signalStrengthImageView = itemView.findViewById(R.id.signal);
            }
        }
    }

    /**
     * Builds the manual network dialog from dialog_add_network. All lookups go through the
     * inflated view, which the anonymous listeners below capture, so they read the live field
     * values when tapped.
     */
    private void showOtherNetworkDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_add_network, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The spinner's first position means no security. Its choice both toggles the password
        // fields and decides whether a password is mandatory when Set is tapped.
        final AppCompatSpinner securitySpinner = view.findViewById(R.id.dialog_add_network_spinner_security);
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 hides the password label and field, and any other position shows
                // them. The spinner's initial selection also triggers this.
                if (position == 0) {
                    // None selected
                    view.findViewById(R.id.dialog_add_network_textview_passwordd).setVisibility(View.GONE);
                    view.findViewById(R.id.dialog_add_network_edittext_password).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.dialog_add_network_textview_passwordd).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.dialog_add_network_edittext_password).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Validates in order: SSID first, then password. Only when both pass is the network
        // reported and the dialog dismissed; otherwise an error is shown on the offending field
        // and the dialog stays open.
        view.findViewById(R.id.button_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace is trimmed, so an SSID of only spaces counts as empty and is
                // rejected.
                String ssid = ((AppCompatEditText)view.findViewById(R.id.dialog_add_network_edittext_ssid)).getText().toString().trim();
                if (ssid.length() == 0) {
                    ((AppCompatEditText)view.findViewById(R.id.dialog_add_network_edittext_ssid)).setError("Network name required");
                } else {
                    String password = ((AppCompatEditText)view.findViewById(R.id.dialog_add_network_edittext_password)).getText().toString().trim();
                    int security = securitySpinner.getSelectedItemPosition();
                    // A password is only required when a security type other than position 0 is
                    // chosen. With position 0, an empty or hidden password field still passes, and
                    // its trimmed text is sent anyway.
                    if (security == 0 || password.length() != 0) {

                        Network network = new Network();
                        network.setSsid(ssid);

                        // The security list carries the spinner item's display text as its single
                        // entry, matching the list shape the row binding reads.
                        ArrayList<String> securityArray = new ArrayList<String>();
                        securityArray.add(securitySpinner.getSelectedItem().toString());
                        network.setSecurity(securityArray);
                        onNetworkSelected(network, password, true);
                        dialog.dismiss();
                    } else {
                        ((AppCompatEditText)view.findViewById(R.id.dialog_add_network_edittext_password)).setError("Password required");
                    }
                }
            }
        });
    }
}
