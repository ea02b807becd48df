/*
 * Shows a mixed list of Stub, Category, News and Item objects in one ListView. Every row inflates
 * the same layout, which holds all four sections, and getView shows only the section for the
 * object's class and hides the other three. The context passed in is cast to MyActivity, which
 * supplies the database, the resources and the navigation callback. News rows query photo records
 * from the database, add an ImageView and ProgressBar pair for each photo, and load previews
 * through the shared ImageLoader, switching the spinner from the listener callbacks. Item rows lay
 * out prices by quality and column, with the column captions taken from the Category given at
 * construction.
 */
package ru.pribeto.coinsprice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DS.CategoryDS;
import ru.pribeto.coinsprice.DS.ItemDS;
import ru.pribeto.coinsprice.activity.ViewImageActivity;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.models.Item;
import ru.pribeto.coinsprice.models.News;
import ru.pribeto.coinsprice.models.Stub;
import ru.pribeto.coinsprice.utils.DateTimeUtils;

public class CommonAdapter extends BaseAdapter {

    private static final String LOG_TAG = "coins:CommonAdapter";

    /**
     * Position whose row is always inflated fresh instead of reused. The two-argument constructor
     * sets it to -1, which no position matches, so recycling is never bypassed in that case.
     */
    private int mFirstNews = 1;

    /**
     * Decides which price columns and qualities Item rows show, and supplies their captions. Item
     * rows dereference it, so it must be non-null whenever the list holds Item objects.
     */
    Category mCat;
    MyActivity mActivity;
    /**
     * The backing list is kept by reference, and getCount, getItem and getItemId all index
     * straight into it.
     */
    ArrayList<Object> objects;
    LayoutInflater lInflater;
    int imSize;       // Максимальный размер картинок в новости в пикселах
    /**
     * Template for the news image and spinner params: wrap content, centred vertically. Its
     * leftMargin is rewritten for each photo, and each child receives its own copy.
     */
    LinearLayout.LayoutParams lParams;

    /**
     * Defaults to a null category and a first-news position of -1, so no row is forced to be
     * inflated fresh.
     */
    CommonAdapter(Context context, ArrayList<Object> objects) {
        this(context, objects, null, -1);
    }

    /**
     * The context must be a MyActivity, or the cast throws ClassCastException.
     */
    CommonAdapter(Context context, ArrayList<Object> objects, Category cat, int first_news) {
        this.mActivity = (MyActivity)context;
        this.objects = objects;
        this.mCat = cat;
        this.mFirstNews = first_news;
        lInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Определяем максимальные размеры картинок и ширину ImageView в новости
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        // The preview cap is 60% of the display width in pixels. For example, a 1080-pixel display
        // gives (int)(1080*0.6) = 648, which is used as both the maximum width and the maximum
        // height of each image.
        imSize = (int)(w*0.6);
        Log.d(LOG_TAG, "imSize="+imSize);
        lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER_VERTICAL;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    // пункт списка
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an object when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Drops any recycled view for the mFirstNews position, so that row is always built new.
        if (position == mFirstNews) {
            convertView = null;
        }

        // The view holder caches the child views once per inflation, so a later bind of a recycled
        // row skips these lookups.
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.list_category, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.llCategory = (LinearLayout) convertView.findViewById(R.id.llCategory);
            holder.tvItemCategoryName = (TextView) holder.llCategory.findViewById(R.id.tvItemCategoryName);
            holder.llNews = (LinearLayout) convertView.findViewById(R.id.llNews);
            holder.tvDateNews = (TextView) holder.llNews.findViewById(R.id.tvDateNews);
            holder.tvTextNews = (TextView) holder.llNews.findViewById(R.id.tvTextNews);
            holder.tvDescNews = (TextView) holder.llNews.findViewById(R.id.tvDescNews);
            holder.tvLinkNews = (TextView) holder.llNews.findViewById(R.id.tvLinkNews);
            holder.llNewsImages = (LinearLayout) holder.llNews.findViewById(R.id.llNewsImages);
            holder.llCaption = (LinearLayout) convertView.findViewById(R.id.llCaption);
            holder.tvCaption = (TextView) holder.llCaption.findViewById(R.id.tvCaption);
            holder.llItem = (LinearLayout) convertView.findViewById(R.id.llItem);
            holder.itemCaption = (LinearLayout) convertView.findViewById(R.id.itemCaption);
            holder.layoutPrices = (LinearLayout) convertView.findViewById(R.id.layoutPrices);
            convertView.setTag(holder);
        }

