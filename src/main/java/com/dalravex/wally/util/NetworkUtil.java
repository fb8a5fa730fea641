package com.dalravex.wally.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.InputStream;

import retrofit.RetrofitError;

public class NetworkUtil {

    public static NetworkState getNetworkState(Context context) {
        NetworkState state = NetworkState.NOT_CONNECTED;
        final ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_BLUETOOTH:
                    state = NetworkState.WIFI;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    state = NetworkState.MOBILE;
                    break;

                default:
                    state = NetworkState.MOBILE;
            }
        }
        return state;

    }

    public static enum NetworkState {
        NOT_CONNECTED,
        MOBILE,
        WIFI
    }

    public static String getErrorMessage(SpiceException exception, String defaultMessage) {
        String errorMessage = "";
        try {
            InputStream inputStream = ((RetrofitError) exception.getCause()).getResponse().getBody()
                .in();
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            errorMessage = new String(buffer);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = defaultMessage;
        }
        return errorMessage;
    }

    public static int getStatusCode(SpiceException spiceException) {
        int statusCode = 0;
        if (spiceException != null && spiceException.getCause() != null) {
            if (spiceException.getCause() instanceof RetrofitError) {
                RetrofitError error = (RetrofitError) spiceException.getCause();
                if (error.getResponse() != null) {
                    statusCode = error.getResponse().getStatus();
                }
            }
        }
        return statusCode;
    }
}
