package io.valralor.android.dev.comments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import io.valralor.android.mwDev.R;

/**
 * form for writing a new comment or a reply; the activity holding it must
 * implement {@link OnDataPass}
 * 
 */
public class FragCommentForm extends Fragment {

	private static final String TAG = "FragCommentForm";

	private OnDataPass dataPasser;

	private ScrollView scrollView;
	private EditText editSubject;
	private EditText editComment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment_form,
				container, false);

		scrollView = (ScrollView) view.findViewById(R.id.comment_scroll);
		editSubject = (EditText) view.findViewById(R.id.comment_subject);
		editComment = (EditText) view.findViewById(R.id.comment_text);

		Button buttonSend = (Button) view.findViewById(R.id.comment_send);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataPasser.onClickSendComment(editSubject.getText().toString(),
						editComment.getText().toString());
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dataPasser = (OnDataPass) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		dataPasser = null;
	}

	/**
	 * fill the subject with the parent comment's title ("Re: ..." when
	 * replying) and bring the form into view
	 */
	public void scrollToForm() {
		editSubject.setText(dataPasser.onGetParentTitle());
		scrollView.scrollTo(0, 0);
		editSubject.requestFocus();
	}

	/**
	 * empty the form after the comment was sent
	 */
	public void clearCommentText() {
		editSubject.setText("");
		editComment.setText("");
	}

	/**
	 * data exchange with the activity holding the form
	 */
	public interface OnDataPass {
		long onGetParentID();

		String onGetParentTitle();

		void onClickSendComment(String subject, String comment);
	}
}