        // Fill view
        final Object obj = getItem(position);
        // The tag is always present because every row passed back here was created by this method.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        LinearLayout llNews = holder.llNews;
        LinearLayout llCategory = holder.llCategory;
        LinearLayout llCaption = holder.llCaption;
        LinearLayout llItem = holder.llItem;
        // Dispatch compares the simple name of the runtime class, so only objects whose exact
        // class is one of the four listed reach a branch. Each branch sets the visibility of all
        // four sections because a recycled row may last have shown a different type.
        if ((obj.getClass().getSimpleName()).equals("Stub")) {
            Stub stub = (Stub) obj;
            llNews.setVisibility(LinearLayout.GONE);
            llCategory.setVisibility(LinearLayout.GONE);
            llItem.setVisibility(LinearLayout.GONE);
            llCaption.setVisibility(LinearLayout.VISIBLE);
            TextView tvCaption = holder.tvCaption;
            // id_caption is a string resource id, so setText resolves it from resources.
            tvCaption.setText(stub.id_caption);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvCaption.getLayoutParams();
            // Only the more-news caption acts as a link. It gets the link colour and right
            // alignment, and a tap selects drawer index FRAGMENT_NEWS-1, which is 0.
            if (stub.id_caption == R.string.more_news) {
                tvCaption.setTextColor(mActivity.getResources().getColor(R.color.news_link_color));
                tvCaption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.onNavigationDrawerItemSelected(Config.FRAGMENT_NEWS-1);
                    }
                });
                lp.gravity = Gravity.RIGHT;
            }
            else {
                tvCaption.setTextColor(Color.BLACK);
                // A recycled "more news" row must not keep its link.
                tvCaption.setOnClickListener(null);
                lp.gravity = Gravity.LEFT;
            }
            // The layout params were edited in place, and setting them back makes the view lay out
            // again with the new gravity.
            tvCaption.setLayoutParams(lp);
        }
        else if ((obj.getClass().getSimpleName()).equals("Category")) {
            Category cat = (Category) obj;
            llNews.setVisibility(LinearLayout.GONE);
            llCaption.setVisibility(LinearLayout.GONE);
            llItem.setVisibility(LinearLayout.GONE);
            llCategory.setVisibility(LinearLayout.VISIBLE);

            TextView tvItemCategoryName = holder.tvItemCategoryName;
            tvItemCategoryName.setText(cat.getName());
        }
        else if ((obj.getClass().getSimpleName()).equals("News")) {
            News news = (News) obj;
            llCategory.setVisibility(LinearLayout.GONE);
            llCaption.setVisibility(LinearLayout.GONE);
            llItem.setVisibility(LinearLayout.GONE);
            llNews.setVisibility(LinearLayout.VISIBLE);

            TextView tvDateNews = holder.tvDateNews;
            tvDateNews.setText(DateTimeUtils.DateTimeToDisplayString(news.getPubDate()));
            TextView tvTextNews = holder.tvTextNews;
            tvTextNews.setText(news.getTitle());
            TextView tvDescNews = holder.tvDescNews;
            String s;
            // The description is HTML rendered through Html.fromHtml. A null or empty description
            // hides the view, and any exception while reading or parsing shows the error string
            // instead.
            try {
                s = news.getDesc();
                if ((s != null) && !(s.isEmpty())) {
                    tvDescNews.setVisibility(TextView.VISIBLE);
                    tvDescNews.setText(Html.fromHtml(s));
                }
                else {
                    tvDescNews.setVisibility(TextView.GONE);
                }
            } catch (Exception e) {
                tvDescNews.setText(R.string.error_parce_html);
            }
            TextView tvLinkNews = holder.tvLinkNews;

            // The link view starts hidden. It is shown only when the section id is positive and
            // the referenced record exists: the item for that coin and section when the coin id is
            // positive, otherwise the category with that section id.
            tvLinkNews.setVisibility(TextView.GONE);
            if (news.getSectionId() > 0) {
                Object ob = null;
                if (news.getCoinId() > 0) {       // Есть привязка к монете
                    ItemDS iDS = new ItemDS(mActivity.getDB());
                    ob = iDS.getItemByCoin(news.getCoinId(), news.getSectionId());
                } else {
                    CategoryDS cDS = new CategoryDS(mActivity.getDB());
                    ob = cDS.getCategory(news.getSectionId());
                }
                if (ob != null) {
                    tvLinkNews.setVisibility(TextView.VISIBLE);
                }
            }

            // Картинки
            LinearLayout llNewsImages = holder.llNewsImages;
            // Recycled rows still hold the previous news item's image views, so they are cleared
            // before new ones are added.
            llNewsImages.removeAllViews();
            if (news.getImgCnt() > 0) {
                llNewsImages.setVisibility(LinearLayout.VISIBLE);
                // The news id stored here is read back by the tap handler, which casts the tag to
                // Long.
                llNewsImages.setTag(news.getId());
                Cursor cr = mActivity.getDB().getFotos(news.getId(), DB.FOTO_NEWS_TYPE);
                while (cr.moveToNext()) {
                    long foto_id = cr.getLong(cr.getColumnIndex("_id"));
                    // Only images after the first get a left margin, so the gap falls between
                    // images only. For example, three photos get margins 0, d and d, where d is
                    // padding_items.
                    if (cr.isFirst()) {
                        lParams.leftMargin = 0;
                    }
                    else {
                        lParams.leftMargin = (int)(mActivity.getResources().getDimension(R.dimen.padding_items));
                    }
                    Log.d(Config.LOG_TAG, "leftMargin="+lParams.leftMargin);

                    // Each image starts GONE until a load callback shows it. Its tag holds the
                    // photo id, which links it to its spinner.
                    ImageView ivNews = new ImageView(mActivity);
                    ivNews.setAdjustViewBounds(true);
                    ivNews.setMaxWidth(imSize);
                    ivNews.setMaxHeight(imSize);
                    ivNews.setTag(foto_id);
                    ivNews.setVisibility(ImageView.GONE);
                    // Each view gets its own copy so later margin changes don't affect it
                    llNewsImages.addView(ivNews, new LinearLayout.LayoutParams(lParams));

                    // The spinner's view id is the photo id cast to int, so the load listener can
                    // find the spinner for an image with findViewById on their shared container.
                    ProgressBar progressNews = new ProgressBar(mActivity);
                    progressNews.setId((int)(foto_id));
                    progressNews.setVisibility(ProgressBar.GONE);
                    llNewsImages.addView(progressNews, new LinearLayout.LayoutParams(lParams));

                    // A tap queries the photos again using the news id from the parent's tag and
                    // collects every URL in cursor order. It records the position whose _id equals
                    // the tapped image's tag, then opens ViewImageActivity with the list and that
                    // start index. For example, photos 11, 12 and 13 with 12 tapped give url_index
                    // 1. If the query returns no rows, nothing is launched, and the cursor is
                    // closed either way.
                    ivNews.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinearLayout ll = (LinearLayout)(v.getParent());
                            long news_id =(Long) (ll.getTag());
                            long foto_id =(Long) (v.getTag());
                            Cursor cf = mActivity.getDB().getFotos(news_id, DB.FOTO_NEWS_TYPE);
                            if (cf.moveToFirst()) {
                                ArrayList<String> urls = new ArrayList<String>();
                                int index = 0;
                                int i = 0;
                                do {
                                    urls.add(cf.getString(cf.getColumnIndex("url")));
                                    if (cf.getLong(cf.getColumnIndex("_id")) == foto_id) {
                                        index = i;
                                    }
                                    i++;
                                } while (cf.moveToNext());

                                Intent intent =	new Intent(mActivity, ViewImageActivity.class);
                                intent.putStringArrayListExtra("urls_images", urls);
                                intent.putExtra("url_index", index);
                                mActivity.startActivity(intent);
                            }
                            cf.close();
                        }
                    });

                    // Загрузка preview и отображение
                    Uri uri = Uri.parse(cr.getString(cr.getColumnIndex("url")));
                    String url = uri.getScheme() + "://" + uri.getHost() +
                            (uri.getPort() != -1 ? ":"+uri.getPort() : "") +
                            "/preview"+uri.getPath();
                    ImageLoader.getInstance().displayImage(url, ivNews, new ImageLoadingListener() {
                        // Shared finishing step for success, cancellation and failure. It hides
                        // the spinner whose id matches the image's tag and makes the image
                        // visible, so a failed load still shows the image view.
                        public void doFinished(View view) {
                            if (view != null) {
                                LinearLayout ll = (LinearLayout)(view.getParent());
                                if (ll != null) {
                                    long foto_id = (Long)(view.getTag());
                                    View ip = ll.findViewById((int)foto_id);
                                    if (ip != null) ip.setVisibility(View.GONE);
                                }
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                                LinearLayout ll = (LinearLayout)(view.getParent());
                                if (ll != null) {
                                    long foto_id = (Long)(view.getTag());
                                    View ip = ll.findViewById((int)foto_id);
                                    if (ip != null) ip.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            doFinished(view);
                        }
                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            doFinished(view);
                        }
                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            doFinished(view);
                        }
                    });
                }
                // Closed once every photo view has been added. The tap handler opens its own
                // cursor later, so it does not depend on this one.
                cr.close();
            }
            else llNewsImages.setVisibility(LinearLayout.GONE);
        }
        else if ((obj.getClass().getSimpleName()).equals("Item")) {
            Item item = (Item) obj;
            llCategory.setVisibility(LinearLayout.GONE);
            llCaption.setVisibility(LinearLayout.GONE);
            llNews.setVisibility(LinearLayout.GONE);
            llItem.setVisibility(LinearLayout.VISIBLE);
            LinearLayout itemCaption = holder.itemCaption;
            LinearLayout layoutPrices = holder.layoutPrices;

            ((TextView)itemCaption.findViewById(R.id.tvItemName)).setText(item.getName());
            // An empty year hides the year field, and a recycled row shows it again when the year
            // is present. getYear must not return null.
            if (item.getYear().isEmpty()) {
                itemCaption.findViewById(R.id.tvItemYear).setVisibility(TextView.GONE);
            }
            else {
                itemCaption.findViewById(R.id.tvItemYear).setVisibility(TextView.VISIBLE);
                ((TextView)itemCaption.findViewById(R.id.tvItemYear)).setText(item.getYear());
            }
            // In landscape, each quality has its own block, layoutPrice_N, holding up to six cells
            // named tvItemPrice<num>_<quality>, which are looked up by name at runtime. The block
            // weight starts at 6 and drops by one for each column whose category caption is empty.
            // For example, two empty captions give weight 4, so blocks share the width in
            // proportion to their visible columns.
            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                for (int quality = 1; quality <= 3; quality++) {
                    final int id = mActivity.getResources().getIdentifier("layoutPrice_" + quality, "id", mActivity.getPackageName());
                    LinearLayout layoutPrice = (LinearLayout) layoutPrices.findViewById(id);
                    LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams)layoutPrice.getLayoutParams();
                    lparam.weight = 6;
                    if (!mCat.isShowQuality(quality)) {
                        layoutPrice.setVisibility(LinearLayout.GONE);
                    } else {
                        layoutPrice.setVisibility(LinearLayout.VISIBLE);
                        for (int num=1; num<=6; num++) {
                            final int id1 = mActivity.getResources().getIdentifier("tvItemPrice" + num + "_" + quality, "id", mActivity.getPackageName());
                            TextView tv = (TextView) (layoutPrice.findViewById(id1));
                            // In landscape, whether a column shows is decided by the category's
                            // caption, not by the item's value, so a captioned column shows even
                            // when this item has no price there.
                            if (mCat.getPrice(quality, num).isEmpty()) {
                                tv.setVisibility(Button.GONE);
                                lparam.weight -= 1;
                            }
                            else {
                                tv.setText(item.getPrice(quality, num));
                                tv.setVisibility(Button.VISIBLE);
                            }
                        }
                    }
                }
            }
            else {
                // In portrait, the quality blocks the category does not show are hidden first. The
                // prices are then laid out as one line per column number.
                for (int quality = 1; quality <= 3; quality++) {
                    if (!mCat.isShowQuality(quality)) {
                        final int id = mActivity.getResources().getIdentifier("layoutPrice_" + quality, "id", mActivity.getPackageName());
                        LinearLayout lp = (LinearLayout) layoutPrices.findViewById(id);
                        lp.setVisibility(LinearLayout.GONE);
                    }
                }

                // Each column number forms one line: the caption captionPrice<num> plus one cell
                // per quality. The line is hidden when the item has no price for that column in
                // any quality.
                for (int num=1; num<=6; num++) {
                    final int id = mActivity.getResources().getIdentifier("captionPrice" + num, "id", mActivity.getPackageName());
                    TextView cp = (TextView) layoutPrices.findViewById(id);
                    TextView tv1 = (TextView) layoutPrices.findViewById(mActivity.getResources().getIdentifier("tvItemPrice" + num + "_1", "id", mActivity.getPackageName()));
                    TextView tv2 = (TextView) layoutPrices.findViewById(mActivity.getResources().getIdentifier("tvItemPrice" + num + "_2", "id", mActivity.getPackageName()));
                    TextView tv3 = (TextView) layoutPrices.findViewById(mActivity.getResources().getIdentifier("tvItemPrice" + num + "_3", "id", mActivity.getPackageName()));
                    if (item.getPrice(1, num).isEmpty() && item.getPrice(2, num).isEmpty() && item.getPrice(3, num).isEmpty()) {
                        cp.setVisibility(Button.GONE);
                        tv1.setVisibility(Button.GONE);
                        tv2.setVisibility(Button.GONE);
                        tv3.setVisibility(Button.GONE);
                    } else {
                        tv1.setText(item.getPrice(1, num));
                        tv2.setText(item.getPrice(2, num));
                        tv3.setText(item.getPrice(3, num));
                        cp.setVisibility(Button.VISIBLE);
                        tv1.setVisibility(Button.VISIBLE);
                        tv2.setVisibility(Button.VISIBLE);
                        tv3.setVisibility(Button.VISIBLE);
                        // The caption is the first non-empty category caption across qualities 1,
                        // 2 and 3. For example, an empty caption for quality 1 and "X" for quality
                        // 2 gives caption X. If all three are empty, the line is hidden even
                        // though the item has prices.
                        if (mCat.getPrice(1, num).isEmpty()) {
                            if (mCat.getPrice(2, num).isEmpty()) {
                                if (mCat.getPrice(3, num).isEmpty()) {
                                    cp.setVisibility(Button.GONE);
                                    tv1.setVisibility(Button.GONE);
                                    tv2.setVisibility(Button.GONE);
                                    tv3.setVisibility(Button.GONE);
                                } else {
                                    cp.setText(mCat.getPrice(3, num));
                                }
                            } else {
                                cp.setText(mCat.getPrice(2, num));
                            }
                        } else {
                            cp.setText(mCat.getPrice(1, num));
                        }
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Holds the row's section and child views. It is stored as the tag of the row's root view so
     * recycled rows reuse it.
     */
    class ViewHolder {
        LinearLayout llNews;
        LinearLayout llCategory;
        LinearLayout llCaption;
        LinearLayout llItem;
        TextView tvDateNews;
        TextView tvDescNews;
        TextView tvLinkNews;
        TextView tvTextNews;
        TextView tvCaption;
        TextView tvItemCategoryName;
        LinearLayout layoutPrices;
        LinearLayout llNewsImages;
        LinearLayout itemCaption;
    }
}
