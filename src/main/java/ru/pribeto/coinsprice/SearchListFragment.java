/*
 * Shows the results of an item search as a list in which each run of items from one section is
 * preceded by a header giving the category's full path. loadData queries DB for the search text,
 * records the row count and fills MySearchAdapter with Stub headers and ItemSearch rows. getView
 * draws both kinds through one layout by switching its category and item parts. A receiver
 * registered while attached reloads the list when FetcherService reports success, either at once
 * or at the next onResume if the fragment is hidden. Clicking an item row passes its coin and
 * section ids to the hosting MyActivity.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DS.CategoryDS;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.models.Item;
import ru.pribeto.coinsprice.service.FetcherService;
import ru.pribeto.coinsprice.view.ExpandableText;

public class SearchListFragment extends Fragment implements ListView.OnItemClickListener {

    private static final String LOG_TAG = "coins:SearchListFragment";
    /**
     * Bundle key under which newInstance stores the search text for onCreate to read.
     */
    private static final String ARG_SEARCH = "SEARCH_TEXT";

    private String mSearchText;
    /**
     * Row count of the last query, shown in the header description, so loadData must run before
     * that text is formatted.
     */
    private int mSearchCount = 0;
    private MyActivity mActivity;
    private MySearchAdapter mAdapter;

    private UpdateBroadcastReceiver mUpdateBroadcastReceiver;
    /**
     * Set by refresh when an update arrives while the fragment is hidden, so onResume reloads once
     * and then clears it.
     */
    private boolean mRefreshOnResume = false;


    /**
     * Passing the text through arguments lets the framework restore it when it recreates the
     * fragment through the empty constructor.
     */
    public static SearchListFragment newInstance(String search_text) {
        SearchListFragment fragment = new SearchListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH, search_text);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSearchText = getArguments().getString(ARG_SEARCH);
        }
        Log.d(LOG_TAG, "onCreate mSearchText=" + mSearchText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_items_list_search, container, false);

        // mActivity is set in onAttach, which runs before onCreateView, so the adapter and
        // loadData can use it here; loadData also fills mSearchCount before the description below
        // is built.
        mAdapter = new MySearchAdapter(mActivity);
        loadData();
        ListView lvData = (ListView) rootView.findViewById(R.id.listItems);
        lvData.setAdapter(mAdapter);
        lvData.setOnItemClickListener(this);
        // Any change of scroll state clears the activity's error message.
        lvData.setOnScrollListener(new ListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mActivity.hideErrorMsg();
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        //category title
        TextView tvName = (TextView) rootView.findViewById(R.id.tvCategoryName);
        ExpandableText tvDesc = (ExpandableText) rootView.findViewById(R.id.tvCategoryDesc);
        tvName.setText(R.string.search_result);
        // The description is the search_desc template filled with the search text, escaped so it
        // shows as typed, and the number of rows the query returned, rendered as HTML.
        tvDesc.setText(Html.fromHtml(String.format(getString(R.string.search_desc), TextUtils.htmlEncode(mSearchText), mSearchCount)));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MyActivity; the cast throws otherwise.
        mActivity = (MyActivity) activity;

        // create and register a broadcast receiver
        mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(FetcherService.ACTION_BROADCAST_UPDATED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on attach and unregistered in onDetach, so updates are received for the whole
        // attachment, including while paused or hidden.
        mActivity.registerReceiver(mUpdateBroadcastReceiver, intentFilter);

        mActivity.onSectionAttached(Config.FRAGMENT_SEARCH);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.unregisterReceiver(mUpdateBroadcastReceiver);
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRefreshOnResume) updateView();
        mRefreshOnResume = false;
        mActivity.OnCreateViewFragment(Config.FRAGMENT_SEARCH);
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    /**
     * Reloads now if the fragment is visible; otherwise defers the reload to the next onResume.
     */
    public void refresh() {
        if (isVisible()) {
            updateView();
        } else {
            mRefreshOnResume = true;
        }
    }

    /**
     * Rebuilds the adapter's rows from the database and then tells the ListView to redraw.
     */
    public void updateView() {
        Log.d(LOG_TAG, "updateView");
        loadData();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(LOG_TAG, "onItemClick position=" + position + ", id=" + id);
        Object obj = mAdapter.getItem(position);

        // Rows are told apart by simple class name; a Stub header falls through and does nothing.
        if (obj.getClass().getSimpleName().equals("ItemSearch") ) {
            ItemSearch is = (ItemSearch) obj;

            mActivity.OnSelectItems(is.item.getCoinId(), is.item.getSectionId());
        }
    }


    /**
     * Each cursor row carries both item and category data. A Stub is added whenever a row's
     * section_id differs from the previous row's, so a section that appears again later gets
     * another header. Example: section ids 5, 5, 7 give Stub, item, item, Stub, item.
     * last_section_id starts at 0, so the first row gets a header unless its section_id is 0.
     */
    public void loadData() {
        mAdapter.clear();
        Cursor c = mActivity.getDB().getItems(mSearchText);
        mSearchCount = c.getCount();
        long last_section_id = 0;

        try {
            while (c.moveToNext()) {
                Item item = Item.getItemInstance(c);
                Category cat = Category.getCategoryInstanceSearch(c);
                if (last_section_id != item.getSectionId()) {
                    // A CategoryDS is created for each header to resolve the full name, which
                    // costs one query per parent level.
                    CategoryDS cDS = new CategoryDS(mActivity.getDB());
                    String full_name = cDS.getCategoryFullName(cat);
                    mAdapter.addItem( new Stub(full_name) );
                    last_section_id = item.getSectionId();
                }

                mAdapter.addItem(new ItemSearch(item, cat));
            }
        } finally {
            c.close();
        }


    }

    /**
     * One item row, holding the item and the category read from the same cursor row.
     */
    public class ItemSearch {
        public Item item;
        public Category category;

        ItemSearch(Item it, Category cat) {
            this.item = it;
            this.category = cat;
        }
    }



    /**
     * Header row holding a category's full name.
     */
    public class Stub {
        public String caption;
        Stub(String caption) {
            this.caption = caption;
        }
    }

    /**
     * Holds a mixed list of Stub and ItemSearch objects in display order; loadData fills it
     * through clear and addItem.
     */
    public class MySearchAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Object> objects;

        MySearchAdapter(Context context) {
            ctx = context;
            objects = new ArrayList<Object>();
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // кол-во элементов
        @Override
        public int getCount() {
            return objects.size();
        }

        // элемент по позиции
        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        // id по позиции
        @Override
        public long getItemId(int position) {
            return position;
        }

        public void clear() {
            objects.clear();
        }

        public void addItem(Object obj) {
            objects.add(obj);
        }

        public void addAllItem(ArrayList<Object> objs) {
            objects.addAll(objs);
        }

        // пункт списка
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // используем созданные, но не используемые view
            if (view == null) {
                view = lInflater.inflate(R.layout.list_items_search, parent, false);
            }

            Object obj = getItem(position);

            // заполняем View в пункте списка данными
            LinearLayout llCategory = (LinearLayout) view.findViewById(R.id.llCategory);
            LinearLayout llItem = (LinearLayout) view.findViewById(R.id.llItem);

            // A recycled view may have shown the other kind of row, so the visibility of both
            // parts is set on every call.
            if (obj.getClass().getSimpleName().equals("Stub")) {
                Stub stub = (Stub) obj;
                llCategory.setVisibility(View.VISIBLE);
                llItem.setVisibility(View.GONE);

                TextView tvCat = (TextView) llCategory.findViewById(R.id.tvCategory);
                tvCat.setText(stub.caption);

            } else if (obj.getClass().getSimpleName().equals("ItemSearch") ) {
                ItemSearch is = (ItemSearch) obj;
                Category cat = is.category;
                Item item = is.item;
                llCategory.setVisibility(View.GONE);
                llItem.setVisibility(View.VISIBLE);

                //item name in header
                TextView tvItemYear = (TextView) llItem.findViewById(R.id.tvItemYear);
                tvItemYear.setText(is.item.getYear());
                // The year is hidden when it is null or empty.
                tvItemYear.setVisibility((is.item.getYear() != null && !is.item.getYear().isEmpty() ? View.VISIBLE : View.GONE));

                TextView tvItemName = (TextView) llItem.findViewById(R.id.tvItemName);
                tvItemName.setText(is.item.getName());

                // A quality's price block is hidden only when all six category prices for that
                // quality are empty; the inner loop stops at the first non-empty one. Example:
                // quality 2 with only slot 4 filled stays visible.
                for(int quality=1; quality<=3; quality++) {
                    boolean is_empty = true;
                    for(int num=1; num<=6; num++) {
                        is_empty = cat.getPrice(quality, num).isEmpty();
                        if (!is_empty) break;
                    }
                    // Ids are looked up by built names such as layoutPrice_2, so those names must
                    // exist in the list_items_search layout.
                    int id = getResources().getIdentifier("layoutPrice_" + quality, "id", mActivity.getPackageName());
                    LinearLayout lp = (LinearLayout) llItem.findViewById(id);
                    lp.setVisibility( (is_empty ? View.GONE : View.VISIBLE) );
                }
                
                // Each slot's caption and its three price cells are made visible again first,
                // because a recycled view may have hidden them.
                for(int num=1; num<=6; num++) {
                    int id = getResources().getIdentifier("captionPrice" + num, "id", mActivity.getPackageName());
                    TextView cp = (TextView) llItem.findViewById(id);
                    cp.setVisibility(View.VISIBLE);

                    id = getResources().getIdentifier("tvItemPrice" + num + "_1", "id", mActivity.getPackageName());
                    TextView tv1 = (TextView) llItem.findViewById(id);
                    tv1.setVisibility(View.VISIBLE);

                    id = getResources().getIdentifier("tvItemPrice" + num + "_2", "id", mActivity.getPackageName());
                    TextView tv2 = (TextView) llItem.findViewById(id);
                    tv2.setVisibility(View.VISIBLE);

                    id = getResources().getIdentifier("tvItemPrice" + num + "_3", "id", mActivity.getPackageName());
                    TextView tv3 = (TextView) llItem.findViewById(id);
                    tv3.setVisibility(View.VISIBLE);

                    String price_1 = item.getPrice(1, num);
                    String price_2 = item.getPrice(2, num);
                    String price_3 = item.getPrice(3, num);

                    tv1.setText(price_1);
                    tv2.setText(price_2);
                    tv3.setText(price_3);

                    // A slot with no item price in any quality is hidden entirely.
                    if (price_1.isEmpty() && price_2.isEmpty() && price_3.isEmpty()) {
                        cp.setVisibility(View.GONE);
                        tv1.setVisibility(View.GONE);
                        tv2.setVisibility(View.GONE);
                        tv3.setVisibility(View.GONE);

                    } else {
                        // Otherwise the caption is the category's text for the lowest quality that
                        // has one, checked in the order 1, 2, 3. Example: empty, "X", "Y" gives
                        // the caption "X". If all three are empty, the slot is hidden even though
                        // the item has prices.
                        String cat_price_1 = cat.getPrice(1, num);
                        String cat_price_2 = cat.getPrice(2, num);
                        String cat_price_3 = cat.getPrice(3, num);

                        if (cat_price_1.isEmpty()) {
                            if (cat_price_2.isEmpty()) {
                                if (cat_price_3.isEmpty()) {
                                    cp.setVisibility(View.GONE);
                                    tv1.setVisibility(View.GONE);
                                    tv2.setVisibility(View.GONE);
                                    tv3.setVisibility(View.GONE);
                                } else {
                                    cp.setText(cat_price_3);
                                }
                            } else {
                                cp.setText(cat_price_2);
                            }
                        } else {
                            cp.setText(cat_price_1);
                        }
                    }
                }
                
            }

            return view;
        }

    }


    /**
     * Only a broadcast whose status extra equals BROADCAST_STATUS_OK triggers a refresh; a missing
     * extra reads as 0.
     */
    public class UpdateBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.d(Config.LOG_TAG, "SearchListFragment receive BROADCAST");
            int status = intent.getIntExtra(FetcherService.EXTRA_BROADCAST_STATUS, 0);
            if (status == FetcherService.BROADCAST_STATUS_OK) {
                refresh();
            }
        }
    }

}
