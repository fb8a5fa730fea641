package com.dalravex.wally.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalravex.wally.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EulaUtil {
    public static interface EulaCallback {
        void onEulaAccepted();
        void onEulaRejected();
    }

    private final String PREFERENCE_EULA_VERSION_SHOWN = "eula_version_shown";
    Activity context;

    public EulaUtil(Activity context) {
        this.context = context;
    }

    /**
     * Method to check if eula has already been accepted or not
     * @return true if accepted, false otherwise
     */
    public boolean isEulaAccepted() {
        String versionShown = PreferenceUtil.getInstance().getString(context, PREFERENCE_EULA_VERSION_SHOWN, "0.0");
        String versionToShow =  context.getString(R.string.eula_version);
        return versionShown.equalsIgnoreCase(versionToShow);
    }

    public void showEula() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_eula, null);
        TextView tv = view.findViewById(R.id.textView);
        tv.setText(getEula());
        tv.setLinkTextColor(context.getResources().getColor(R.color.orange_dark));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(view);

        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((EulaCallback)context).onEulaAccepted();
                PreferenceUtil.getInstance().saveString(context, PREFERENCE_EULA_VERSION_SHOWN, context.getString(R.string.eula_version));
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((EulaCallback)context).onEulaRejected();
            }
        });

        builder.create().show();
    }

    private Spanned getEula() {
        StringBuilder buf = new StringBuilder();
        InputStream inputStream;
        BufferedReader in;
        String str;
        try {
            inputStream = context.getAssets().open("eula.html");
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Html.fromHtml(buf.toString());

    }
}
