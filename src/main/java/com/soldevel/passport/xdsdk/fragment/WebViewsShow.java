package com.soldevel.passport.xdsdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;

/**
 * Shows the web page of its "url" argument. A page that closes itself (window.close()) ends the
 * screen, and a web payment waiting for it is told that it went through.
 */
public class WebViewsShow extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // The page must run script to call window.close(). Without JavaScript, onCloseWindow never
        // fires.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links loading inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // The delegate is cleared before it is called, so one payment is reported only
                // once. A later close finds null.
                SDKTxwyPassport.PaymentListener listener = CometOptions.m_payment_delegete;
                CometOptions.m_payment_delegete = null;
                if (listener != null) {
                    // The listener receives an empty SkuDetails with no product data.
                    listener.onPayment(new SkuDetails());
                }
                getActivity().finish();
            }
        });
        // The fragment needs arguments holding a "url" string.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }
}
