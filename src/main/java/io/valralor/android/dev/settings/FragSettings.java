/*
 * Settings screen with a push-notification checkbox and, when more than one language is
 * configured, a radio group of locales. The checkbox listener compares each change against
 * pushNotificationState, which onResume refreshes from gcm.checkEnabled(), and calls registerGCM
 * or unregisterGCM only on a real change. Picking a locale stores it through App.setLocale and
 * restarts the app's launch activity. onStart reports a "Settings" screen view to the analytics
 * tracker, and the host activity must implement OnFragmentInteractionListener.
 */
package io.valralor.android.dev.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.valralor.android.dev.App;
import io.valralor.android.dev.push.GCM;
import io.valralor.android.mwDev.R;

public class FragSettings extends Fragment {
	private static final String TAG = "FragSettings";
	private OnFragmentInteractionListener mListener;

	/**
	 * Mirrors the last known checkbox state, so the setChecked calls made here and in
	 * pushNotificationCheckboxDisplayState do not cause a second register or unregister.
	 */
	private boolean pushNotificationState;
	private CheckBox pushNotifications;
	private GCM gcm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		initLanguages(v);
		pushNotifications = (CheckBox) v.findViewById(R.id.settingsPushNotifications);
		pushNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Example: onResume finds checkEnabled() == 1, sets the flag true and checks the
				// box; the callback then sees true == true and does nothing. A later tap that
				// unchecks the box differs, so unregisterGCM runs.
				if(pushNotificationState != isChecked) {
					Log.e(TAG, "state: " + pushNotifications.isChecked() + " | " + isChecked);
					if(isChecked) {
						pushNotificationState = true;
						pushNotifications.setChecked(true);
						gcm.registerGCM();
					} else {
						pushNotificationState = false;
						pushNotifications.setChecked(false);
						gcm.unregisterGCM();
					}
				}
			}
		});
		// gcm is created before onCreateView returns, so it exists by the time onResume and any
		// user tap use it.
		gcm = new GCM(getActivity());
		return v;
	}

	@Override
	public void onResume () {
		super.onResume();
		pushNotificationCheckboxDisplayState();
	}

	private void pushNotificationCheckboxDisplayState() {
		// Only a return of exactly 1 counts as enabled; any other value shows the box unchecked.
		if(gcm.checkEnabled() == 1) {
			pushNotificationState = true;
			pushNotifications.setChecked(true);
		} else {
			pushNotificationState = false;
			pushNotifications.setChecked(false);
		}
	}

	public void initLanguages(View v) {
		RadioGroup languageChoices = (RadioGroup) v.findViewById(R.id.settingsLanguageChoices);

		// R.string.language holds comma-separated locale codes; with a single entry no buttons are
		// added and the language section keeps its layout visibility.
		String[] separated = getResources().getString(R.string.language).split(",");
		if(separated.length > 1) {
			LinearLayout languageLayout = (LinearLayout) v.findViewById(R.id.settingsLanguage);
			languageLayout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			RadioButton radioButton;
			String currentLocale = App.getLocale();
			for (final String locale : separated) {
				radioButton = new RadioButton(getActivity());
				radioButton.setText(App.getLocaleName(locale));
				// Only the code equal to App.getLocale() starts checked; the comparison is exact,
				// so an entry such as " de" from "en, de" matches nothing.
				if(locale.equals(currentLocale)) {
					radioButton.toggle();
				}
				// Each listener captures its own final loop locale.
				radioButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setLocale(locale);
					}
				});
				languageChoices.addView(radioButton, params);
			}
		}
	}

	public void setLocale(String lang) {
		App.setLocale(lang);
		// Restarts the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, so activities above
		// it in the task are closed and the UI is rebuilt under the stored locale.
		Intent i = getActivity().getBaseContext().getPackageManager()
				.getLaunchIntentForPackage( getActivity().getBaseContext().getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onSettingsInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast failure is rethrown with a clearer message, so a host without the interface
			// fails at attach time.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		void onSettingsInteraction(Uri uri);
	}

	private void sendScreenView() {
		Tracker t = ((App) getActivity().getApplication()).getTracker(
				App.TrackerName.APP_TRACKER);

		t.setScreenName("Settings");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sent on every onStart, so each return to this screen is counted again.
		sendScreenView();
	}

}
