/*
 * Drawer menu of seven rows: six screen titles and an exit row. A tapped row is checked, the
 * drawer closes without animation, and the attached activity's NavigationDrawerCallbacks receives
 * the 0-based position. The activity must call setUp to hand over its DrawerLayout and the drawer
 * view; until then isDrawerOpen is false, and close and the home toggle do nothing.
 * setSelectedPosition lets the activity mark a row without triggering the callback.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Фрагмент бокового меню (navigation drawer): разделы приложения и выход
 */
public class NavigationDrawerFragment extends Fragment {

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive onOptionsItemSelected, so the home button
        // would not toggle the drawer.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Row order fixes the positions sent to the callback: 0 is the news title and 6 is the
        // exit row.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.draweritem, R.id.drawerText,
                new String[]{
                        getString(R.string.title_news),
                        getString(R.string.title_price),
                        getString(R.string.title_search),
                        getString(R.string.title_dealer),
                        getString(R.string.title_contacts),
                        getString(R.string.title_settings),
                        getString(R.string.exit),
                }));
        return mDrawerListView;
    }

    /**
     * @param fragmentId   id фрагмента в разметке активности
     * @param drawerLayout DrawerLayout активности
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looked up in the activity's layout, so the activity's content view must already be set;
        // this is the view the DrawerLayout opens and closes.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void close() {
        if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView, false);
    }

    /**
     * Отмечает в меню раздел с номером section (1..7), без вызова обработчика
     */
    public void setSelectedPosition(int section) {
        // Sections are 1-based while rows are 0-based, so section 3 checks row 2. Out-of-range
        // values are ignored, as are calls made before onCreateView.
        if (mDrawerListView != null && section >= 1 && section <= mDrawerListView.getCount()) {
            mDrawerListView.setItemChecked(section - 1, true);
        }
    }

    private void selectItem(int position) {
        mDrawerListView.setItemChecked(position, true);
        close();
        // After onDetach the callback is null, so a late tap only updates the list.
        if (mCallbacks != null) mCallbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled only once setUp has supplied the DrawerLayout; otherwise the item falls through
        // to the default handling. Returning true consumes the click.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (isDrawerOpen()) close();
            else mDrawerLayout.openDrawer(mFragmentContainerView, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Обработчик выбора пункта меню; position начинается с 0
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
