/*
 * Base class for Robolectric tests that drive the real app. Before each test it creates a
 * PriceServer over the sample data folder and a single RefreshService whose binder answers the
 * app's bindService calls. start launches MyActivity and then executes the services the launch
 * asked for, so the screens have data. The helpers tap rows, broadcast refresh statuses, idle the
 * main looper and read lists back as the texts a user would see. Everything runs on the test
 * thread, and the main looper is idled after each step so posted work and broadcasts are
 * delivered.
 */
package ru.pribeto.coinsprice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pribeto.coinsprice.service.FetcherService;
import ru.pribeto.coinsprice.service.GcmIntentService;
import ru.pribeto.coinsprice.service.RefreshService;
import ru.pribeto.coinsprice.stubs.PriceServer;

/**
 * Runs the app in Robolectric against the price-server stand-in and plays the host's part for the
 * services the app starts and binds (Robolectric only records them).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Relative path, resolved against the working directory of the test run.
     */
    public static final File SAMPLE_DATA = new File("stubs/server/data");

    protected Application app;
    protected PriceServer server;
    /** The one running RefreshService: the app binds it and starts it. */
    protected RefreshService refreshService;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new PriceServer(SAMPLE_DATA).useAsProxy();
        refreshService = Robolectric.buildService(RefreshService.class).create().get();
        // Registering this binder makes every bindService for RefreshService connect to the single
        // instance above, so the app and the tests share refreshService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RefreshService.class), refreshService.onBind(null));
    }

    @After
    public void stopServer() {
        // Each @Before creates a new server, so the old one is stopped after every test.
        server.stop();
    }

    /** The activity of {@link #start()} and its controller. */
    protected MyActivity activity;
    protected ActivityController<MyActivity> controller;

    /** Launches MyActivity and runs the refresh it starts, so the screens show the sample data. */
    protected MyActivity start() {
        controller = launch();
        activity = controller.get();
        runStartedServices();
        return activity;
    }

    /** Launches MyActivity from the manifest's launcher intent. */
    protected ActivityController<MyActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible; idle then runs the
        // work the launch posted.
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs each service started so far, as the host would; returns their classes in order. */
    protected List<String> runStartedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Loops until the queue is empty. Idling after each service delivers its broadcasts and
        // lets any service it starts join the queue, and the same loop then drains those too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Simple class name, the text after the last dot: a FetcherService component gives
            // "FetcherService".
            started.add(name.substring(name.lastIndexOf('.') + 1));
            // Only FetcherService and GcmIntentService are executed; any other started service,
            // such as RefreshService, only appears in the returned list.
            if (name.equals(FetcherService.class.getName())) runFetcher(intent);
            else if (name.equals(GcmIntentService.class.getName())) handleIntent(GcmIntentService.class, intent);
            idle();
        }
        return started;
    }

    /** Calls the service's (protected) onHandleIntent on the test thread, as its worker would. */
    protected static void handleIntent(Class<? extends IntentService> type, Intent intent) {
        try {
            // onHandleIntent is protected, so it is reached by reflection; getDeclaredMethod
            // searches only the class itself, so type must declare the method, not inherit it.
            Method method = type.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            // This also wraps InvocationTargetException, so an exception thrown inside
            // onHandleIntent surfaces as an AssertionError with that exception as its cause.
            throw new AssertionError(e);
        }
    }

    protected void runFetcher(Intent intent) {
        // A new FetcherService is built and created for every intent.
        Robolectric.buildService(FetcherService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    protected Intent refreshIntent(boolean auto) {
        // Sets from_auto_refresh, so a test can send either value.
        return new Intent(app, FetcherService.class).setAction(FetcherService.ACTION_REFRESH_FEEDS)
                .putExtra("from_auto_refresh", auto);
    }

    /** A data folder holding the given app.xml, pricelist.xml and news.xml texts (null: left out). */
    protected File dataDir(String app, String prices, String news) throws IOException {
        // The folder is created in the system temp directory and is not deleted by this helper.
        File dir = Files.createTempDirectory("coins").toFile();
        String[][] files = {{"app.xml", app}, {"pricelist.xml", prices}, {"news.xml", news}};
        for (String[] f : files) {
            // A null text leaves that file out, so a test can serve a folder that lacks it; texts
            // are written as UTF-8.
            if (f[1] != null) Files.write(new File(dir, f[0]).toPath(), f[1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /** The fragment shown in MyActivity's container. */
    protected static Fragment screen(MyActivity activity) {
        // Returns null when the container holds no fragment.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected static ListView drawer(MyActivity activity) {
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    protected static void tapDrawerRow(MyActivity activity, int position) {
        tapRow(drawer(activity), position);
    }

    protected static void tapRow(ListView list, int position) {
        // The row view is built fresh by the adapter rather than taken from the laid-out list, so
        // rows off screen can be tapped too, and the position doubles as the id. Idling afterwards
        // commits the fragment transactions the tap starts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Broadcasts a refresh status as FetcherService does. */
    protected void status(int status, String message) {
        // Uses the same action, category and extra keys as FetcherService's broadcast, so the
        // app's receivers handle it as a real status.
        app.sendBroadcast(new Intent(FetcherService.ACTION_BROADCAST_UPDATED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("status", status).putExtra("message", message));
        idle();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, including broadcast deliveries and fragment
        // commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 25 ms apart (about five seconds), idling between polls so
        // main-thread callbacks from background work run. On timeout it returns without failing,
        // so callers must assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** The rows of a list as the screen shows them: the visible texts of each row. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // getView with a null convertView builds a fresh row for each position, so every row is
        // read, not only those on screen.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(text(adapter.getView(i, null, list)));
        return rows;
    }

    /** The visible texts of a view and its children, joined by " | ". */
    public static String text(View view) {
        List<String> parts = new ArrayList<>();
        collect(view, parts);
        return String.join(" | ", parts);
    }

    private static void collect(View view, List<String> parts) {
        // A view that is not VISIBLE hides its whole subtree, so GONE or INVISIBLE children add
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so a blank caption adds no " | " separator; texts come in
        // depth-first child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            parts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), parts);
        }
    }
}
