/*
 * Main screen that swaps content fragments in one container, driven by the navigation drawer, the
 * options menu, fragment callbacks and notification intents. It opens the database in onCreate and
 * closes it in onDestroy, and fragments reach it through getDB. While the activity is resumed it
 * keeps RefreshService paused through a bound connection and listens for FetcherService broadcasts
 * that drive the progress bar, the error and update banners, and the version dialog. On creation
 * it also checks Play Services and, when needed, registers for cloud messaging on a background
 * thread, reports the id to a backend and stores it in preferences.
 */
package ru.pribeto.coinsprice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pribeto.coinsprice.service.FetcherService;
import ru.pribeto.coinsprice.service.RefreshService;
import ru.pribeto.coinsprice.util.IabHelper;
import ru.pribeto.coinsprice.utils.NetworkUtils;
import ru.pribeto.coinsprice.utils.PrefUtils;

/**
 * Acts as the callback target for the drawer, category and search-dialog fragments, so their
 * selections end here as fragment transactions on R.id.container.
 */
public class MyActivity extends Activity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, CategoryFragment.OnCategoryFragmentInteractionListener, DialogSearchFragment.OnDialogSearchFragmentInteractionListener {

    private static final String LOG_TAG = "coins:MyActivity";

    /**
     * Both dialogs are created anew in every onCreate and reused afterwards; showDialogOnce and
     * showDialogVersion check their added or resumed state before showing them again.
     */
    DialogSearchFragment dialogSearch;
    DialogVersionFragment dialogVersion;
	
	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

    /**
     * Opened in onCreate before super.onCreate, which may recreate saved fragments that call
     * getDB, and closed as the last step of onDestroy.
     */
    private DB m_DB;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, which is why onResume
     * and onPause check it before pausing or unpausing.
     */
    private RefreshService mRefreshService;
    private UpdateBroadcastReceiver mUpdateBroadcastReceiver;
    /**
     * True only after doBindService actually called bindService; when refresh.enabled is false
     * nothing is bound, and doUnbindService must not unbind.
     */
    private boolean mIsBound;

    IabHelper mHelper;

    GoogleCloudMessaging m_gcm;

    /**
     * Empty when no id is stored or the stored one belongs to another app version;
     * registerInBackground fills it on a worker thread.
     */
    String m_regid;

    AtomicInteger m_msgId = new AtomicInteger();

    public boolean isShowNews = false;

    Bundle m_savedInstanceState;

    public DB getDB() { return m_DB;}

