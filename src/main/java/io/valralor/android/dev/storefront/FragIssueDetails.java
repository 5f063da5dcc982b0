/*
 * Shows a dialog with one storefront issue's details, built from the argument bundle the opener
 * sets: thumbnail, issue number or release date, price and an optional message. Which action
 * buttons appear depends on the arguments and resource flags. A downloadable issue gets only an
 * Open button. Otherwise there is a Preview button when a teaser exists, a Buy button that goes
 * either to an in-app cart page or to an external URL, and an Info button. A successful in-app
 * purchase comes back through onActivityResult, which notifies the target fragment, opens the
 * issue and closes the dialog.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.utils.DateTimeFormatter;
import io.valralor.android.dev.webBrowser.ActWebBrowser;
import io.valralor.android.mwDev.R;

public class FragIssueDetails extends DialogFragment {
    private static final String TAG = "FragIssueDetails";

    /**
     * Request code for the in-app cart browser; onActivityResult reacts only to this code.
     */
    private static final int WEBVIEW_DIALOG_REQUEST_ID = 5982;

    public FragIssueDetails() {

    }

    /**
     * Returns a fragment with no arguments; the caller must call setArguments before showing it,
     * because onCreateView fills the views only when getArguments() is non-null.
     */
    public static FragIssueDetails newInstance() {
        FragIssueDetails fragment = new FragIssueDetails();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.storefront_issue_details, container, false);

        // Without arguments the inflated layout is returned with nothing filled in and no
        // listeners attached.
        if (getArguments() != null) {
            // Joins the issue number and magazine title with a space, e.g. issue "12" and title
            // "Spring" gives "12 Spring".
            String title = getArguments().getString("issue") + " " + getArguments().getString("title");
            getDialog().setTitle(title);

            ImageView imgThumb = (ImageView)view.findViewById(R.id.img_thumb_details);
            String thumbUrl = getArguments().getString("thumb");
            Glide.with(this).load(thumbUrl).placeholder(R.drawable.storefront_placeholder).into(imgThumb);

            TextView txtIssueNumber = (TextView) view.findViewById(R.id.issue);
            String issueNumber="";
            int storefrontStyle = App.getContext().getResources().getInteger(R.integer.storefront_item_style);
            // Style 3 shows the formatted release date in place of the issue number; any other
            // style shows the localized issue label, a colon and the number.
            if( storefrontStyle == 3) {
                issueNumber = DateTimeFormatter.longDateFromString(getArguments().getString("releaseDate"));
            } else {
                issueNumber = App.getContext().getString(R.string.issue)+": "+getArguments().getString("issue");
            }
            txtIssueNumber.setText(issueNumber);

            TextView txtPrice = (TextView) view.findViewById(R.id.issue_price);
            String price = App.getContext().getString(R.string.price) + ": " + getArguments().getString("price")+" "+getArguments().getString("currency");
            txtPrice.setText(price);

            String message = App.getContext().getString(R.string.storefront_details_message);
            TextView txtMessage = (TextView) view.findViewById(R.id.issue_message);
            // An empty configured message hides its text view, so the layout leaves no space for
            // it.
            if(message.equals("")) {
                txtMessage.setVisibility(View.GONE);
            } else {
                txtMessage.setText(message);
            }

            Boolean canDownload = getArguments().getBoolean("canDownload");

            // A downloadable issue gets only the Open button; preview, buy and info buttons are
            // set up only in the else branch.
            if(canDownload) {
                Button btnOpen = (Button)view.findViewById(R.id.button_open);
                btnOpen.setVisibility(View.VISIBLE);
                btnOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openIssue(false);
                    }
                });
            } else {
                Boolean hasTeaser = getArguments().getBoolean("hasTeaser");
                if(hasTeaser) {
                    Button btnPreview = (Button) view.findViewById(R.id.button_preview);
                    btnPreview.setVisibility(View.VISIBLE);
                    btnPreview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openIssue(true);
                        }
                    });
                }


                // With the paypal flag set, Buy is always shown, and the click either asks for
                // login or opens the in-app cart page.
                if( getResources().getBoolean(R.bool.paypal)) {
                    String token = UserAuth.getToken(getActivity().getApplicationContext());

                    Button btnBuy = (Button) view.findViewById(R.id.button_buy);
                    btnBuy.setVisibility(View.VISIBLE);
                    // An empty token sends the click to the login flow instead of building a cart
                    // URL.
                    if(token.equals("")) {
                        btnBuy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loginToBuy();
                            }
                        });
                    } else {
                        // The cart URL is url_root + "site/cart" with id, locale and token as
                        // query parameters, e.g. id 42, locale "en" and token "abc" give url_root
                        // + "site/cart?id=42&lang=en&token=abc".
                        String url = getResources().getString(R.string.url_root);
                        url += "site/cart";
                        url += "?id="+getArguments().getLong("id");
                        url += "&lang="+App.getLocale();
                        url += "&token="+token;

                        // Copied into a separate local because url is reassigned several times and
                        // so cannot be captured by the anonymous listener.
                        String finalUrl = url;
                        btnBuy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPayPal(finalUrl);
                            }
                        });
                    }

                } else {
                    String urlBuy = App.getContext().getString(R.string.url_buy);

                    // Buy for the external store appears only when url_buy is non-empty.
                    if( !urlBuy.equals("") ) {
                        Button btnBuy = (Button) view.findViewById(R.id.button_buy);
                        btnBuy.setVisibility(View.VISIBLE);
                        btnBuy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openUrl(urlBuy);
                            }
                        });
                    }
                }


                // The details URL is a template whose {{id}} placeholder is replaced with the
                // issue id at click time, e.g. ".../item/{{id}}" with id 42 becomes ".../item/42".
                if( !getResources().getString(R.string.storefront_item_details_url).equals("") ) {
                    Button btnInfo= (Button) view.findViewById(R.id.button_info);
                    btnInfo.setVisibility(View.VISIBLE);
                    btnInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                          public void onClick(View v) {
                            String url = getResources().getString(R.string.storefront_item_details_url);
                            url = url.replace("{{id}}", ""+ getArguments().getLong("id"));
                            openUrl(url);
                        }
                    });
                }
            }

        }
        return view;
    }

    /**
     * Shows a login prompt, calls loadUser on the host, then closes this dialog; the cast requires
     * the dialog to be hosted by ActMain.
     */
    private void loginToBuy() {

        Toast.makeText(getActivity(), getResources().getString(R.string.login_to_buy), Toast.LENGTH_LONG).show();
        ActMain activity = (ActMain) getActivity();
        activity.loadUser();
        dismiss();
    }


    /**
     * Opens the cart inside ActWebBrowser and waits for its result under
     * WEBVIEW_DIALOG_REQUEST_ID, so a finished purchase can be detected in onActivityResult.
     */
    private void openPayPal(String url) {
        Intent intent = new Intent(getActivity(), ActWebBrowser.class);
        intent.putExtra("url", url);

        startActivityForResult(intent, WEBVIEW_DIALOG_REQUEST_ID);
    }

    /**
     * Hands the URL to any app that can view it; when none can, a short toast is shown instead of
     * letting ActivityNotFoundException escape.
     */
    private void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Error opening URL!", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Starts the reader with the id, titles and retailer from the arguments. Passing true requests
     * the teaser, and FragStorefront.READER_REQUEST_ID is used as the request code.
     */
    private void openIssue(boolean preview) {
        Intent intent = new Intent(getActivity(), ActReader.class);
        Log.e(TAG, "magazine id:"+getArguments().getLong("id"));
        intent.putExtra("id", getArguments().getLong("id"));
        intent.putExtra("preview", preview);
        intent.putExtra("title", getArguments().getString("title"));
        intent.putExtra("subtitle", getArguments().getString("issue"));
        intent.putExtra("retailer", getArguments().getString("retailer"));
        startActivityForResult(intent, FragStorefront.READER_REQUEST_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On OK from the cart browser, the fragment set with setTargetFragment (FragStorefront
        // does this in displayDetails) gets RESULT_OK under its own request code, the issue opens
        // in full and the dialog closes. A cancel only closes the dialog.
        if(requestCode == WEBVIEW_DIALOG_REQUEST_ID) {
            if( resultCode == Activity.RESULT_OK) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                openIssue(false);
                dismiss();
            } else if( resultCode == Activity.RESULT_CANCELED) {
                dismiss();
            }
        }
    }
}
