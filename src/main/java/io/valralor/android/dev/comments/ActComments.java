/*
 * Shows the comments of one article in a WebView as generated HTML and lets the user sort, rate,
 * reply to and write comments. onCreate reads the article id from the intent extras, registers a
 * JavaScript bridge under the name WAI, and calls loadComments. loadComments sends a GET through
 * the shared Downloader; parseComments fills the comments field with Gson and displayComments
 * renders it. Clicks in the page reach JsInterfaceComments, which forwards them to the sort, vote
 * and reply methods here; sorting and accepted votes reload the list. A ViewFlipper switches
 * between the list and the form fragment, which reads replyToCommentId and gets its parent title
 * through OnDataPass. Backend or network errors show a toast, and a failed load also closes the
 * activity.
 */
package io.valralor.android.dev.comments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.CustomActivity;
import io.valralor.android.dev.utils.HtmlPage;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * activity for reading comments or creating new comments; the starting intent
 * must carry an article id
 * 
 */
public class ActComments extends CustomActivity implements FragCommentForm.OnDataPass {

	private static final String READ_COMMENTS_METHOD = "readComments";
	private static final String RATE_COMMENT_METHOD = "rateComment";
	private static final String CREATE_COMMENT_METHOD = "createComment";
	/**
	 * Taken from the "id" extra; stays 0 when the intent has no extras. It goes into every load
	 * URL and every created comment.
	 */
	private long articleID;
	/**
	 * -1 means a new top-level comment; any other value is the id of the comment being replied to.
	 * displayCommentForm sets it; onGetParentID, onGetParentTitle and sendComment read it.
	 */
	private long replyToCommentId = -1;

	private static final String TAG = "ActComments";

