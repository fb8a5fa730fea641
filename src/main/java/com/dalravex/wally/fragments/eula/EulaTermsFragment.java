package com.dalravex.wally.fragments.eula;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalravex.wally.R;

/**
 * The licence agreement (asset eula.html) in a web view with an Accept button, passed to the host,
 * which must implement {@link OnEulaTermsFragmentInteractionListener}.
 */
public class EulaTermsFragment extends Fragment {

    public static final String TAG = "EulaTermsFragment";

    private OnEulaTermsFragmentInteractionListener mListener;
    private WebView mWebView;

    public EulaTermsFragment() {
        // Required empty public constructor
    }

    public static EulaTermsFragment newInstance() {
        return new EulaTermsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eula_terms, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = view.findViewById(R.id.fragment_eula_terms_webview);
        // Links in the agreement open in this view, so back can return to it.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("file:///android_asset/eula.html");
        view.findViewById(R.id.fragment_eula_terms_button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onEulaTermsFragmentAcceptClicked();
                }
            }
        });
    }

    /**
     * Goes back one page in the web view when it can (a link in the agreement was followed) and
     * then returns true, so the host consumes the back key. Returns false otherwise.
     */
    public boolean canWebViewGoBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEulaTermsFragmentInteractionListener) {
            mListener = (OnEulaTermsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnEulaTermsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnEulaTermsFragmentInteractionListener {
        void onEulaTermsFragmentAcceptClicked();
    }
}
