/*
 * Builds one scrolling list for a catalogue section and shows it in a ListView through
 * CommonAdapter. At the top level (section id 0) the list may start with a news block, followed by
 * first-level categories and a contacts entry. For a chosen section it holds that section's
 * subcategories followed by its coins. onAttach must run first because it stores the activity that
 * onCreate uses to open the CategoryDS, ItemDS and NewsDS objects. onCreateView fills the list,
 * and later broadcasts from FetcherService refill the same list through refresh and updateView,
 * either at once or deferred to onResume.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DS.CategoryDS;
import ru.pribeto.coinsprice.DS.ItemDS;
import ru.pribeto.coinsprice.DS.NewsDS;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.models.Item;
import ru.pribeto.coinsprice.models.News;
import ru.pribeto.coinsprice.models.Stub;
import ru.pribeto.coinsprice.service.FetcherService;
import ru.pribeto.coinsprice.utils.PrefUtils;
import ru.pribeto.coinsprice.view.ExpandableText;

/**
 * Класс фрагмента, отображающего список разделов каталога и новости (только на главном экране)
 * фрагмент содержит список - либо главных разделов, либо разделов второго уровня, а также список новостей,
 * заголовок для перехода к полному списку новостей, заголовок "Прайс-лист" и контакты.
 * При ориентации "landscape" отображаются заголовок раздела и перечень цен
 * <p/>
 * Использование: фрагмент вызывается из {@link ru.pribeto.coinsprice.MyActivity}
 */