	private Downloader downloader; // downloader object
	private WebView webView; // webview to display comments
	/**
	 * The sort bar only emits "date", "user", "plus" or "minus". The value is sent as the sort
	 * query parameter and picks the highlighted icon.
	 */
	private String sortOrder = "date"; // default sort order is "date"
	/**
	 * Set by parseComments, so it stays null until the first load succeeds; onGetParentTitle
	 * searches it.
	 */
	private EntityComments comments; // comments data holder
	/**
	 * Child 0 shows the comment list and child 1 the comment form.
	 */
	private ViewFlipper flipper;
	private FragCommentForm commentForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		if (getIntent().getExtras() != null) {
			articleID = getIntent().getExtras().getLong("id");
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(App.getContext().getString(R.string.comments));
		downloader = Downloader.getInstance(this);
		webView = (WebView) findViewById(R.id.comments_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// The onclick handlers built in getSortBar and displayComments call WAI.sort,
		// WAI.votePlus, WAI.voteMinus and WAI.reply, so this name must match them.
		webView.addJavascriptInterface(new JsInterfaceComments(this), "WAI");
		flipper = (ViewFlipper) findViewById(R.id.flipper);

		loadComments();

		commentForm = (FragCommentForm) getSupportFragmentManager()
				.findFragmentById(R.id.comment_write);
	}

	/**
	 * The button whose key equals sortOrder uses the icon file ending in an underscore, and the
	 * others use the plain one; for example sortOrder "plus" gives sort_plus_.png alongside
	 * sort_time.png, sort_person.png and sort_minus.png.
	 */
	private String getSortBar() {
		StringBuilder sb = new StringBuilder();
		sb.append("<ul class=\"sortButtons\">");
		if (sortOrder.equals("date")) {
			sb.append("<li onclick=\"WAI.sort('date');\">"
					+ "<img src=\"file:///android_asset/sort_time_.png\" />"
					+ "</li>");
		} else {
			sb.append("<li onclick=\"WAI.sort('date');\">"
					+ "<img src=\"file:///android_asset/sort_time.png\" />"
					+ "</li>");
		}

		if (sortOrder.equals("user")) {
			sb.append("<li onclick=\"WAI.sort('user');\">"
					+ "<img src=\"file:///android_asset/sort_person_.png\" />"
					+ "</li>");
		} else {
			sb.append("<li onclick=\"WAI.sort('user');\">"
					+ "<img src=\"file:///android_asset/sort_person.png\" />"
					+ "</li>");
		}

		if (sortOrder.equals("plus")) {
			sb.append("<li onclick=\"WAI.sort('plus');\">"
					+ "<img src=\"file:///android_asset/sort_plus_.png\" />"
					+ "</li>");
		} else {
			sb.append("<li onclick=\"WAI.sort('plus');\">"
					+ "<img src=\"file:///android_asset/sort_plus.png\" />"
					+ "</li>");
		}

		if (sortOrder.equals("minus")) {
			sb.append("<li onclick=\"WAI.sort('minus');\">"
					+ "<img src=\"file:///android_asset/sort_minus_.png\" />"
					+ "</li>");
		} else {
			sb.append("<li onclick=\"WAI.sort('minus');\">"
					+ "<img src=\"file:///android_asset/sort_minus.png\" />"
					+ "</li>");
		}

		sb.append("</ul>");

		return sb.toString();
	}

	/**
	 * escape plain text for insertion into the comments HTML; null stays null
	 */
	private static String escapeHtml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * fill HTML template with comments and set it on the WebView
	 */
	private void displayComments() {
		try {
			HtmlPage hp = new HtmlPage();
			hp.addResourceCSS("css_comments.css");
			hp.addToBody(getSortBar());

			// sdf parses the backend timestamp, which has a zone suffix after the seconds;
			// formatter prints it with the pattern from the time_date_format string resource.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssz");

			SimpleDateFormat formatter = new SimpleDateFormat(App.getContext()
					.getString(R.string.time_date_format));
			int commentCnt = comments.comments.size();
			for (int i = 0; i < commentCnt; i++) {
				EntityComment comment = comments.comments.get(i);

				hp.addToBody("<div class=\"comment\">");
				// An empty avatar string leaves out the image element.
				if (!comment.avatar.equals("")) {
					hp.addToBody("<img class=\"avatar\" src=\"" + escapeHtml(comment.avatar)
							+ "\" />");
				}
				hp.addToBody("<div class=\"author\">" + escapeHtml(comment.userName)
						+ "</div>");
				hp.addToBody("<div class=\"commentBox\">");
				hp.addToBody("<div class=\"subject\">" + escapeHtml(comment.subject)
						+ "</div>");
				// If a date fails to parse, only the date div is left out; the rest of the comment
				// still renders.
				try {
					Date commentDate = sdf.parse(comment.dateTime);
					hp.addToBody("<div class=\"date\">"
							+ formatter.format(commentDate) + "</div>");
				} catch (Exception e) {
					// do nothing, date field will be omitted
				}
				// The body is escaped like the other user texts, so markup in a comment shows as
				// literal text.
				hp.addToBody(escapeHtml(comment.body));
				hp.addToBody("</div>");
				hp.addToBody("<div class=\"commentButtons\">");
				// The numeric comment id is written into each onclick call so the bridge knows
				// which comment was clicked; numPlus and numMinus serve as the button labels.
				hp.addToBody("<span class=\"votePlus\""
						+ " onclick=\"WAI.votePlus("
						+ comment.commentId
						+ ")\">"
						+ comment.numPlus
						+ "</span>");
				hp.addToBody("<span class=\"voteMinus\""
						+ " onclick=\"WAI.voteMinus("
						+ comment.commentId
						+ ")\">"
						+ comment.numMinus
						+ "</span>");
				hp.addToBody("<span class=\"reply\" onclick=\"WAI.reply("
						+ comment.commentId + ")\">" + getString(R.string.reply)
						+ "</span>");
				hp.addToBody("</div>");
				hp.addToBody("<div class=\"clear\"></div>");
				hp.addToBody("</div>");

			}
			// The whole page is replaced on every call, so each reload redraws the list and the
			// sort bar.
			webView.loadDataWithBaseURL("", hp.getHtml(), "text/html", "UTF-8",
					"");

		} catch (Exception e) {
			// Any failure while building the page is only logged, and the WebView keeps its
			// previous content.
			Log.e(TAG, "STACKTRACE");
			Log.e(TAG, Log.getStackTraceString(e));
		}

	}

	/**
	 * parse JSON comments data and call {@link #displayComments()}
	 * 
	 * @param resultElement
	 *            JSON comments result
	 */
	private void parseComments(JsonElement resultElement) {
		try {
			Gson gson = new Gson();
			// The whole list is replaced, so onGetParentTitle always searches the latest load.
			comments = gson.fromJson(resultElement, EntityComments.class);
			displayComments();
		} catch (Exception e) {
			Log.e(TAG, "json error: " + e.toString() + " "
					+ e.getLocalizedMessage() + " "
					+ e.getStackTrace().toString());
			// A result that cannot be mapped to EntityComments closes the activity.
			finish();
		}
	}

	/**
	 * boot up comment loading
	 */
	private void loadComments() {
		// For article 42 sorted by date this gives the backend URL followed by
		// readComments?article=42&sort=date.
		String url = getResources().getString(R.string.url_backend)
				+ "readComments?article=" + articleID + "&sort=" + sortOrder;
		ProtectedRequest sReq = new ProtectedRequest<EntityJsonRpcResponse>(
				url, Method.GET, null, null,
				new Response.Listener<EntityJsonRpcResponse>() {

					@Override
					public void onResponse(EntityJsonRpcResponse response) {

						// A null result means the backend sent an error; its code is turned into
						// text, and the activity closes because there is nothing to show.
						if (response.result == null) {
							Toast.makeText(
									getApplicationContext(),
									CommError
											.errorCodeToString(response.error.code),
									Toast.LENGTH_LONG).show();
							finish();

						} else {
							parseComments(response.result);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(),
								CommError.volleyErrorToString(error),
								Toast.LENGTH_LONG).show();
						finish();

					}
				});

		// The request runs asynchronously, and rendering happens only in the listener above.
		downloader.add(sReq);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.comments, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ic_comment_form) {
			// -1 opens the form for a new top-level comment and clears any earlier reply target.
			displayCommentForm(-1);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * switch to ViewFlipper with comment creation form
	 */
	private void displayCommentForm(int commentId) {
		// Set before the form is shown, so the fragment's calls to onGetParentID and
		// onGetParentTitle see the new target.
		replyToCommentId = commentId;

		// Posted to the UI thread because reply clicks arrive through the JavaScript bridge, whose
		// methods WebView calls on a background thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				flipper.setDisplayedChild(1);
				commentForm.scrollToForm();
			}
		});
	}

	@Override
	public long onGetParentID() {
		return replyToCommentId;
	}

	@Override
	public String onGetParentTitle() {
		String title = "";

		// Finds the target comment in the current list and adds "Re: " only once: "Hello" becomes
		// "Re: Hello", while "Re: Hello" stays unchanged. It returns an empty string when there is
		// no target or the id is not found.
		if (replyToCommentId != -1) {
			int commentId = (int) replyToCommentId;
			int commentCnt = comments.comments.size();
			for (int i = 0; i < commentCnt; i++) {
				EntityComment comment = comments.comments.get(i);
				if (comment.commentId == commentId) {
					if (comment.subject.startsWith("Re: ")) {
						title = comment.subject;
					} else {
						title = "Re: " + comment.subject;
					}
					break;
				}

			}
		}

		return title;
	}

	/**
	 * send created comment to backend
	 * 
	 * @param comment
	 *            comment text
	 */
	public void sendComment(String subject, String comment) {

		String url = getResources().getString(R.string.url_backend)
				+ "createComment";
		HashMap<String, String> params = new HashMap<>();
		params.put("article_id", Long.toString(articleID));
		params.put("subject", subject);
		params.put("text", comment);
		// parent_comment is sent only when replying; a top-level comment carries just article_id,
		// subject and text.
		if (replyToCommentId != -1) {
			params.put("parent_comment", Long.toString(replyToCommentId));
		}

		ProtectedRequest sReq = new ProtectedRequest<EntityJsonRpcResponse>(
				url, Method.POST, null, params,
				new Response.Listener<EntityJsonRpcResponse>() {

					@Override
					public void onResponse(EntityJsonRpcResponse response) {
						if (response.result == null) {
							Toast.makeText(
									getApplicationContext(),
									CommError
											.errorCodeToString(response.error.code),
									Toast.LENGTH_LONG).show();
						} else {

							// On success the list comes back, is reloaded so the new comment
							// appears, and the form text is cleared. On any failure the form stays
							// open with its text kept.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									flipper.setDisplayedChild(0);
									loadComments();
									commentForm.clearCommentText();
								}
							});
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(),
								CommError.volleyErrorToString(error),
								Toast.LENGTH_LONG).show();
					}
				});
		downloader.add(sReq);
	}

	@Override
	public void onClickSendComment(String subject, String comment) {
		// The subject is checked before the body, and only input where both are non-empty reaches
		// sendComment.
		if (subject.length() == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.comment_empty_subject),
					Toast.LENGTH_LONG).show();
		} else if (comment.length() == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.comment_empty), Toast.LENGTH_LONG)
					.show();
		} else {
			sendComment(subject, comment);
		}
	}

	@Override
	public void onBackPressed() {
		// While the form is shown, back returns to the list instead of leaving the activity.
		if (flipper.getDisplayedChild() == 1) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					flipper.setDisplayedChild(0);
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * helper function for Javascript interface
	 * 
	 * @param id
	 *            comment id which should receive a plus vote
	 * @see #sendCommentVote(String, boolean)
	 */
	private void commentVotePlus(String id) {
		sendCommentVote(id, true);
	}

	/**
	 * helper function for Javascript interface
	 * 
	 * @param id
	 *            comment id which should receive a minus vote
	 * @see #sendCommentVote(String, boolean)
	 */
	private void commentVoteMinus(String id) {
		sendCommentVote(id, false);
	}

	/**
	 * send a vote request to backend and refresh comments when vote was counted
	 * @param id comment id
	 * @param plus whether the vote is positive or not
	 */
	private void sendCommentVote(String id, boolean plus) {
		String url = getResources().getString(R.string.url_backend)
				+ "rateComment";
		HashMap<String, String> params = new HashMap<>();
		// The id is passed on exactly as the page script sent it.
		params.put("id_comment", id);
		if (plus) {
			params.put("rate_type", "plus");
		} else {
			params.put("rate_type", "minus");
		}

		ProtectedRequest sReq = new ProtectedRequest<EntityJsonRpcResponse>(
				url, Method.POST, null, params,
				new Response.Listener<EntityJsonRpcResponse>() {

					@Override
					public void onResponse(EntityJsonRpcResponse response) {
						if (response.result == null) {
							Toast.makeText(
									getApplicationContext(),
									CommError
											.errorCodeToString(response.error.code),
									Toast.LENGTH_LONG).show();
						} else {
							// Reloads so the new vote counts show; failures only show a toast and
							// leave the activity open.
							loadComments();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(),
								CommError.volleyErrorToString(error),
								Toast.LENGTH_LONG).show();

					}
				});
		downloader.add(sReq);
	}

	private void commentSort(String order) {
		// Set before reloading, so both the request URL and the highlighted icon use the new
		// order.
		sortOrder = order;
		loadComments();
	}

	/**
	 * the Javascript interface as object holder class
	 */
	public class JsInterfaceComments {

		private final Context context;
		private static final String TAG = "JSInterfaceComments";

		/** Instantiate the interface and set the context */
		JsInterfaceComments(Context c) {
			context = c;
		}

		/**
		 * Each bridge method only forwards to the enclosing activity.
		 */
		@JavascriptInterface
		public void sort(String order) {
			commentSort(order);
		}

		@JavascriptInterface
		public void votePlus(String id) {
			commentVotePlus(id);
		}

		@JavascriptInterface
		public void voteMinus(String id) {
			commentVoteMinus(id);
		}

		@JavascriptInterface
		public void reply(String id) {
			// The id text is parsed as an int before it becomes the reply target.
			displayCommentForm(Integer.parseInt(id));
		}
	}

}
