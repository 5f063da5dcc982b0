package io.valralor.android.dev.reader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.valralor.android.dev.reader.Entities.EntityIssue;
import io.valralor.android.dev.reader.Entities.EntityIssuePage;
import io.valralor.android.mwDev.R;

/**
 * One reader page: the page of ActReader's issue at the 0-based "pageNumber" argument, shown in a
 * WebView as replica or reflow HTML, with JSInterfaceReader as WAI for the page markers.
 */
public class FragReaderPage extends Fragment {

    // logging tag
    private static final String TAG = "FragReaderPage";

    private int pageNumber;
    private WebView webView;

    private OnFragmentInteractionListener mListener;

    public FragReaderPage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt("pageNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader_page, container, false);
        webView = (WebView) view.findViewById(R.id.webViewReaderPage);
        webView.getSettings().setJavaScriptEnabled(true);
        // marker icons are assets (file:///android_asset/...)
        webView.getSettings().setAllowFileAccess(true);
        // The second parameter will create a variable accessible from JS
        webView.addJavascriptInterface(new JSInterfaceReader(getActivity()), "WAI");
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mListener != null) {
                    mListener.onWebviewInteraction();
                }
                return false;
            }
        });

        ActReader activity = (ActReader) getActivity();
        EntityIssue issue = activity.issue;
        // A page restored by the fragment manager before the issue is loaded stays empty; the
        // reader builds new pages once the issue arrives.
        if (issue != null) {
            EntityIssuePage page = issue.pages.get(pageNumber);
            String html;
            if (issue.isReflow != 0) {
                // The reader's colour is read from its preferences: the pages are built before
                // ActReader sets its color field from them.
                String color = activity.getSharedPreferences(ActReader.PREFERENCES_READER, Context.MODE_PRIVATE).getString("color", "white");
                html = GeneratorPageReflow.getHTML(pageNumber, issue.head, issue.bodyStart, issue.bodyEnd, page, color);
            } else {
                html = GeneratorPageReplica.getHTML(pageNumber, page, issue.screenWidth, issue.screenHeight);
            }
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onWebviewInteraction();
    }
}
