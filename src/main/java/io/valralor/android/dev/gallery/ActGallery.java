/*
 * Shows a swipeable gallery. onCreate reads a parcelable list of images from the launching
 * intent's "images" extra. An inner PagerAdapter turns each entry into one page, filling in its
 * caption and having Glide load the image from its URL in the background.
 */
package io.valralor.android.dev.gallery;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.CustomActivity;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarkersGalleryImage;
import io.valralor.android.mwDev.R;

import java.util.ArrayList;

/**
 * Gallery of a page marker: the "images" extra, one image with its caption per page, swiping
 * between them.
 */
public class ActGallery extends CustomActivity {

    // logging tag
    private static final String TAG = "ActGallery";

    /**
     * This is set once in onCreate, before the adapter is attached. The adapter reads it for the
     * page count and for every page, so it has to be non-null by then.
     */
    private ArrayList<EntityIssuePageMarkersGalleryImage> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        images = getIntent().getParcelableArrayListExtra("images");

        ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new GalleryAdapter());
    }

    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // There is one page per list entry, so three images give pages at positions 0, 1 and
            // 2.
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so comparing
            // identities is enough to match a view to its page.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(ActGallery.this).inflate(R.layout.gallery_item, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.gallery_image);
            TextView caption = (TextView) view.findViewById(R.id.gallery_caption);

            caption.setText(images.get(position).caption);
            Glide.with(ActGallery.this).load(images.get(position).imageUrl).into(image);

            // PagerAdapter leaves adding the page to this method. destroyItem later removes the
            // same view object that is returned here as the key.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
