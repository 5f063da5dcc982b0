/*
 * Feeds storefront issues to a list view, using one of four row layouts chosen by the
 * storefront_item_style integer resource, which the constructor reads once. getView inflates the
 * layout for that style when no recycled row is given, caches its child views in a ViewHolder kept
 * as the view tag, and reuses them for recycled rows. It then fills the text fields for the style
 * and loads the cover and icon images with Glide. Since itemStyle is final, every recycled row
 * carries the holder fields its style needs.
 */
package io.valralor.android.dev.storefront;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.App;
import io.valralor.android.dev.storefront.Entities.EntityStorefrontIssue;
import io.valralor.android.dev.utils.DateTimeFormatter;
import io.valralor.android.mwDev.R;

import java.util.ArrayList;

class AdapterStorefrontIssues extends BaseAdapter {
	private static final String TAG = "AdapStorefrontIssues";

	private final Context context;
	private final ArrayList<EntityStorefrontIssue> issues;
	private final LayoutInflater layoutInflater;
	/**
	 * Fixed for the adapter's lifetime; 1, 2 and 3 pick their own layouts and any other value
	 * falls back to storefront_item_4.
	 */
	private final int itemStyle;

	public AdapterStorefrontIssues(Context context, ArrayList<EntityStorefrontIssue> issues) {
		this.context = context;
		this.issues = issues;
		this.layoutInflater = LayoutInflater.from(this.context);
		itemStyle = App.getContext().getResources().getInteger(R.integer.storefront_item_style);
	}

	@Override
	public int getCount() {
		return issues.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the issue's magazineIssueUDID rather than the position.
		return issues.get(position).magazineIssueUDID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterStorefrontIssues.ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are looked up once.
		if (convertView == null) {
			if(itemStyle == 1) {
				convertView = layoutInflater.inflate(R.layout.storefront_item_1, parent, false);
				holder = new AdapterStorefrontIssues.ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			} else if(itemStyle == 2) {
				convertView = layoutInflater.inflate(R.layout.storefront_item_2, parent, false);
				holder = new AdapterStorefrontIssues.ViewHolder();
				holder.txtRetailer = (TextView) convertView.findViewById(R.id.txtRetailer);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			} else if(itemStyle == 3) {
				convertView = layoutInflater.inflate(R.layout.storefront_item_3, parent, false);
				holder = new AdapterStorefrontIssues.ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			} else {
				convertView = layoutInflater.inflate(R.layout.storefront_item_4, parent, false);
				holder = new AdapterStorefrontIssues.ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.txtSubtitle = (TextView) convertView.findViewById(R.id.txtSubtitle);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			}
			// These lookups run for every style; a layout without imgThumb or imgIcon leaves that
			// field null, which the image loading below checks.
			holder.txtIssueNumber = (TextView) convertView.findViewById(R.id.txtIssueNumber);
			holder.imgThumb = (ImageView) convertView.findViewById(R.id.imgThumb);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			convertView.setTag(holder);
		} else {
			holder = (AdapterStorefrontIssues.ViewHolder) convertView.getTag();
		}


		if(itemStyle == 1) {
			// For books (isBook == 1) the two fields swap: the issue number goes into the title
			// view and the magazine title into the number view.
			if(issues.get(position).isBook == 1) {
				holder.txtTitle.setText(issues.get(position).magazineIssueNumber);
				holder.txtIssueNumber.setText(issues.get(position).magazineTitle);
			} else {
				holder.txtTitle.setText(issues.get(position).magazineTitle);
				holder.txtIssueNumber.setText(issues.get(position).magazineIssueNumber);
			}
		} else if(itemStyle == 2) {
			holder.txtRetailer.setText(issues.get(position).retailer);
			holder.txtIssueNumber.setText(issues.get(position).magazineIssueNumber);
			// Style 2 shows a validity range: release and expire dates, each formatted by
			// dateFromString, joined as "<release> - <expire>".
			String date = DateTimeFormatter.dateFromString(issues.get(position).releaseDate) + " - " + DateTimeFormatter.dateFromString(issues.get(position).expireDate);
			holder.txtDate.setText(date);
		} else if(itemStyle == 3) {
			holder.txtTitle.setText(issues.get(position).magazineTitle);
			String issueNumber = issues.get(position).magazineIssueNumber;
			// Styles 3 and 4 show only the release date, in the long format.
			holder.txtDate.setText(DateTimeFormatter.longDateFromString(issues.get(position).releaseDate));
			holder.txtIssueNumber.setText(issueNumber);
		} else {
			holder.txtTitle.setText(issues.get(position).magazineTitle);
			holder.txtSubtitle.setText(issues.get(position).magazineSubtitle);
			String issueNumber = issues.get(position).magazineIssueNumber;
			holder.txtDate.setText(DateTimeFormatter.longDateFromString(issues.get(position).releaseDate));
			holder.txtIssueNumber.setText(issueNumber);
		}
		if(holder.imgThumb != null) {
			// The placeholder shows while the cover image loads.
			Glide.with(context).load(issues.get(position).frontPageURL)
					.placeholder(R.drawable.storefront_placeholder).into(holder.imgThumb);
		}
		if(holder.imgIcon != null) {
			Glide.with(context).load(issues.get(position).icon).into(holder.imgIcon);
		}
		return convertView;
	}

	/**
	 * Holds the views of one inflated row; fields the current style does not use stay null.
	 */
	static class ViewHolder {
		TextView txtTitle;
		TextView txtDate;
		TextView txtRetailer;
		TextView txtSubtitle;
		TextView txtIssueNumber;
		ImageView imgThumb;
		ImageView imgIcon;
	}
}
