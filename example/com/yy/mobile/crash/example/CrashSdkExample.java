/*
 * Drives the crash library the way an app would, under Robolectric. It sets the installed
 * package's version and channel, then creates and starts the app. It opens a screen that holds a
 * support fragment and a back-stacked framework fragment, crashes a worker thread, and prints
 * every file in the log dir and in files/crashreport.
 */
package com.yy.mobile.crash.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.yy.mobile.config.BasicConfig;
import com.yy.mobile.crash.CrashSdk;
import com.yy.mobile.util.log.MLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs the library the way an app does, with Robolectric as the host:
 * mvn -B test -Dtest=CrashSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class CrashSdkExample {

    /** The app: exactly what the README tells an app to do. */
    public static class ExampleApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Has to come before initCrashSDK, because MLog's log dir and the crash counters'
            // SharedPreferences both come from this context.
            BasicConfig.getInstance().setAppContext(this);
            CrashSdk.initCrashSDK(this);
        }
    }

    public static class ExampleActivity extends FragmentActivity {
    }

    public static class ExampleSupportFragment extends Fragment {
    }

    @Test
    public void run() throws Exception {
        // The host's part: the installed package, the app, a screen, a crash.
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        // Set before the app starts, so package-manager lookups see version 3.2.1 and channel
        // example-market.
        PackageInfo info = shadowOf(base.getPackageManager()).getInternalMutablePackageInfo(base.getPackageName());
        info.versionName = "3.2.1";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("channel", "example-market");
        // newApplication only builds the app and attaches the base context, so onCreate must be
        // called here by hand.
        Application app = Instrumentation.newApplication(ExampleApp.class, base);
        app.onCreate();

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        activity.getSupportFragmentManager().getFragments().add(new ExampleSupportFragment());
        // commit only queues the transaction; executePendingTransactions applies it, so the detail
        // entry is on the back stack before the crash.
        activity.getFragmentManager().beginTransaction()
                .add(new android.app.Fragment(), "detail").addToBackStack("detail").commit();
        activity.getFragmentManager().executePendingTransactions();

        // The default handler runs on this thread before it ends, so join returns after the crash
        // files are written, and the JUnit thread itself does not fail.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("example crash on a worker thread");
        }, "example-worker");
        worker.start();
        worker.join();

        File logDir = new File(MLog.getLogPath());
        for (File file : logDir.listFiles()) {
            print(file);
        }
        for (File file : new File(app.getFilesDir(), "crashreport").listFiles()) {
            print(file);
        }
    }

    private static void print(File file) throws Exception {
        // Subfolders are skipped, and the bytes are decoded with the platform's default charset.
        if (file.isFile()) {
            System.out.println("===== " + file + "\n" + new String(Files.readAllBytes(file.toPath())));
        }
    }
}
