/*
 * Shows one storefront section as backend-supplied HTML in a WebView inside a pull-to-refresh
 * container. The section's title and category id come from the fragment arguments in onCreate.
 * onCreateView sets up the WebView and starts the first download; later downloads come from a
 * swipe, or from onResume once more than an hour has passed since the last request. downloadHTML
 * posts a ProtectedRequest through the shared Downloader, and on success parseSectionData maps the
 * JSON result to an EntitySection and loads its html. The attaching context must implement
 * OnWebFragmentInteractionListener, and onButtonPressed forwards URIs to it.
 */
package io.valralor.android.dev.sectionMoments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.sectionMoments.Entities.EntitySection;
import io.valralor.android.dev.storefront.JSInterfaceStorefront;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

public class FragSectionMoments extends Fragment {
	private static final String TAG = "FragSectionMoments";
	private static final String SECTION_METHOD = "getHomePage";
	public static final String ARG_TITLE = "title";
	public static final String ARG_ID = "id";
	private String title;
	private String id;

	private Downloader downloader;

	// Behaviour
	private ProgressBar progress;
	private SwipeRefreshLayout swipeContainer;
	private long timeLoaded; // network must be fetched if now-timeLoaded > 1h

	private OnWebFragmentInteractionListener mListener;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, so the fragment has to be created with a Bundle,
		// as AdapterStorefrontMoments.setItems does; a missing ARG_ID key leaves id null and the
		// URL then carries categoryId=null.
		this.title = getArguments().getString(ARG_TITLE);
		this.id = getArguments().getString(ARG_ID);
		downloader = Downloader.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		long time = System.currentTimeMillis();
		// 1000 * 60 * 60 is 3,600,000 ms. onCreateView's download stamps timeLoaded just before
		// the first onResume, so a new fragment does not fetch twice; a resume two hours later
		// sees a difference of about 7,200,000 and refetches.
		if (time - this.timeLoaded > 1000 * 60 * 60) {
			downloadHTML();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_moments_webview, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// The second parameter will create a variable accessible from JS
		webView.addJavascriptInterface(new JSInterfaceStorefront(getActivity()), "WAI");
		// Remote WebView debugging is switched on only for debuggable builds, and only from KITKAT
		// on, where setWebContentsDebuggingEnabled exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ((0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				downloadHTML();
			}
		});
		// Each call of onCreateView starts a fetch, and this also sets timeLoaded before onResume
		// compares against it.
		downloadHTML();
		return view;
	}

	public String getTitle() {
		return this.title;
	}

	public String getID() {
		return this.id;
	}

	public void downloadHTML() {
		// The time is stamped when the request is sent, not when it succeeds, so a failed fetch
		// also holds off the hourly refetch in onResume.
		this.timeLoaded = System.currentTimeMillis();
		String url = getResources().getString(R.string.url_backend) + SECTION_METHOD; //url

		// The result looks like
		// <url_backend>getHomePage?categoryId=<id>&<App.screenURLparams>&lang=<locale>, with id
		// appended as is.
		url += "?categoryId=" + this.id;
		url += "&" + App.screenURLparams + "&lang=" + App.getLocale();
		Log.e(TAG, "url: " + url);
		// Volley later calls one of the two listeners, which use progress, swipeContainer and
		// webView as set up in onCreateView; both clear the loading indicators.
		ProtectedRequest req = new ProtectedRequest(url, Request.Method.POST, null, null,
				new Response.Listener<EntityJsonRpcResponse>() {
					@Override
					public void onResponse(EntityJsonRpcResponse response) {
						progress.setVisibility(View.GONE);
						swipeContainer.setRefreshing(false);
						// A response without a result only clears the indicators and leaves the
						// current page in place.
						if (response.result != null) {
							parseSectionData(response.result);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progress.setVisibility(View.GONE);
						swipeContainer.setRefreshing(false);
						Log.e(TAG, "response error: " + error.toString());
					}
				});
		downloader.add(req);
	}
	private void parseSectionData(JsonElement je) {
		try {
			Gson gson = new Gson();
			// Gson maps the object's title and html keys onto EntitySection; a JSON null yields a
			// null section, and any mapping exception is caught below and only logged.
			EntitySection section = gson.fromJson(je, EntitySection.class);

			if(section != null) {
				// Relative URLs in the HTML resolve against the given base URL; the final null
				// means no history URL is recorded.
				webView.loadDataWithBaseURL("http://a", section.html, "text/html", "UTF-8", null);
			} else {
				Log.e(TAG, "section data IS NULL !");
			}
		} catch (Exception e) {
			Log.e(TAG, "parse error: " + e.toString());
		}
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onWebFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that lacks the listener makes attach throw at once, so every activity showing
		// this fragment must implement the interface.
		if (context instanceof OnWebFragmentInteractionListener) {
			mListener = (OnWebFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnWebFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that onButtonPressed after detachment does nothing instead of calling the old
		// activity.
		mListener = null;
	}

	public interface OnWebFragmentInteractionListener {
		void onWebFragmentInteraction(Uri uri);
	}

}