public class CategoryFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Used by most lifecycle logs here; onAttach, onDetach, onItemClick and several updateView
     * messages log under Config.LOG_TAG instead.
     */
    private static final String LOG_TAG = "coins:CategoryFragment"; // тэг для логов
    /**
     * Key under which newInstance stores the section id in the arguments Bundle, so the id
     * survives when the framework recreates the fragment.
     */
    private static final String ARG_SECID = "ID_SECTION"; // имя параметра создания фрагмента - ID_SECTION
    // заголовок раздела
    LinearLayout catCaption;
    /**
     * Zero means the top-level price list; updateView tests this value, not m_cat, to decide
     * whether to show the section caption.
     */
    private long mSectionId;
    // для работы с бд
    private CategoryDS mCategoryDS;
    private ItemDS mItemDS;
    private NewsDS mNewsDS;
    /**
     * Set in onAttach and set to null in onDetach, so every method that uses it must run between
     * those two calls.
     */
    private MyActivity mActivity;
    // адаптер для списка
    private CommonAdapter mAdapter;

    /**
     * Stays null for the top level; every branch that picks between the main list and a section
     * list tests this field.
     */
    private Category m_cat; // текущий раздел
    /**
     * Mixed list of Stub, News, Category and Item objects. The adapter holds this same instance,
     * and onItemClick indexes it by list position, so the order built here is the order on screen.
     */
    ArrayList<Object> objects;
    private UpdateBroadcastReceiver mUpdateBroadcastReceiver; // ресивер для получения сообщений об обновлении данных

    /**
     * Set by refresh when the fragment is not visible; onResume then runs updateView once and
     * clears the flag.
     */
    private boolean mRefreshOnResume = false; // переменная для отложенного обновления - onResume
    /**
     * Becomes true on the first onViewCreated with no saved state and is never reset, so it stays
     * true across later view rebuilds of the same instance.
     */
    private boolean mAlreadyLoaded = false; // признак первой загрузки фрагмента
    /**
     * Set once the news block has been queried in onCreateView; it lets both list builders keep
     * querying news after the activity flag isShowNews has turned true.
     */
    private boolean mShowNews = false; // признак отображения блока новостей
    /**
     * Index 1 when news is present, because index 0 holds the "News" header stub; the adapter
     * receives this value.
     */
    private int mFirstNews;// позиция первой новости в списке, если список без новостей, то -1

    /**
     * при создании экземпляра фрагмента передается ID текущего раздела
     */
    public static CategoryFragment newInstance(long idCat) {
        // Arguments are attached before the fragment is added, which is where onCreate reads them
        // back.
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SECID, idCat);
        fragment.setArguments(args);
        return fragment;
    }

    // Mandatory constructor for instantiating the fragment - fragment manager can recreate a fragment
    // if it's ever necessary to restore the activity
    public CategoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity is already set here because the framework calls onAttach before onCreate.
        mCategoryDS = new CategoryDS(mActivity.getDB());
        mItemDS = new ItemDS(mActivity.getDB());
        mNewsDS = new NewsDS(mActivity.getDB());
        objects = new ArrayList<Object>();
        if (getArguments() != null) {
            mSectionId = getArguments().getLong(ARG_SECID);
            // A zero id leaves m_cat null, which selects the top-level list everywhere else.
            if (mSectionId != 0) {
                m_cat = mCategoryDS.getCategory(mSectionId);
            }
        }

        // проверка сохраненных данных (при повороте экрана)
        if (savedInstanceState != null) {
            Log.d(LOG_TAG, "onCreate restore");
        }
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(LOG_TAG, " onViewCreated");

        if (savedInstanceState == null) {
            // Only a start without saved state marks the fragment as loaded; a recreation after
            // rotation leaves the flag unchanged.
            if (!mAlreadyLoaded) {
                // this is really a first startup
                mAlreadyLoaded = true;

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, " onCreateView");
        if (mAlreadyLoaded) {
            Log.d(LOG_TAG, " onCreateView already loaded");
        }
        // ----------------- верстка --------------------
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        // True only in the section branch when coins exist; the landscape price header depends on
        // it.
        boolean itemsExists = false;
        // заполнение списка
        objects.clear();

        // Reset before each rebuild so a list without news reports -1 to the adapter.
        mFirstNews = -1;
        if (m_cat == null) {

            // если в настройках не включен признак "dealernewsenabled"
            if (!PrefUtils.getBoolean("dealernewsenabled", false)) {
                // News is queried when the activity has not yet set isShowNews, or when this
                // fragment showed news before and its view is being rebuilt.
                if ((mAlreadyLoaded && mShowNews) || !mActivity.isShowNews) {

                    // поиск новостей
                    mShowNews = true;
                    // At most three common news items are requested. With three results the list
                    // reads: 0 header, 1 to 3 news, 4 "more news", 5 price-list title, then
                    // categories from index 6.
                    ArrayList<News> news = mNewsDS.getNews(3, DB.NEWS_COMMON_TYPE);
                    if (news.size() > 0) {
                        objects.add(new Stub(R.string.title_news)); //Заголовок "Новости"
                        mFirstNews = 1;
                        objects.addAll(news);
                        objects.add(new Stub(R.string.more_news)); //все новости
                        objects.add(new Stub(R.string.title_price)); //прайс-лист
                    }
                }
            }

            //в основном прайсе все категории первого уровня
            objects.addAll(mCategoryDS.getCategories(0));
            // The contacts stub is always the last row of the top-level list.
            objects.add(new Stub(R.string.contacts_in_price));

        } else {
            // добавление списка подкатегорий
            objects.addAll(mCategoryDS.getCategories(m_cat.getSectionId()));

            // добавление списка монет
            ArrayList<Item> items = mItemDS.getItems(m_cat.getSectionId());
            // Coins are appended after the subcategories, so in a section list every Category row
            // comes before every Item row.
            if (items.size() > 0) {
                objects.addAll(items);
                itemsExists = true;
            }
        }

        Log.d(LOG_TAG, "CategoryFragment objects filled");
        // The adapter keeps a reference to objects, which lets updateView refill the list in place
        // and only notify the adapter.
        mAdapter = new CommonAdapter(mActivity, objects, m_cat, mFirstNews);

        // список
        ListView lvData = (ListView) rootView.findViewById(R.id.listCategory);
        // присвоение адаптера списку
        lvData.setAdapter(mAdapter);
        // слушатель выбора в списке
        lvData.setOnItemClickListener(this);
        Log.d(LOG_TAG, "CategoryFragment list set adapter");

        // ------------- ориентация ----------------
        LinearLayout llCaptionPrices = (LinearLayout) rootView.findViewById(R.id.llCaptionPrices);

        // если режим ориентации "по ширине"
        if ((mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (itemsExists)) {
            // The landscape price header appears only for a section that has coins, so m_cat is
            // never null inside this block.
            llCaptionPrices.setVisibility(View.VISIBLE);

            // Resource ids are looked up by name, layoutPrice_1 to layoutPrice_3, one column per
            // coin quality.
            for (int quality = 1; quality <= 3; quality++) {
                int id = getResources().getIdentifier("layoutPrice_" + quality, "id", mActivity.getPackageName());
                LinearLayout layoutPrice = (LinearLayout) llCaptionPrices.findViewById(id);
                LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) layoutPrice.getLayoutParams();
                // The weight starts at 6, one unit per price caption, and loses one for each empty
                // caption; with two empty prices the column gets weight 4.
                lparam.weight = 6;
                // A quality that the category does not show hides its whole column, leaving the
                // weight at 6 for a view that is gone.
                if (!m_cat.isShowQuality(quality)) {
                    layoutPrice.setVisibility(View.GONE);
                    Log.d(Config.LOG_TAG, "set visibility GONE");
                } else {
                    // отображение цен


                    layoutPrice.setVisibility(View.VISIBLE);
                    // Captions are named captionPrice1_q to captionPrice6_q, where q is the
                    // current quality column.
                    for (int num = 1; num <= 6; num++) {
                        int id1 = getResources().getIdentifier("captionPrice" + num + "_" + quality, "id", mActivity.getPackageName());
                        TextView captionPrice = (TextView) layoutPrice.findViewById(id1);
                        String price = m_cat.getPrice(quality, num);

                        // An empty price hides its caption instead of leaving a blank cell.
                        if (price.isEmpty()) {
                            captionPrice.setVisibility(View.GONE);
                            lparam.weight = lparam.weight - 1;
                        } else {
                            captionPrice.setText(price);
                        }
                    }

                }

            }


        } else {
            llCaptionPrices.setVisibility(View.GONE);

        }

        // ------------ категория -----------------
        catCaption = (LinearLayout) rootView.findViewById(R.id.llCaption);

        // The caption block shows only for a section; the top-level list has no name or
        // description to show.
        if (m_cat == null) {
            catCaption.setVisibility(View.GONE);
        } else {
            TextView tvName = (TextView) rootView.findViewById(R.id.tvCategoryName);
            tvName.setText(m_cat.getName());

            ExpandableText tvDesc = (ExpandableText) rootView.findViewById(R.id.tvCategoryDesc);
            String desc = m_cat.getDescription();
            // An empty description hides the expandable text; otherwise its HTML markup is
            // rendered.
            if (desc.isEmpty())
                tvDesc.setVisibility(View.GONE);
            else {
                tvDesc.setText(Html.fromHtml(desc));
            }

            catCaption.setVisibility(View.VISIBLE);


        }


        // ---------------- События ------------------------------
        // при прокрутке списка скрывается сообщение и
        // скрывается или отображается заголовок раздела
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            // onScroll keeps this current, and it is applied only when the scroll state changes.
            private int visibility = View.VISIBLE;

            // A single listener holds the caption visibility that onScroll computes, and the
            // caption is updated only when the scroll state changes, not on every scroll frame.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // убираем сообщение об ошибке соединения, если есть
                mActivity.hideErrorMsg();
                // The caption is hidden while scrolling only in landscape; in portrait it keeps
                // the visibility set in onCreateView.
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    catCaption.setVisibility(visibility);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The caption counts as visible only while the first list row is at the top.
                if (firstVisibleItem == 0) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            }
        });

        return rootView;
    }

    /**
     * The cast to the listener interface checks the activity's contract first, and the activity is
     * then stored as MyActivity for the calls the fragment needs.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(Config.LOG_TAG, "CategoryFragment onAttach");
        try {
            OnCategoryFragmentInteractionListener listener = (OnCategoryFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCategoryFragmentInteractionListener");
        }

        mActivity = (MyActivity) activity;
        // инициализация главной активности
        mActivity.onSectionAttached(Config.FRAGMENT_CATEGORY);

        // регистрация ресивера для получения сообщений от сервиса обновления
        mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
        // The receiver gets only FetcherService's "updated" action; registering here and
        // unregistering in onDetach ties it to the attachment period.
        IntentFilter intentFilter = new IntentFilter(FetcherService.ACTION_BROADCAST_UPDATED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mActivity.registerReceiver(mUpdateBroadcastReceiver, intentFilter);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(Config.LOG_TAG, "CategoryFragment onDetach");

        // This releases the receiver registered in onAttach before the activity reference is
        // dropped.
        mActivity.unregisterReceiver(mUpdateBroadcastReceiver);
        mActivity = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Log.d(Config.LOG_TAG, "Category onItemclick pos=" + pos);

        CategoryDS cDS = new CategoryDS(mActivity.getDB());

        // pos indexes objects directly, so it relies on the adapter showing objects in list order
        // with no extra rows.
        Object obj = objects.get(pos);
        // если выбрана категория
        if (obj.getClass().getSimpleName().equals("Category")) {
            Category cat = (Category) obj;
            // Setting the flag before navigating means a top-level list rebuilt later shows news
            // only if mShowNews is already true.
            mActivity.isShowNews = true;
            mActivity.OnSelectCategory(cat.getSectionId(), cDS.hasChildren(cat));
        }
        // если выбранно конкретное изделие - монета в конкретном качестве
        else if (obj.getClass().getSimpleName().equals("Item")) {
            Item item = (Item) obj;
            mActivity.isShowNews = true;
            mActivity.OnSelectItems(item.getCoinId(), item.getSectionId());
        }
        // если выбрана новость
        else if (obj.getClass().getSimpleName().equals("News")) {
            News news = (News) obj;
            // A news item links somewhere only with a positive section id; with a positive coin id
            // it opens that coin in the section, otherwise it opens the section. If the lookup
            // fails, the click is ignored.
            if (news.getSectionId() > 0) {
                if (news.getCoinId() > 0) {
                    ItemDS iDS = new ItemDS(mActivity.getDB());
                    Item item = iDS.getItemByCoin(news.getCoinId(), news.getSectionId());
                    if (item != null) {
                        mActivity.OnSelectItems(item.getCoinId(), item.getSectionId());
                    }
                } else {
                    Category cat = cDS.getCategory(news.getSectionId());
                    if (cat != null) {
                        mActivity.OnSelectCategory(cat.getSectionId(), cDS.hasChildren(cat));
                    }
                }
            }

        }

    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");
        // This applies a refresh that arrived while the fragment was hidden.
        if (mRefreshOnResume) { // отложенное обновление
            updateView();
        }
        // From here on, a top-level rebuild shows news only if this fragment already showed it.
        mActivity.isShowNews = true;
        mRefreshOnResume = false;
        mActivity.OnCreateViewFragment(Config.FRAGMENT_CATEGORY);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "onPause");
        super.onPause();

    }


    // Внешние интерфейсы-----------------------------------------------

    /**
     * обновление данных фрагмента
     */
    public void refresh() {
        // проверка видимости фрагмента

        if (!isVisible()) {
            // Updating views that are not on screen is deferred; onResume performs it and clears
            // the flag.
            mRefreshOnResume = true;
        } else {
            updateView();
        }
    }

    /**
     * Заполнение списка
     */
    public void updateView() {

        // The list is refilled in place because the adapter holds this instance; replacing it
        // would leave the adapter showing old data.
        objects.clear();

        mFirstNews = -1;
        if (m_cat == null) {

            // Unlike onCreateView, this check does not read the dealernewsenabled preference and
            // does not set mShowNews.
            if (!mActivity.isShowNews || mShowNews) {
                // поиск новостей
                ArrayList<News> news = mNewsDS.getNews(3, DB.NEWS_COMMON_TYPE);
                if (news.size() > 0) {
                    objects.add(new Stub(R.string.title_news)); //Заголовок "Новости"
                    mFirstNews = 1;
                    objects.addAll(news);
                    objects.add(new Stub(R.string.more_news)); //все новости
                    objects.add(new Stub(R.string.title_price)); //прайс-лист
                }
            }

            //в основном прайсе все категории первого уровня
            objects.addAll(mCategoryDS.getCategories(0));
            objects.add(new Stub(R.string.contacts_in_price));

        } else {
            // добавление списка подкатегорий
            objects.addAll(mCategoryDS.getCategories(m_cat.getSectionId()));

            // добавление списка монет
            ArrayList<Item> items = mItemDS.getItems(m_cat.getSectionId());
            if (items.size() > 0)
                objects.addAll(items);
        }

        // The adapter redraws from the refilled list; no new adapter is created.
        mAdapter.notifyDataSetChanged();


        // --------------------- заголовок раздела ----------------------
        LinearLayout vCaption = (LinearLayout) mActivity.findViewById(R.id.llCaption);
        // The caption is found through the activity, so a missing view ends the update after the
        // list has already been refreshed.
        if (vCaption == null) {
            return;
        }
        // The caption is driven by mSectionId, and the section's category is reloaded so a renamed
        // or removed section is picked up.
        if (mSectionId == 0) {
            vCaption.setVisibility(View.GONE);
            Log.d(Config.LOG_TAG, "in refresh vCaption setVisibility false");
        } else {
            m_cat = mCategoryDS.getCategory(mSectionId);
            if (m_cat == null) {
                vCaption.setVisibility(View.GONE);
                Log.d(Config.LOG_TAG, "in refresh vCaption setVisibility false");
            } else {
                TextView tvName = (TextView) vCaption.findViewById(R.id.tvCategoryName);
                // A missing name view stops the update before the description is touched.
                if (tvName == null) {
                    return;
                }
                tvName.setText(m_cat.getName());

                ExpandableText tvDesc = (ExpandableText) vCaption.findViewById(R.id.tvCategoryDesc);
                // A missing description view stops the update before the caption is made visible.
                if (tvDesc == null) {
                    return;
                }

                String desc = m_cat.getDescription();
                if (desc.isEmpty()) {
                    tvDesc.setVisibility(View.GONE);
                } else {
                    tvDesc.setText(Html.fromHtml(desc));
                }
                vCaption.setVisibility(View.VISIBLE);
                Log.d(LOG_TAG, "updateView");

            }
        }
    }

    /**
     * интерфейс для обработки переключений на другие фрагменты
     */
    public interface OnCategoryFragmentInteractionListener {
        /**
         * Receives the chosen section id and whether it has subcategories, as computed with
         * CategoryDS.hasChildren.
         */
        void OnSelectCategory(long id, boolean hasChildren);
    }


    /**
     * Класс для ресивера для получения сообщений об обновлении данных
     */
    public class UpdateBroadcastReceiver extends BroadcastReceiver {
        /**
         * Runs on the activity's registered receiver, and only a status equal to
         * BROADCAST_STATUS_OK triggers a refresh.
         */
        public void onReceive(Context context, Intent intent) {
            Log.d(Config.LOG_TAG, "CategoryFragment receive BROADCAST");

            // A missing status extra reads as 0 and causes a refresh only if BROADCAST_STATUS_OK
            // is 0.
            int status = intent.getIntExtra(FetcherService.EXTRA_BROADCAST_STATUS, 0);
            if (status == FetcherService.BROADCAST_STATUS_OK) {
                refresh();
            }

        }
    }

}
