/*
 * Shows the storefront issue list, loaded from the backend getStorefront call along with any
 * filter JSON held by ActMain. The list reloads on pull-to-refresh and on OK results from the
 * details and filter dialogs. Each response is parsed with Gson into storefront, issues outside
 * the configured app version range are dropped, and the adapter, header image and filter menu are
 * rebuilt from it. Tapping an issue opens it in the reader when it is downloadable and shows the
 * details dialog otherwise, while long-press always shows details. The fragment reads and writes
 * ActMain's filter state, filter list, multiIssue flag and pending notification issue id.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.storefront.Entities.EntityFilterItem;
import io.valralor.android.dev.storefront.Entities.EntityStorefront;
import io.valralor.android.dev.storefront.Entities.EntityStorefrontIssue;
import io.valralor.android.dev.utils.Strings;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

import java.util.HashMap;
import java.util.Iterator;

public class FragStorefront extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "FragStorefront";

	/**
	 * Request codes that onActivityResult uses to tell which child finished; READER_REQUEST_ID is
	 * public because FragIssueDetails also starts the reader with it.
	 */
	private static final int ISSUE_DETAILS_DIALOG_REQUEST_ID = 2174;
	private static final int FILTERS_DIALOG_REQUEST_ID = 2175;
	public static final int READER_REQUEST_ID = 2176;

	private OnFragmentInteractionListener listener;

	private Downloader downloader;
	private ListAdapter adapter;
	private AbsListView listView;
	private ProgressBar progressBar;
	private SwipeRefreshLayout swipeView;

	/**
	 * Last parsed storefront; it is null until the first response parses, and header clicks before
	 * then are caught by that listener's try block.
	 */
	private EntityStorefront storefront;

	private ImageView imageStorefrontHeader;
	/**
	 * Source of the header image last loaded; setStorefrontHeader compares against it so a reload
	 * with the same src does not fetch the image again.
	 */
	private String previousStorefrontHeaderSrc = null;

	private static final String STOREFRONT_METHOD = "getStorefront";
	private MenuItem menuItemFilter;

	public FragStorefront() {
	}

	public static FragStorefront newInstance() {
		FragStorefront fragment = new FragStorefront();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The downloader must exist before loadStorefrontData queues a request; loading starts
		// here, before onCreateView builds the views that the callbacks update.
		downloader = Downloader.getInstance(getActivity().getApplicationContext());
		loadStorefrontData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_storefront, container, false);


		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		listView = (AbsListView)view.findViewById(android.R.id.list);

		// Set OnItemClickListener so we can be notified on item clicks
		listView.setOnItemClickListener(this);
		// Long-press details are registered only when the storefront_longpress resource flag is
		// true.
		if( getResources().getBoolean(R.bool.storefront_longpress) ) {
			listView.setOnItemLongClickListener(this);
		}


		swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		swipeView.setColorScheme(R.color.primary, R.color.primary);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeView.setRefreshing(true);
				loadStorefrontData();
			}
		});

		imageStorefrontHeader = (ImageView) view.findViewById(R.id.storefrontHeader);
		imageStorefrontHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// An open_issue header opens the matching issue from the loaded list; any
					// other type with an href is handed to a view intent. Any exception, such as
					// storefront still being null, is logged instead of thrown.
					if (storefront.storefrontHeader != null) {
						if( storefront.storefrontHeader.headerType.equals("open_issue")) {
							openIssueByUDID(storefront.storefrontHeader.magazineIssueUDID);
						} else {
							if(storefront.storefrontHeader.href != null ){
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storefront.storefrontHeader.href));
								getActivity().startActivity(intent);
							}
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error on storefrontheader click: " + ex.getMessage());
				}
			}
		});


		return view;
	}

	private void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}



	public void loadStorefrontData() {

		// The cast requires ActMain as host; its filterJSON, when set, is posted as the filter
		// parameter.
		ActMain activity = (ActMain) getActivity();

		String url = getResources().getString(R.string.url_backend)+STOREFRONT_METHOD;
		// Example: url_backend + "getStorefront?" + the screen parameters + "&lang=en".
		url = url+"?"+App.screenURLparams+"&lang="+App.getLocale();


		HashMap<String, String> postParams = new HashMap<>();
		if(activity.filterJSON != null) {
			postParams.put("filter", activity.filterJSON);
		}

		ProtectedRequest req = new ProtectedRequest(
				url,
				Request.Method.POST,
				null,
				postParams,
				new Response.Listener<EntityJsonRpcResponse>() {
					@Override
					public void onResponse(EntityJsonRpcResponse response) {
						// Both callbacks hide the progress bar and stop the refresh spinner, so
						// neither outcome leaves the spinner running.
						hideProgressBar();
						swipeView.setRefreshing(false);

						// A null result leaves the previous list and header unchanged.
						if(response.result != null) {
							// save JSON response to cache
							saveToCache(response.result.toString());

							// parse and load content to GUI
							parseStorefrontData(response.result);

						}


					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgressBar();
						Log.e(TAG, "response error: "+ error.toString());
						swipeView.setRefreshing(false);
						// The return value is ignored, so whatever list was shown before stays on
						// screen.
						readFromCache();
					}
				});
		downloader.add(req);
	}


	private String getKey() {
		String key = "storefront";

		return key;
	}


	// Caching is not implemented; always reports failure.
	private boolean readFromCache() {
		boolean success = false;

		return success;
	}

	// Caching is not implemented; always reports failure.
	private boolean saveToCache(String jsonResponse) {
		boolean status = false;

		return status;
	}

	/**
	 * Removes in place each issue whose appVersion lies outside the inclusive range from
	 * app_version_min to app_version_max; with range 3 to 5, versions 3 and 5 stay while 2 and 6
	 * go. It runs before the adapter is built, because click positions index into this same list.
	 */
	private void preprocessIssues() {
		int minVersion = getResources().getInteger(R.integer.app_version_min);
		int maxVersion = getResources().getInteger(R.integer.app_version_max);

		// drop issues outside the supported app version range
		Iterator<EntityStorefrontIssue> iterator = storefront.issues.iterator();
		while(iterator.hasNext()) {
			EntityStorefrontIssue issue = iterator.next();

			if( issue.appVersion >= minVersion && issue.appVersion <= maxVersion) {
				continue;
			} else {
				iterator.remove();
			}
		}
	}


	/**
	 * Any exception, including a null storefrontHeader, is logged and the current header image is
	 * kept.
	 */
	private void setStorefrontHeader() {
		try {
			// check if we should update the storefront header (if src is different)
			if( storefront.storefrontHeader.src != null && ! Strings.compare(previousStorefrontHeaderSrc, storefront.storefrontHeader.src)) {
				previousStorefrontHeaderSrc = storefront.storefrontHeader.src;
				Glide.with(getActivity()).load(storefront.storefrontHeader.src).into(imageStorefrontHeader);
			}
		} catch (Exception e) {
			Log.e(TAG, "error storefront header "+e.toString());
		}
	}

	/**
	 * Parses the response into storefront and rebuilds the list from it. A null result or a parse
	 * failure is only logged, and the previous adapter stays in place.
	 */
	private void parseStorefrontData(JsonElement je) {
		try {
			Gson gson = new Gson();
			storefront = gson.fromJson(je, EntityStorefront.class);

			if(storefront != null) {
				preprocessIssues();
				adapter = new AdapterStorefrontIssues(getActivity(), storefront.issues);
				((AdapterView<ListAdapter>) listView).setAdapter(adapter);

				setStorefrontHeader();

				// A positive multiIssue marks the host as multi-issue and fetches the filter list,
				// whose handler then shows the filter menu item.
				if( storefront.multiIssue > 0 ) {
					((ActMain)getActivity()).multiIssue = true;
					getFilters();
				}

				// Runs after the list is built so that a notification's issue id can be found in
				// storefront.issues.
				checkIfOpenedFromNotification();

			} else {
				Log.e(TAG, "storefront data IS NULL !");
			}
		} catch(Exception e) {
			Log.e(TAG, "parse error: "+e.toString());
		}
	}

	public void checkIfOpenedFromNotification() {
		ActMain activity = (ActMain) getActivity();
		// -1 means no pending issue; the id is reset after one use so later reloads do not open it
		// again.
		if( activity.openIssueID != -1) {
			openIssueByUDID(activity.openIssueID);
			activity.openIssueID = -1;
		}
	}


	public void getFilters() {

		String lang = App.getLocale();
		String url = getResources().getString(R.string.url_backend);

		// Example: url_backend + "getFilter?lang=en".
		url += "getFilter?lang="+lang;

		ProtectedRequest req = new ProtectedRequest(
				url,
				Request.Method.GET,
				null,
				null,
				new Response.Listener<EntityJsonRpcResponse>() {
					@Override
					public void onResponse(EntityJsonRpcResponse response) {
						if( response.result == null ) {
							// The error code from the response is mapped to a message by CommError
							// and shown as a long toast.
							Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
						} else {
							parseFilters(response.result);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "error message: "+CommError.volleyErrorToString(error));
					}
				});
		downloader.add(req);

	}

	private void parseFilters(JsonElement resultElement) {

		try {
			Gson gson = new Gson();

			// Stores the parsed filters on ActMain and then shows the filter menu item; any
			// exception is logged rather than thrown.
			EntityFilterItem[] filters = gson.fromJson(resultElement, EntityFilterItem[].class);
			((ActMain)getActivity()).filters = filters;

			menuItemFilter.setVisible(true);

		} catch(Exception e) {
			Log.e(TAG, "parse filters error: "+e.toString()+" "+e.getLocalizedMessage()+" "+e.getStackTrace().toString());
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Long issueUDID = adapter.getItemId(position);

		// The position indexes storefront.issues directly, which lines up with the adapter because
		// the adapter was built from that same list.
		EntityStorefrontIssue issue = storefront.issues.get(position);

		openIssue(issue);
	}


	/**
	 * Scans all issues and opens every one whose magazineIssueUDID matches; with no match nothing
	 * happens.
	 */
	public void openIssueByUDID(int magazineIssueUDID) {
		int size = storefront.issues.size();
		for (int i=0; i < size ; i++ ) {
			if( magazineIssueUDID == storefront.issues.get(i).magazineIssueUDID ) {
				EntityStorefrontIssue issue = storefront.issues.get(i);
				openIssue(issue);
			}
		}
	}

	/**
	 * Downloadable issues go straight to the reader, others to the details dialog. Books show
	 * issue number over magazine title, style 1 shows magazine title over issue number, and any
	 * other style shows the retailer over the issue number.
	 */
	private void openIssue(EntityStorefrontIssue issue) {
		if(issue.canDownload) {
			String title;
			String subtitle;

			int itemStyle = App.getContext().getResources().getInteger(R.integer.storefront_item_style);
			if(issue.isBook == 1) {
				title = issue.magazineIssueNumber;
				subtitle = issue.magazineTitle;
			} else {
				if( itemStyle == 1) {
					title = issue.magazineTitle;
					subtitle = issue.magazineIssueNumber;
				} else {
					title = issue.retailer;
					subtitle = issue.magazineIssueNumber;
				}
			}
			Intent intent = new Intent(getActivity(), ActReader.class);
			intent.putExtra("id", issue.magazineIssueUDID);
			intent.putExtra("title", title);
			intent.putExtra("subtitle", subtitle);
			startActivityForResult(intent, READER_REQUEST_ID);
		} else {
			displayDetails(issue);
		}
	}


	private void displayDetails(EntityStorefrontIssue issue) {

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = FragIssueDetails.newInstance();
		// Targeting this fragment lets FragIssueDetails report a completed purchase back under
		// ISSUE_DETAILS_DIALOG_REQUEST_ID.
		newFragment.setTargetFragment(FragStorefront.this, ISSUE_DETAILS_DIALOG_REQUEST_ID);
		Bundle args = new Bundle();
		args.putString("title", issue.magazineIssueNumber + " "+issue.magazineTitle);
		args.putLong("id", issue.magazineIssueUDID);
		// This second title replaces the combined value put two lines above, so the dialog
		// receives only magazineTitle and builds its own combined title from issue and title.
		args.putString("title", issue.magazineTitle);
		args.putString("issue", issue.magazineIssueNumber);
		args.putString("releaseDate", issue.releaseDate);
		args.putString("thumb", issue.frontPageURL);
		args.putString("price", issue.price);
		args.putString("currency", issue.currency);
		args.putBoolean("hasTeaser", issue.hasTeaser);
		args.putBoolean("canDownload", issue.canDownload);

		newFragment.setArguments(args);

		newFragment.show(ft, "dialog");
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Long-press always shows details, even for downloadable issues; returning true consumes
		// the event.
		EntityStorefrontIssue issue = storefront.issues.get(position);
		displayDetails(issue);

		return true;
	}




	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// An OK from either dialog triggers a full storefront reload; other result codes are
		// ignored.
		if (requestCode == ISSUE_DETAILS_DIALOG_REQUEST_ID) {
			if (resultCode == Activity.RESULT_OK) {
				loadStorefrontData();
			}
		}
		if (requestCode == FILTERS_DIALOG_REQUEST_ID ) {
			if (resultCode == Activity.RESULT_OK) {
				loadStorefrontData();
			}
		}

		if (requestCode == READER_REQUEST_ID ) {
			if (resultCode == Activity.RESULT_OK) {
				// A reader that finishes OK with restart set and an id other than -1 reopens that
				// issue; the long id is narrowed to int for the lookup.
				boolean restart = intent.getBooleanExtra("restart", false);
				long id = intent.getLongExtra("id", -1);
				if(restart && id != -1 ) {
					openIssueByUDID((int) id);
				}
			}
		}
	}

	/**
	 * Only a TextView empty view receives the text; any other empty view, or none, is left alone.
	 */
	public void setEmptyText(CharSequence emptyText) {
		View emptyView = listView.getEmptyView();

		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}

	public void onSelectedFilters() {
		Log.e(TAG, "SelectedFilters");
	}

	public interface OnFragmentInteractionListener {
		void onStorefrontItemInteraction(String id);
	}

	/**
	 * Reports a "Storefront" screen view to the app tracker each time the fragment starts.
	 */
	private void sendScreenView() {
		Tracker appTracker = ((App)getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		appTracker.setScreenName("Storefront");
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}


	@Override
	public void onStart() {
		super.onStart();
		sendScreenView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}


	/**
	 * menuItemFilter is kept so parseFilters can show it later; it starts hidden unless ActMain
	 * already has multiIssue set.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.storefront, menu);

		// hide filters if not available
		menuItemFilter = menu.findItem(R.id.action_filter);
		ActMain activity = (ActMain) getActivity();
		if( !activity.multiIssue) {
			menuItemFilter.setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == R.id.action_filter) {
			openFilters();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the filters dialog with this fragment as target; an OK from it reloads the storefront
	 * in onActivityResult.
	 */
	private void openFilters() {

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("filters");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = FragFiltersDialog.newInstance();
		newFragment.setTargetFragment(FragStorefront.this, FILTERS_DIALOG_REQUEST_ID);
		Bundle args = new Bundle();

		newFragment.setArguments(args);

		newFragment.show(ft, "filters");
	}
}
