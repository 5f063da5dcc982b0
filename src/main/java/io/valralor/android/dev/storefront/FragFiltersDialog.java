/*
 * Dialog that lets the user pick values for the activity's list-type filters and hands the choice
 * back as JSON. loadFilters reads ActMain.filters and adds a caption and a Spinner for each entry
 * of type "list", with an "all" choice first and the spinner id set to the filter's index. On OK,
 * closeDialog turns each non-"all" selection into an EntityIssueFilterSend, stores the serialized
 * list in ActMain.filterJSON, calls the target fragment's onActivityResult and dismisses. The host
 * must be ActMain and a target fragment must be set.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.reader.Entities.EntityIssueFilterSend;
import io.valralor.android.mwDev.R;

import java.util.ArrayList;
import java.util.List;

public class FragFiltersDialog extends AppCompatDialogFragment {
	private static final String TAG = "FragFiltersDialog";
	List<Spinner> spinners = new ArrayList<Spinner>();

	public static FragFiltersDialog newInstance() {
		FragFiltersDialog fragment = new FragFiltersDialog();
		return fragment;
	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.storefront_filters, container, false);
		getDialog().setTitle(
			App.getContext().getString(R.string.filters));
		Button btnOK = (Button) view.findViewById(R.id.button_filter_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		loadFilters(view);
		return view;
	}

	private void closeDialog() {
		ActMain activity = (ActMain)getActivity();
		List<EntityIssueFilterSend> sendFilters = new ArrayList<EntityIssueFilterSend>();
		for(int i=0;i<this.spinners.size();i++) {
			// With an ArrayAdapter the item id equals the row position; row 0 is the prepended
			// "all" entry, so row 2 picks valueArray[1].
			long position = this.spinners.get(i).getSelectedItemId();
			// The view id is the filter's index in activity.filters, set in loadFilters, which
			// keeps the mapping right when non-list filters are skipped.
			int filterID = this.spinners.get(i).getId();
			if(position != 0) {
				EntityIssueFilterSend sendFilter = new EntityIssueFilterSend();
				sendFilter.ident = activity.filters[filterID].ident;
				sendFilter.value = "" + activity.filters[filterID].valueArray[(int)position-1].id;
				sendFilters.add(sendFilter);
			}
		}
		Gson gson = new Gson();
		// The selection travels through the activity's field; the target fragment only gets
		// RESULT_OK with the activity's intent.
		activity.filterJSON = gson.toJson(sendFilters);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
		dismiss();
	}

	private void loadFilters(View view) {
		ActMain activity = (ActMain)getActivity();
		LinearLayout holder = (LinearLayout)view.findViewById(R.id.filter_holder);
		for(int i=0;i<activity.filters.length;i++) {
			// Filters of any other type get no spinner and so are never sent.
			if(activity.filters[i].type.equals("list")) {
				ArrayList<String> spinnerArray = new ArrayList<String>();
				spinnerArray.add(App.getContext().getString(R.string.filters_all));

				for(int j=0;j < activity.filters[i].valueArray.length;j++) {
					spinnerArray.add(activity.filters[i].valueArray[j].name);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
				TextView textView = new TextView(getActivity());
				textView.setText(activity.filters[i].caption);
				holder.addView(textView, params);
				Spinner spinner = new Spinner(getActivity());
				// closeDialog uses this id to find the filter in activity.filters again.
				spinner.setId(i);
				holder.addView(spinner, params);
				spinners.add(spinner);
				ArrayAdapter<String> arrayAdapter
						= new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
				arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(arrayAdapter);
			}
		}
	}


	public class JsonFilters {
		public String[] message;
	}
}
