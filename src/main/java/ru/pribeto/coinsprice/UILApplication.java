/*
 * Keeps the application context in a static field for code that has no Context of its own, such as
 * PrefUtils. Configures the image loader once per process, with memory and disk caching by
 * default. Reads the version name from the manifest.
 */
package ru.pribeto.coinsprice;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Приложение: общий контекст, версия приложения и настройка Universal Image Loader
 */
public class UILApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate; getContext returns null until this has run.
        sContext = getApplicationContext();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        // Done in Application.onCreate so that it has already run before any activity calls
        // displayImage.
        ImageLoader.getInstance().init(config);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * versionName из манифеста, вида "major.minor"
     */
    public static String getVersion() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback used when the package manager throws NameNotFoundException for this
            // package.
            return "0.0";
        }
    }
}
