/*
 * Dialog for choosing which categories are excluded, browsed one level at a time starting from
 * parent id 0. onCreate loads the exclusion map from preferences. The adapter's check-image clicks
 * change that map in memory only. The Close button writes the map back and broadcasts a REFRESH
 * status so DealerNewsFragment reloads its news. Tapping a row that has children moves down a
 * level: the current id and the list's scroll state are pushed onto two stacks, and the Back
 * button pops them to return.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DS.CategoryDS;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.service.FetcherService;
import ru.pribeto.coinsprice.utils.PrefUtils;

public class DialogDealerCategoryFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Keyed by section id cast to int; true means excluded, and a missing key counts as included.
     */
    SparseBooleanArray excludeSections;
    ArrayList<Object> objects;
    private CategoryDS mCategoryDS;
    Button btnBack;
    /**
     * The level id that Back returns to.
     */
    private long m_prev_cat_id;
    private long m_cat_id;
    /**
     * Ancestor ids and saved list states form parallel stacks: onItemClick pushes onto both, and
     * Back pops from both, so their sizes stay equal.
     */
    private ArrayList<Long> mParentCategoryIDs;
    private ArrayList<Parcelable> mParentState;
    ListView lvData;
    private MyActivity mActivity;
    private DealerCategoryAdapter m_myAdapter;


    public static DialogDealerCategoryFragment newInstance() {

        return new DialogDealerCategoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity was set in onAttach, which runs before onCreate.
        mCategoryDS = new CategoryDS(mActivity.getDB());

        objects = new ArrayList<>();

        // Id 0 is the top level, the one whose categories the dialog lists first.
        m_cat_id = 0;

        mParentCategoryIDs = new ArrayList<>();
        mParentState = new ArrayList<>();


        // Edits are kept only in this map until Close writes them back.
        excludeSections = PrefUtils.getExcludeSections();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.dialog_dealer_category_title);
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_dealer_category, container, false);

        // The adapter must exist before loadCategories, which hands the list to it.
        m_myAdapter = new DealerCategoryAdapter(mActivity);


        loadCategories(m_cat_id);


        lvData = (ListView) rootView.findViewById(R.id.listCategory);
        lvData.setAdapter(m_myAdapter);
        lvData.setOnItemClickListener(this);

        btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // Back starts hidden because the dialog opens at the top level.
        btnBack.setVisibility(View.GONE);


        Button btnClose = (Button) rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        long curr = System.currentTimeMillis();
        // Records when the dialog was shown, using the same preference key DialogVersionFragment
        // writes.
        PrefUtils.putLong("update.showed_time_dialog", curr);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MyActivity) activity;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnClose) {
            // Only this Close path saves the exclusions; leaving the dialog any other way skips
            // the save.
            PrefUtils.putExcludeSections(excludeSections);

            Intent intentResponse = new Intent();
            intentResponse.setAction(FetcherService.ACTION_BROADCAST_UPDATED);
            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            intentResponse.putExtra(FetcherService.EXTRA_BROADCAST_STATUS, FetcherService.BROADCAST_STATUS_REFRESH);
            // The REFRESH status makes DealerNewsFragment's receiver call refresh.
            mActivity.sendBroadcast(intentResponse);
            this.dismiss();
        } else if (view.getId() == R.id.btnBack) {
            // Example trace: at 0, tap 5 → prev 0, stack [0], id 5; tap 12 → prev 5, stack [0,5],
            // id 12. Back → id 5, pop to [0], prev 0, and restore the scroll state saved when
            // leaving 5. Back again → id 0, stack empty, prev 0, button hidden.
            m_cat_id = m_prev_cat_id;

            loadCategories(m_cat_id);

            if (mParentCategoryIDs.size() > 0) {
                // The popped id is the level just loaded; the one below it is that level's parent.
                mParentCategoryIDs.remove(mParentCategoryIDs.size() - 1);
                m_prev_cat_id = mParentCategoryIDs.isEmpty() ? 0 : mParentCategoryIDs.get(mParentCategoryIDs.size() - 1);
                Parcelable state = mParentState.remove(mParentState.size() - 1);
                Log.d(Config.LOG_TAG, "btnBack click state=" + state);
                // The state is restored after the new rows are loaded, so the saved scroll
                // position applies to the parent list.
                lvData.onRestoreInstanceState(state);
            }
            if (m_cat_id == 0) btnBack.setVisibility(View.GONE);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

        Category cat = (Category) objects.get(pos);
        // Tapping a row with no children does nothing; leaves are toggled only through their check
        // image.
        if (mCategoryDS.hasChildren(cat)) {
            m_prev_cat_id = m_cat_id;
            mParentCategoryIDs.add(m_prev_cat_id);
            // The scroll state is captured before loadCategories replaces the rows.
            Parcelable state = lvData.onSaveInstanceState();
            Log.d(Config.LOG_TAG, "onItemClick pos=" + pos + ", state=" + state);
            mParentState.add(state);
            m_cat_id = cat.getSectionId();

            loadCategories(m_cat_id);
            btnBack.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Lists the direct children of id, refilling the shared objects list in place so that
     * onItemClick's positions match the adapter.
     */
    public void loadCategories(long id) {

        objects.clear();
        objects.addAll(mCategoryDS.getCategories(id));

        m_myAdapter.load(objects);
        m_myAdapter.notifyDataSetChanged();
    }

    /**
     * Inner class that reads the dialog's excludeSections and mCategoryDS directly; each row shows
     * the category name, a check image that toggles exclusion, and a marker when the category has
     * subcategories.
     */
    public class DealerCategoryAdapter extends BaseAdapter implements View.OnClickListener {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Object> categories;
        DealerCategoryAdapter(Context context) {
            ctx = context;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void load(ArrayList<Object> objs){
            // Keeps a reference to the caller's list rather than a copy, so later changes made
            // through objects show up here.
            categories = objs;
        }

        // кол-во элементов
        @Override
        public int getCount() {
            return categories.size();
        }

        // элемент по позиции
        @Override
        public Category getItem(int position) {
            return (Category) categories.get(position);
        }

        // id по позиции
        @Override
        public long getItemId(int position) {
            // The position is used as the id.
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated only when no recycled view is available, and the ViewHolder caches
            // their child views in the tag.
            if (convertView == null){
                convertView = lInflater.inflate(R.layout.dealer_category_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.tvItemCategoryName = (TextView)convertView.findViewById(R.id.tvItemCategoryName);
                holder .ivCat = (ImageView)convertView.findViewById(R.id.ivCat);
                holder.ivChildren = (ImageView)convertView.findViewById(R.id.ivChildren);
                convertView.setTag(holder);
            }

            Category cat = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            TextView tvItemCategoryName = holder.tvItemCategoryName;
            tvItemCategoryName.setText(cat.getName());
            ImageView ivCat = holder.ivCat;
            ivCat.setOnClickListener(this);
            // The tag carries the row's category so the shared onClick knows which one was tapped.
            ivCat.setTag(cat);
            ImageView ivChildren = holder.ivChildren;

            int section_id = (int) cat.getSectionId();
            if (excludeSections.get(section_id, false)) {
                ivCat.setImageResource(R.drawable.btn_check_off);
            }
            else {
                ivCat.setImageResource(R.drawable.btn_check_on);
            }

            // A parent whose children are only partly excluded gets the mixed icon. For example,
            // with 3 children and 1 excluded the icon becomes btn_check_on_disable; with 0 or 3
            // excluded the icon set above stays.
            if (mCategoryDS.hasChildren(cat)) {
                ivChildren.setVisibility(View.VISIBLE);

                ArrayList<Category> children = mCategoryDS.getCategories(cat.getSectionId());
                int cnt_exclude = 0;
                for (Category c : children) {
                    if (excludeSections.get((int) c.getSectionId(), false)) cnt_exclude++;
                }

                if (cnt_exclude > 0 && cnt_exclude != children.size()) {
                    ivCat.setImageResource(R.drawable.btn_check_on_disable);
                }
            }
            else {
                ivChildren.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            Log.d(Config.LOG_TAG, "onImageClick view="+view);
            if (view.getId() == R.id.ivCat) {
                ImageView img = (ImageView) view;
                Category cat = (Category)img.getTag();
                boolean exclude;
                // Including a category also clears its parent's exclusion, so a parent is never
                // left excluded above an included child; excluding does not touch the parent.
                if (excludeSections.get((int)cat.getSectionId(), false)) {
                    excludeSections.put((int)cat.getSectionId(), false);
                    img.setImageResource(R.drawable.btn_check_on);
                    exclude = false;
                    if (cat.getParentId() > 0) {
                        Category parentCat = mCategoryDS.getCategory(cat.getParentId());
                        excludeSections.put((int)parentCat.getSectionId(), false);
                    }
                }
                else {
                    excludeSections.put((int)cat.getSectionId(), true);
                    img.setImageResource(R.drawable.btn_check_off);
                    exclude = true;
                }
                // The new value is copied down to direct children only; getCategories returns one
                // level, so grandchildren keep their own values.
                if (mCategoryDS.hasChildren(cat)) {
                    Log.d(Config.LOG_TAG, "onImageClick children exists");
                    for (Category c : mCategoryDS.getCategories(cat.getSectionId())) {
                        excludeSections.put((int)c.getSectionId(), exclude);
                    }
                }
            }

        }


    }

    /**
     * Caches one row's views so getView avoids repeated findViewById calls.
     */
    static class ViewHolder {
        TextView tvItemCategoryName;
        ImageView ivCat;
        ImageView ivChildren;
    }



}
