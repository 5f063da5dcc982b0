/*
 * Inflates the help layout as the fragment's whole view; it keeps no state and handles no input.
 */
package io.valralor.android.dev.help;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.valralor.android.mwDev.R;

/**
 * Shows the help text.
 */
public class FragHelp extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_help, container, false);
	}

	public interface OnFragmentInteractionListener {
		void onHelpInteraction(Uri uri);
	}

}
