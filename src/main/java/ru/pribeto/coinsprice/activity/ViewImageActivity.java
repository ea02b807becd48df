/*
 * Full-screen photo viewer the user swipes through. The string list under "urls_images" feeds a
 * pager adapter that inflates one page per url and starts the shared ImageLoader on it. The
 * loading callbacks toggle that page's progress view. The pager opens at "url_index". The adapter
 * itself adds pages to the pager and removes them, and each page view serves as its own key.
 */
package ru.pribeto.coinsprice.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import ru.pribeto.coinsprice.R;

/**
 * Просмотр фотографий: список адресов (extra "urls_images"), начиная с "url_index"
 */
public class ViewImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        ArrayList<String> urls = getIntent().getStringArrayListExtra("urls_images");
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A missing extra yields an empty list, so the pager shows no pages instead of failing in
        // getCount.
        pager.setAdapter(new ImagePagerAdapter(urls != null ? urls : new ArrayList<String>()));
        // Defaults to the first page; ViewPager clamps an index outside 0..count-1 into that
        // range.
        pager.setCurrentItem(getIntent().getIntExtra("url_index", 0));
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private final ArrayList<String> mUrls;

        ImagePagerAdapter(ArrayList<String> urls) {
            mUrls = urls;
        }

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachToRoot false returns the page itself rather than the container, and the
            // adapter needs the page as its key; addView below attaches it.
            View page = LayoutInflater.from(ViewImageActivity.this).inflate(R.layout.fragment_view_image, container, false);
            final View progress = page.findViewById(R.id.imageProgress);
            ImageView imageView = (ImageView) page.findViewById(R.id.imageView);
            ImageLoader.getInstance().displayImage(mUrls.get(position), imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The progress view is hidden again both on completion and on failure, so a
                    // url that fails to load does not leave it showing.
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progress.setVisibility(View.GONE);
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as the key.
            return view == object;
        }
    }
}