    /**
     * Refresh is paused as soon as the binding completes, because the activity is in the
     * foreground. On an unexpected disconnect it is unpaused before the reference is dropped.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mRefreshService = ((RefreshService.LocalBinder) service).getService();
            mRefreshService.pauseRefresh();
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mRefreshService != null) {
                mRefreshService.unpauseRefresh();
            }
            mRefreshService = null;
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dismissed before super saves fragment state, so a restored activity does not recreate
        // the version dialog on its own. It comes back only through showDialogVersion.
        // The fragments are already paused here, so isAdded is asked rather than isResumed.
        if(dialogVersion != null && dialogVersion.isAdded()) dialogVersion.dismiss();
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        // Must happen before super.onCreate, so that restored fragments find an open database.
        m_DB = new DB();
        m_DB.open();

        mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
        doBindService();
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);

		// The drawer fragment is declared in the layout, so it exists only after setContentView.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        getActionBar().setDisplayHomeAsUpEnabled(true);

		ImageView ivError = (ImageView) findViewById(R.id.ic_error);
		if (ivError != null) {
			ivError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideErrorMsg();
				}
			});
		}

        // Any push or pop of the content back stack closes an open drawer, so the new screen is
        // not left hidden behind it.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if (mNavigationDrawerFragment.isDrawerOpen() ) {
                    mNavigationDrawerFragment.close();
                }
            }
        });

        dialogSearch = DialogSearchFragment.newInstance();
        dialogVersion = DialogVersionFragment.newInstance();

        Log.d(LOG_TAG, "dialogVersion="+dialogVersion);

        // Only on a fresh start. After a restore, the fragment manager already holds the container
        // fragment, and replacing it again would drop the user's screen and back stack.
        if(savedInstanceState == null) {
            Log.d(LOG_TAG, "onCreate new");
            if(PrefUtils.getBoolean("refresh.enabled", true)) {
                startService(new Intent(this, RefreshService.class));
            } else {
               stopService(new Intent(this, RefreshService.class));
            }

            // IS_REFRESHING guards against starting a second fetch while one runs.
            // FROM_AUTO_REFRESH marks this start as automatic, unlike the menu refresh.
            if(PrefUtils.getBoolean("refreshonopen.enabled", true)
                    && !PrefUtils.getBoolean("IS_REFRESHING", false)) {
                startService(new Intent(this, FetcherService.class).setAction(FetcherService.ACTION_REFRESH_FEEDS)
                        .putExtra(Config.FROM_AUTO_REFRESH,true));
            }

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The start fragment is added without addToBackStack, so Back from it leaves the
            // activity instead of showing an empty container.
            if (PrefUtils.getBoolean("dealernewsenabled", false)) {
                //отображение стартового фрагмента - для дилера
                ft.replace(R.id.container, new DealerNewsFragment());
            } else {
                //отображение стартового фрагмента - для клиента
                ft.replace(R.id.container, new CategoryFragment());
            }

            ft.commit();

            showDialogVersion();
        }

        // Runs on restores too, so the update banner reappears whenever a major update flag is
        // stored.
        if(PrefUtils.getBoolean("update.major_version", false)) {
            showUpdateMsg();
            hideProgressBar();
        }

        if (checkPlayServices())
        {
            m_gcm = GoogleCloudMessaging.getInstance(this);

            m_regid = getRegistrationId();

            // Registration runs again when no valid id is stored (none saved, or app version
            // changed) or when the backend never confirmed the last one.
            if (m_regid.isEmpty() || !PrefUtils.getBoolean("gcm.isregistered", false)) {
                registerInBackground();
            }
        }
        else
        {
            Log.e(LOG_TAG, "No valid Google Play Services APK found.");
        }
	}

    /**
     * Returns false for any result other than SUCCESS. For recoverable codes it shows the
     * resolution dialog, and because onResume calls it too, that dialog can come back on every
     * resume.
     */
    private boolean checkPlayServices()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, Config.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Log.e(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the id together with the current versionCode, so getRegistrationId discards it after
     * an app update.
     */
    private void storeRegistrationId()
    {
        int appVersion = getAppVersion();
        Log.i(LOG_TAG, "Saving regId on app version " + appVersion);

        PrefUtils.putString("gcm.registration_id", m_regid);
        PrefUtils.putInt("appVersion", appVersion);
    }

    /**
     * Example: id stored under versionCode 5 while the app now reports 6, so "" is returned and
     * onCreate re-registers. Without a stored appVersion the default Integer.MIN_VALUE does not
     * match a normal positive versionCode, which also yields "".
     */
    private String getRegistrationId()
    {
        String registrationId = PrefUtils.getString("gcm.registration_id", "");

        Log.i(LOG_TAG, "getRegistrationId " + registrationId);

        if (registrationId.isEmpty())
        {
            Log.i(LOG_TAG, "Registration not found.");
            return "";
        }

        int registeredVersion = PrefUtils.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();

        if (registeredVersion != currentVersion) {
            Log.i(LOG_TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Runs on an AsyncTask worker thread. It calls register only when m_regid is empty, so a
     * stored but unconfirmed id is re-sent without a new registration. An IOException from
     * register skips both sending and storing.
     */
    private void registerInBackground()
    {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (m_regid.isEmpty())
                    {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UILApplication.getContext());
                        m_regid = gcm.register(Config.GCM_SENDER_ID);
                    }

                    Log.d(LOG_TAG, "Device registered, registration ID=" + m_regid);

                    // Must come before storeRegistrationId: sending reads the previously stored id
                    // as the old one, and storing first would make both equal and drop old_id.
                    sendRegistrationIdToBackend();

                    storeRegistrationId();
                }
                catch (IOException ex) {
                    Log.e(LOG_TAG, "Error :" + ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);

    }

    /**
     * Static, and it uses the application context, so it can run from the worker thread.
     * NameNotFoundException for the app's own package is rethrown unchecked.
     */
    private static int getAppVersion()
    {
        try {
            PackageInfo packageInfo = UILApplication.getContext().getPackageManager().getPackageInfo(UILApplication.getContext().getPackageName(), 0);
            return packageInfo.versionCode;

        }
        catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Reports m_regid to the backend with a GET query. The confirmation flag is cleared first, so
     * only an HTTP 200 sets it again. A null connection, any other code or an IOException leaves
     * it false, and the next onCreate tries again.
     */
    private void sendRegistrationIdToBackend()
    {
        Log.d(LOG_TAG, "sendRegistrationIdToBackend " + m_regid);

        HttpURLConnection connection = null;
        String app_url = "http://backend.example/ui/gcm_monitor/";
        app_url += "?reg_id="+m_regid;

        // Still the previous id here, because storeRegistrationId runs only after this method.
        String oldRegistrationId = PrefUtils.getString("gcm.registration_id", "");

        PrefUtils.putBoolean("gcm.isregistered", false);

        // Example: stored "A", new "B" gives reg_id=B&old_id=A. An equal or empty stored id adds
        // only reg_id.
        if(!m_regid.equals(oldRegistrationId) && !oldRegistrationId.isEmpty())
            app_url += "&old_id="+oldRegistrationId;

        Log.d(LOG_TAG, "sendRegistrationIdToBackend url:"+app_url);

        try {

            connection = NetworkUtils.getConnection(app_url);

            if (null != connection) {
                Log.d(LOG_TAG, "sendRegistrationIdToBackend code:"+connection.getResponseCode());
                if(HttpURLConnection.HTTP_OK == connection.getResponseCode())
                    PrefUtils.putBoolean("gcm.isregistered", true);
            }

        }
        catch (IOException ex) {
            Log.e(LOG_TAG, "Error :" + ex.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Handles notification intents for an activity already running. If both extras are true, the
     * news branch wins. Each case pushes onto the back stack, so Back returns to the previous
     * screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "onNewIntent");
        Log.d(LOG_TAG, "onNewIntent news "+intent.getBooleanExtra(FetcherService.EXTRA_SHOW_NEWS, false));

        if (intent.getBooleanExtra(FetcherService.EXTRA_SHOW_NEWS, false)) {

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment frNews = new NewsFragment();
            ft.addToBackStack(null);

            ft.replace(R.id.container, frNews);

            mTitle = getString(R.string.title_news);
            ft.commit();
        }
        else if (intent.getBooleanExtra(FetcherService.EXTRA_SHOW_DNEWS, false)) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment frNews = new DealerNewsFragment();
            ft.addToBackStack(null);

            ft.replace(R.id.container, frNews);
            mTitle = getString(R.string.title_dealer);
            ft.commit();
        }
    }

    /**
     * The billing helper is disposed first, then the service is unbound, and the database is
     * closed last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");

        if(mHelper != null) mHelper.dispose();
        mHelper = null;

        doUnbindService();

        // закрываем подключение при выходе
        m_DB.close();
    }

	/**
	 * The drawer position starts at zero, while the Config constants are matched against position
	 * + 1, so position 0 is compared with 1. Most cases replace the container and push a back
	 * stack entry.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		Log.d(LOG_TAG, "position = " + position);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		switch (position + 1) {
			case Config.FRAGMENT_NEWS:
				Fragment frNews = new NewsFragment();

				ft.addToBackStack(null);
				ft.replace(R.id.container, frNews);
				mTitle = getString(R.string.title_news);
				break;
			case Config.FRAGMENT_CATEGORY:
                Fragment frCategories = CategoryFragment.newInstance(0L);

                ft.replace(R.id.container, frCategories);
				ft.addToBackStack(null);
				mTitle = getString(R.string.title_price);
				break;
			case Config.FRAGMENT_SEARCH:
                // Search opens a dialog and adds nothing to the transaction, so the commit below
                // commits an empty transaction.
                showDialogOnce(dialogSearch, "dialogSearch");
				break;
			case Config.FRAGMENT_DEALER:
				Fragment frDealer = new DealerNewsFragment();
				ft.replace(R.id.container, frDealer);
				ft.addToBackStack(null);
				mTitle = getString(R.string.title_dealer);
				break;
			case Config.FRAGMENT_CONTACTS:
                Fragment frContacts = new ContactsFragment();

				ft.replace(R.id.container, frContacts);
				ft.addToBackStack(null);
                mTitle = getString(R.string.title_contacts);
				break;
            case Config.FRAGMENT_SETTINGS:
                Fragment frSettings = new SettingsFragment();

                ft.replace(R.id.container, frSettings);
                ft.addToBackStack(null);

                mTitle = getString(R.string.title_settings);
                break;
			case Config.FRAGMENT_EXIT:
                // Ends the whole process at once, without the normal lifecycle callbacks.
                System.exit(0);
                break;
		}

        // Committed for every position, including those that added nothing.
        ft.commit();
	}

	/**
	 * Only changes mTitle; numbers without a case keep the previous title. The title becomes
	 * visible only when restoreActionBar runs.
	 */
	@SuppressWarnings("deprecation")
	public void onSectionAttached(int number) {
		Log.d(LOG_TAG, "onSectionAttached number=" + number);
		switch (number) {
			case Config.FRAGMENT_NEWS:
				mTitle = getString(R.string.title_news);
				break;
			case Config.FRAGMENT_CATEGORY:
				mTitle = getString(R.string.title_price);
				break;
			case Config.FRAGMENT_SEARCH:
				mTitle = getString(R.string.title_search);
				break;
            case Config.FRAGMENT_DEALER:
                mTitle = getString(R.string.title_dealer);
                break;
			case Config.FRAGMENT_CONTACTS:
				mTitle = getString(R.string.title_contacts);
				break;
            case Config.FRAGMENT_SETTINGS:
                mTitle = getString(R.string.title_settings);
                break;
		}
	}

    /**
     * Pushes mTitle to the action bar. It runs from onCreateOptionsMenu, so titles set elsewhere
     * appear once the menu is rebuilt, for example by invalidateOptionsMenu in the receiver, or
     * directly through OnCreateViewFragment.
     */
    public void restoreActionBar() {
        Log.d(LOG_TAG, "restoreActionBar="+mTitle);
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(LOG_TAG, "onCreateOptionsMenu");
        // With the drawer open, neither the menu nor the screen title is applied, so the drawer's
        // own action bar state stays.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.my, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "onOptionsItemSelected");

        switch (item.getItemId()) {
            case R.id.menu_search_items:
                Log.d(LOG_TAG, "menu Search");
                showDialogOnce(dialogSearch, "dialogSearch");
                return true;

            case R.id.menu_refresh_main:
                // Same IS_REFRESHING guard as at startup. This start carries no FROM_AUTO_REFRESH
                // extra, so the service can tell a manual refresh from an automatic one.
                if(!PrefUtils.getBoolean("IS_REFRESHING", false)) {
                    UILApplication.getContext().startService(new Intent(UILApplication.getContext(), FetcherService.class).setAction(FetcherService.ACTION_REFRESH_FEEDS));
                    Log.d(LOG_TAG, "menu Refresh");
                }
                else
                    Log.e(LOG_TAG, "menu Refresh is_refreshing. Refresh process already started");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * subCategory is only logged. Every selection pushes a new CategoryFragment, so Back walks up
     * through the previously opened categories.
     */
    @Override
    public void OnSelectCategory(long idCat, boolean subCategory) {
        Log.d(LOG_TAG, "OnSelectCategory  subCategory=" + subCategory);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = CategoryFragment.newInstance(idCat);

        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);

        ft.commit();
    }

    /**
     * Keeps the drawer highlight and the title in step with the fragment that reports itself.
     * Unlike onSectionAttached, it applies the title at once.
     */
    public void OnCreateViewFragment(int fragment) {
        Log.d(LOG_TAG, "OnCreateViewFragment="+fragment);
        mNavigationDrawerFragment.setSelectedPosition(fragment);

        switch(fragment) {
            case Config.FRAGMENT_NEWS:
                mTitle = getString(R.string.title_news);
                break;
            case Config.FRAGMENT_CATEGORY:
                mTitle = getString(R.string.title_price);
                break;
            case Config.FRAGMENT_SEARCH:
                mTitle = getString(R.string.title_search);
                break;
            case Config.FRAGMENT_DEALER:
                mTitle = getString(R.string.title_dealer);
                break;
            case Config.FRAGMENT_CONTACTS:
                mTitle = getString(R.string.title_contacts);
                break;
            case Config.FRAGMENT_SETTINGS:
                mTitle = getString(R.string.title_settings);
                break;
        }
        restoreActionBar();
    }

    /**
     * mTitle is set after commit, which is fine because commit is asynchronous and the title is
     * only applied later by restoreActionBar.
     */
    public void OnSelectItems(long coin_id, long section_id) {
        Log.d(LOG_TAG, "OnSelectItems");

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = ItemFragment.newInstance(coin_id, section_id);
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
        mTitle = getString(R.string.title_items);
    }

    /**
     * The receiver is registered here and unregistered in onPause, so status broadcasts arrive
     * only while resumed. A finish broadcast sent while paused is missed, hence the progress bar
     * is hidden unless IS_REFRESHING is still set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        IntentFilter intentFilter = new IntentFilter(FetcherService.ACTION_BROADCAST_UPDATED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mUpdateBroadcastReceiver, intentFilter);

        checkPlayServices();

        if(!PrefUtils.getBoolean("IS_REFRESHING", false))
            hideProgressBar();

        // Pauses refresh on every return to the foreground. onPause undoes this.
        if(mRefreshService != null) {
            mRefreshService.pauseRefresh();
        }
    }

    /**
     * Shows the dialog unless it is already added. The add runs at once, so a second quick tap
     * finds it added and shows nothing more.
     */
    public void showDialogOnce(DialogFragment dialog, String tag) {
        if(!dialog.isAdded()) {
            dialog.show(getFragmentManager(), tag);
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Shows the update dialog only when the flagged version is newer than the running one. The
     * check is major first, then minor on equal majors. Example: app "2.3" with stored "2.5"
     * qualifies, "3.0" beats "2.9", and "2.3" against "2.3" does not. A string with fewer than two
     * parts counts as 0.0. A non-numeric part throws NumberFormatException from Integer.valueOf.
     */
    public void showDialogVersion() {
        Log.d(LOG_TAG, "showDialogVersion: enter");

        boolean minor_updated = PrefUtils.getBoolean("update.minor_version", false);
        boolean major_updated = PrefUtils.getBoolean("update.major_version", false);

        if(minor_updated || major_updated) {
            String [] ver;
            int appVersionMajor = 0, appVersionMinor = 0;
            ver = UILApplication.getVersion().split("\\.");
            if(ver.length>1) {
                appVersionMajor = Integer.valueOf(ver[0]);
                appVersionMinor = Integer.valueOf(ver[1]);
            }
            int newVersionMajor = 0, newVersionMinor = 0;
            ver = PrefUtils.getString("update.version", "0.0").split("\\.");
            if(ver.length>1) {
                newVersionMajor = Integer.valueOf(ver[0]);
                newVersionMinor = Integer.valueOf(ver[1]);
            }
            if (newVersionMajor > appVersionMajor
                    || (newVersionMajor == appVersionMajor && newVersionMinor > appVersionMinor)) {
                boolean noShowDlg = PrefUtils.getBoolean("update.no_show_dialog", false);

                long showed = PrefUtils.getLong("update.showed_time_dialog", 0);
                long curr = System.currentTimeMillis();

                // && binds tighter than ||. A major update always shows; otherwise the dialog
                // needs noShowDlg false and a last showing older than SHOW_VERSION_DIALOG_PERIOD.
                if (major_updated || !noShowDlg && showed < curr - Config.SHOW_VERSION_DIALOG_PERIOD) {
                    Log.d(LOG_TAG, "showDialogVersion: show, visible=" + dialogVersion.isResumed());
                    // Skips the show when the dialog is already on screen, so repeated broadcasts
                    // do not stack copies.
                    if(!dialogVersion.isResumed())
                        dialogVersion.show(getFragmentManager(), "dialogVersion");
                }
            }
        }
    }

    /**
     * Mirrors onResume: it stops receiving broadcasts and lets RefreshService refresh again while
     * the activity is not visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        unregisterReceiver(mUpdateBroadcastReceiver);
        if(mRefreshService != null) {
            mRefreshService.unpauseRefresh();
        }
    }

    @Override
    public void onSearchItems(String text) {
        Log.d(LOG_TAG, "search: text="+text);
        // An empty query changes nothing. Each non-empty one pushes a new result list onto the
        // back stack.
        if(!text.isEmpty()) {
            mTitle = getString(R.string.title_search);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = SearchListFragment.newInstance(text);
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * The view lookups in these helpers are null-checked because the current layout may not
     * contain the view.
     */
    public void showProgressBar() {
        ProgressBar bar = (ProgressBar) findViewById(R.id.progressBarTop);
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        ProgressBar bar = (ProgressBar) findViewById(R.id.progressBarTop);
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Binds only when refresh.enabled, matching onCreate, which starts or stops the service on the
     * same preference. BIND_AUTO_CREATE creates the service if it is not running.
     */
    void doBindService(){
        if(PrefUtils.getBoolean("refresh.enabled", true)) {
            bindService(new Intent(this, RefreshService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    void doUnbindService(){
        if(mIsBound){
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * tvError is looked up inside the errorMsg view and set before the banner is made visible.
     */
    public void showErrorMsg(final String msg) {
        View error = findViewById(R.id.errorMsg);
        if (error != null) {
            TextView msg_view = (TextView) error.findViewById(R.id.tvError);
            msg_view.setText(msg);
            error.setVisibility(View.VISIBLE);
        }
    }

    public void hideErrorMsg() {
        View error = findViewById(R.id.errorMsg);
        if (error != null) {
            error.setVisibility(View.GONE);
        }
    }

    public void showUpdateMsg() {
        View upd = findViewById(R.id.updateMsg);
        if (upd != null) {
            upd.setVisibility(View.VISIBLE);
        }
    }

    public void hideUpdateMsg() {
        View upd = findViewById(R.id.updateMsg);
        if (upd != null) {
            upd.setVisibility(View.GONE);
        }
    }

    /**
     * Every broadcast first calls invalidateOptionsMenu, which reruns onCreateOptionsMenu and thus
     * restoreActionBar. The status then picks which of the progress bar, error banner and update
     * banner to show or hide.
     */
    public class UpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateOptionsMenu();
            int status = intent.getIntExtra(FetcherService.EXTRA_BROADCAST_STATUS, 0);
            String msg = intent.getStringExtra(FetcherService.EXTRA_BROADCAST_MESSAGE);
            Log.d(LOG_TAG, "receive BROADCAST=" + status);
            // status: 0 ignore, 1 ok, 2 error, 3 start, 4 update, 5 refresh
            switch (status) {
                // Ignore and ok both end a fetch: they clear both banners and the progress bar,
                // then recheck the version dialog, because the fetch may have stored new update
                // flags.
                case FetcherService.BROADCAST_STATUS_IGNORE:
                    Log.d(LOG_TAG, "receive BROADCAST ignore:" + msg);
                    Toast.makeText(MyActivity.this, getString(R.string.fs_message_empty), Toast.LENGTH_SHORT).show();
                    hideUpdateMsg();
                    hideErrorMsg();
                    hideProgressBar();
                    showDialogVersion();
                    break;
                case FetcherService.BROADCAST_STATUS_OK:
                    Log.d(LOG_TAG, "receive BROADCAST ok");
                    Toast.makeText(MyActivity.this, getString(R.string.fs_message_updated), Toast.LENGTH_SHORT).show();
                    hideUpdateMsg();
                    hideErrorMsg();
                    hideProgressBar();
                    showDialogVersion();
                    break;
                // An error keeps the progress bar hidden and shows the service's message, which
                // may be null, in the error banner until the user taps the error icon or a later
                // status clears it.
                case FetcherService.BROADCAST_STATUS_ERROR:
                    Log.e(LOG_TAG, "receive BROADCAST error:" + msg);
                    hideUpdateMsg();
                    showErrorMsg(msg);
                    hideProgressBar();
                    Toast.makeText(MyActivity.this, getString(R.string.fs_message_error), Toast.LENGTH_SHORT).show();
                    break;

                case FetcherService.BROADCAST_STATUS_START:
                    Log.d(LOG_TAG, "receive BROADCAST start");
                    hideErrorMsg();
                    hideUpdateMsg();
                    showProgressBar();
                    break;

                // An update status acts only when the major version flag is set; a minor update
                // changes nothing here.
                case FetcherService.BROADCAST_STATUS_UPDATE:
                    Log.d(LOG_TAG, "receive BROADCAST update");
                    if(PrefUtils.getBoolean("update.major_version", false)) {
                        showUpdateMsg();
                        hideProgressBar();
                        showDialogVersion();
                    }
                    break;

                // Refresh and unknown statuses only rebuild the menu through the
                // invalidateOptionsMenu call above.
                case FetcherService.BROADCAST_STATUS_REFRESH:
                    Log.d(LOG_TAG, "receive BROADCAST refresh");
                    break;

                default:
                    break;
            }
        }
    }
}
