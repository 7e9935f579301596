package com.minotor.travelexpense2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

//This Fragment will use a webview to display the privacy policy

public class PrivacyPolicyFragment extends Fragment {

    // Privacy Policy URL
    public static String englishPolicyUrl = "http://www.policy-host.example/app/privacy_policy/Privacy Policy.htm";
    public static String chinesePolicyUrl = "http://www.policy-host.example/app/privacy_policy/Privacy Policy Chinese.htm";
    public static String displayLanguage = Locale.getDefault().getDisplayLanguage();
    public WebView webView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
//=============================================================
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
//=============================================================
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.privacy_policy_frag, container, false);

        // Read for each view, so a language changed while the process lives is followed.
        displayLanguage = Locale.getDefault().getDisplayLanguage();
        //Grab the webview object from the layout view
        webView = (WebView) view.findViewById(R.id.privacy_policy_wv);
        // Load the URL into the webview
        if (displayLanguage.equals("中文") || displayLanguage.equals("zh_TW")){
        webView.loadUrl(chinesePolicyUrl);
         }
        else{
            webView.loadUrl(englishPolicyUrl);
        }
        // Allows the webview to fill the screen width with scaling
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        return view;
    }
//=============================================================
    @Override
    public void onDetach() {
        super.onDetach();
    }

}
