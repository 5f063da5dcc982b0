/*
 * Feeds a list view with an issue's articles, one row per article showing its name, its
 * description and an image that Glide loads with a placeholder. The article list is stored as
 * given, not copied. Row views are recycled, with their child views cached in a ViewHolder kept in
 * each view's tag.
 */
package io.valralor.android.dev.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.reader.Entities.EntityIssueContent;
import io.valralor.android.mwDev.R;

import java.util.ArrayList;

/**
 * Table of contents of an issue; the item id is the article's articleID, which ActReader matches
 * with the pages' article ids.
 */
class AdapterReaderContent extends BaseAdapter {
	private static final String TAG = "AdapReaderContent";

	private final Context context;
	private final ArrayList<EntityIssueContent> articles;
	private final LayoutInflater layoutInflater;

	public AdapterReaderContent(Context context, ArrayList<EntityIssueContent> articles) {
		this.context = context;
		this.articles = articles;
		this.layoutInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the article's articleID, not the row position. For example, the row at
		// position 2 whose articleID is 57 reports id 57 to a click listener.
		return articles.get(position).articleID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterReaderContent.ViewHolder holder;
		// A null convertView means there is no recycled row to reuse, so a new one is inflated and
		// its views are cached in a holder. Otherwise the stored holder spares the findViewById
		// lookups.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.reader_content_item, parent, false);
			holder = new AdapterReaderContent.ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.txtArticleName);
			holder.txtDescription = (TextView) convertView.findViewById(R.id.txtArticleDescription);
			holder.imgArticle = (ImageView) convertView.findViewById(R.id.imgArticle);
			convertView.setTag(holder);
		} else {
			holder = (AdapterReaderContent.ViewHolder) convertView.getTag();
		}

		holder.txtName.setText(articles.get(position).articleName);
		holder.txtDescription.setText(articles.get(position).articleDescription);
		// The placeholder is set on every bind. A recycled row therefore shows the placeholder,
		// not the previous article's image, while the new image loads.
		Glide.with(context).load(articles.get(position).articleImage)
				.placeholder(R.drawable.storefront_placeholder).into(holder.imgArticle);
		return convertView;
	}

	static class ViewHolder {
		TextView txtName;
		TextView txtDescription;
		ImageView imgArticle;
	}
}
