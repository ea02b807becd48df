/*
 * Shows the common-type news stored in the local database as a list and reloads it whenever the
 * fetcher service broadcasts a successful update. The hosting activity supplies the database and
 * the navigation callbacks, and onCreate relies on onAttach having stored it first. The receiver
 * registered in onAttach is unregistered in onDetach. Tapping an entry opens either the linked
 * coin item or the linked category.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DS.CategoryDS;
import ru.pribeto.coinsprice.DS.ItemDS;
import ru.pribeto.coinsprice.DS.NewsDS;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.models.Item;
import ru.pribeto.coinsprice.models.News;
import ru.pribeto.coinsprice.service.FetcherService;

public class NewsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = "coins:NewsFragment";
    private static final int LOADER_ID = 0;

    private MyActivity mActivity;
    /**
     * Backs the adapter; onCreateView and refresh clear and refill this same list in place, so the
     * adapter keeps seeing it.
     */
    ArrayList<Object> objects;
    private NewsDS mNewsDS;
    private CommonAdapter mAdapter;

    private UpdateBroadcastReceiver mUpdateBroadcastReceiver;


    public NewsFragment() {
        Log.d(LOG_TAG, "constructor");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        // mActivity is already set because the framework calls onAttach before onCreate.
        mNewsDS = new NewsDS(mActivity.getDB());
        objects = new ArrayList<Object>();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        // The list outlives the view, so onCreateView can run again on the same instance; without
        // clearing, the entries would be added twice.
        objects.clear();

        // The first argument is passed as 0 here and in refresh.
        ArrayList<News> news = mNewsDS.getNews(0, DB.NEWS_COMMON_TYPE);
        if (news.size() > 0) {
            objects.addAll(news);
        }

        mAdapter = new CommonAdapter(mActivity, objects);
        ListView lvData = (ListView) rootView.findViewById(R.id.lvNews);
        lvData.setAdapter(mAdapter);
        lvData.setOnItemClickListener(this);

        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change, including the start of a scroll, hides the activity's
                // error message.
                mActivity.hideErrorMsg();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // Throws ClassCastException if the hosting activity is not a MyActivity.
        mActivity = (MyActivity) activity;
        mActivity.onSectionAttached(Config.FRAGMENT_NEWS);

        mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
        IntentFilter intFilt = new IntentFilter(FetcherService.ACTION_BROADCAST_UPDATED);
        intFilt.addCategory(Intent.CATEGORY_DEFAULT);

        // Registered on the activity, so it must be unregistered on that same activity in
        // onDetach.
        mActivity.registerReceiver(mUpdateBroadcastReceiver,intFilt);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LOG_TAG, "onDetach");

        // This must run before mActivity is cleared, or there is no activity left to unregister
        // from.
        mActivity.unregisterReceiver(mUpdateBroadcastReceiver);

        mActivity = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        mActivity.OnCreateViewFragment(Config.FRAGMENT_NEWS);
        mActivity.isShowNews = true;
        Log.d(LOG_TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }


    public class UpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra reads as 0, and only BROADCAST_STATUS_OK triggers a reload;
            // every other status is just logged.
            int status = intent.getIntExtra(FetcherService.EXTRA_BROADCAST_STATUS, 0);
            Log.d(LOG_TAG, "receive BROADCAST="+status);

            switch (status) {
                case FetcherService.BROADCAST_STATUS_OK:
                    Log.d(LOG_TAG, "receive BROADCAST ok");
                    refresh();
                    break;
            }
        }

    }

    /**
     * Re-runs the same query as onCreateView and notifies the adapter, so the list redraws without
     * being recreated.
     */
    public void refresh() {
        objects.clear();
        ArrayList<News> news = mNewsDS.getNews(0, DB.NEWS_COMMON_TYPE);
        if (news.size()>0){
            objects.addAll(news);
        }
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Log.d(Config.LOG_TAG, "News onItemclick pos=" + pos + ", view=" + view);

        // The position indexes the adapter's list directly, and every element is a News because
        // only news is ever added.
        News news = (News) objects.get(pos);

        // Nothing happens unless the section id is positive. With sectionId 3 and coinId 7, the
        // item for coin 7 in section 3 is opened. With sectionId 3 and coinId 0, category 3 is
        // opened, along with whether it has children. A null lookup result does nothing.
        if (news.getSectionId()>0) {
            if (news.getCoinId()>0) {
                ItemDS iDS = new ItemDS(mActivity.getDB());

                Item item = iDS.getItemByCoin(news.getCoinId(),news.getSectionId());
                if (item != null) {
                    mActivity.OnSelectItems(item.getCoinId(),item.getSectionId());
                }
            } else {
                CategoryDS cDS = new CategoryDS(mActivity.getDB());
                Category cat = cDS.getCategory(news.getSectionId());
                if (cat!=null) {
                    mActivity.OnSelectCategory(cat.getSectionId(), cDS.hasChildren(cat));
                }
            }
        }
    }


}
