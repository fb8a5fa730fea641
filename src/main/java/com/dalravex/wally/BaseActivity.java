/*
 * Base for all screens. While the screen is resumed, a handler on the shared bus turns server
 * error events and NoNetworkException events into alert dialogs. Two flags control display:
 * mIsRunning, set between onResume and onPause, and mIsShowingDialog. A dialog appears only when
 * the screen is running and no other error dialog is open.
 */
package com.dalravex.wally;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.octo.android.robospice.exception.NoNetworkException;
import com.dalravex.wally.services.ServerErrorEvent;
import com.dalravex.wally.util.BusProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;

public class BaseActivity extends AppCompatActivity {
    /**
     * The shared bus from BusProvider; subclasses also register and post on it.
     */
    protected Bus eventBus = BusProvider.getInstance();

    private ServerErrorHandler serverErrorHandler;

    /**
     * True from show until the dialog is dismissed with OK or cancelled, so at most one error
     * dialog is open at a time.
     */
    private boolean mIsShowingDialog;
    /**
     * Read by subclasses to avoid fragment transactions while paused.
     */
    protected boolean mIsRunning = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRunning = true;

        serverErrorHandler = new ServerErrorHandler();
        // Registered here and unregistered in onPause, so error events posted while the screen is
        // paused are not shown by it.
        eventBus.register(serverErrorHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsRunning = false;

        eventBus.unregister(serverErrorHandler);
    }

    private void showServerErrorAlert(ServerErrorEvent event) {
        // Only HTTP 500, 502 and 503 produce a dialog; a code such as 404 falls to the default.
        switch (event.getCode()) {
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                showErrorDialog(getString(R.string.l_server_error_title),
                        getString(R.string.l_server_error_internal));
                break;
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                showErrorDialog(getString(R.string.l_server_error_title),
                        getString(R.string.l_server_error_bad_gateway));
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                showErrorDialog(getString(R.string.l_server_error_title),
                        getString(R.string.l_server_error_unavailable));
                break;
            default:
                // In an unknown case, don't display an error.
                break;
        }
    }

    private void showNoNetworkErrorAlert() {
        showErrorDialog(getString(R.string.l_no_connectivity_title), getString(R.string.l_no_connectivity));
    }

    private void showErrorDialog(String title, String message) {
        // For example, a 503 arriving while a 500 dialog is still open is dropped instead of
        // stacking a second dialog.
        if (!mIsShowingDialog & mIsRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.l_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // OK, like the back key or a tap outside below, clears the flag that blocks
                    // further dialogs.
                    mIsShowingDialog = false;
                }
            });
            // Back or a tap outside cancels the dialog instead of clicking OK, so the flag must be
            // cleared here too.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mIsShowingDialog = false;
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            // Set only after show, and only on this branch, so a dropped request leaves the flag
            // unchanged.
            mIsShowingDialog = true;
        }
    }

    private class ServerErrorHandler {
        @Subscribe
        public void onServerError(ServerErrorEvent event) {
            showServerErrorAlert(event);
        }

        @Subscribe
        public void onNoNetworkException(NoNetworkException event) {
            showNoNetworkErrorAlert();
        }
    }
}
