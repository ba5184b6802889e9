/*
 * Robolectric tests of the crash library's setup and crash path. setUp fakes the package with
 * version 3.2.1 and channel market-7, grants phone state and sets device id guid-42. It also
 * replaces the default uncaught handler with a recorder and gives BasicConfig the app context.
 * tearDown restores the handler and clears the flavour property. Each test calls
 * CrashSdk.initCrashSDK, then crashes a worker thread or calls the SDK callback directly. It then
 * checks the log dir files, the report under files/crashreport and the SharedPreferences counters.
 */
package com.yy.mobile.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.yy.mobile.config.BasicConfig;
import com.yy.mobile.util.log.MLog;
import com.yy.sdk.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashSdkTest {

    /**
     * Captured when the instance is constructed, before setUp replaces it, so tearDown can put the
     * real handler back.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private Throwable passedOn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "3.2.1";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("channel", "market-7");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("guid-42");
        // Installed before initCrashSDK, so any handler set there that passes the crash on ends at
        // this recorder. passedOn then shows which throwable came out the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn = e);
        BasicConfig.getInstance().setAppContext(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        System.clearProperty("spdt.flavor");
    }

    public static class TestActivity extends FragmentActivity {
    }

    public static class TestFragment extends Fragment {
    }

    /**
     * The uncaught handler runs on the worker before it ends, so join returns only after all crash
     * files are written.
     */
    private void crashOnWorker(Runnable crash) throws Exception {
        Thread worker = new Thread(crash);
        worker.start();
        worker.join();
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private File logDir() {
        return new File(MLog.getLogPath());
    }

    /**
     * Flushes LogManager first so buffered lines are on disk. Returns the first logs_ file found,
     * or "" if there is none.
     */
    private String logFile() throws Exception {
        MLog.flush();
        for (File file : logDir().listFiles()) {
            if (file.getName().startsWith("logs_")) {
                return read(file);
            }
        }
        return "";
    }

    /**
     * A missing key reads as 0, so an untouched counter and an absent preferences file look the
     * same.
     */
    private int count(String pref, String key) {
        return app.getSharedPreferences(pref, Context.MODE_PRIVATE).getInt(key, 0);
    }

    @Test
    public void javaCrashIsRecordedReportedAndPassedOn() throws Exception {
        CrashSdk.initCrashSDK(app);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        Fragment fragment = new TestFragment();
        activity.getSupportFragmentManager().getFragments().add(fragment);
        int id = activity.getFragmentManager().beginTransaction()
                .add(new android.app.Fragment(), "f").addToBackStack("detail").commit();
        activity.getFragmentManager().executePendingTransactions();
        RuntimeException boom = new IllegalStateException("boom");

        crashOnWorker(() -> {
            throw boom;
        });

        // The very same object must arrive, so each handler in the chain passes on the original
        // throwable, not a wrapper.
        assertSame(boom, passedOn);
        String uncaught = read(new File(logDir(), "uncaught_exception.txt"));
        // The entry must start with two newlines, then a millisecond timestamp and the trace's
        // first line. (?s) lets .* run across the trace's remaining lines.
        assertTrue(uncaught, uncaught.matches("(?s)\n\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} java.lang.IllegalStateException: boom\n\tat .*"));
        // Expects the activity, then the back stack entry as name@id, where id is what commit
        // returned because addToBackStack was called, then the support fragment. Each is ended by
        // CRLF.
        assertEquals(activity + "\r\ndetail@" + id + "\r\n" + fragment + "\r\n",
                read(new File(logDir(), "log_activity.txt")));
        // counted once by CrashHandler and once by the SDK's callback
        assertEquals(2, count(UncatchCrashReporter.PREF_NAME, UncatchCrashReporter.KEY_COUNT + 2));

        // Only one crash happened in this test, so the single file in the folder is its report.
        File[] reports = new File(app.getFilesDir(), "crashreport").listFiles();
        String report = read(reports[0]);
        String log = logFile();
        File current = logDir().listFiles((d, name) -> name.startsWith("logs_"))[0];
        // The values come from AppIdConfig, the channel meta-data and the device id set in setUp.
        assertTrue(report, report.contains("appId: yymobile-crash\nmarket: market-7\nguid: guid-42\n"));
        // The list must hold the open logs_ file, the uncaught file and the SDK transfer log, in
        // that order and as absolute paths.
        assertTrue(report, report.contains("userLogList: [" + current + ", " + logDir() + "/uncaught_exception.txt, "
                + logDir() + "/sdklog/mediaSdk-trans.txt]"));
        assertTrue(log, log.contains(" I/CrashReport: init appId:yymobile-crash"));
    }

    @Test
    public void uploadVersionFollowsFlavour() throws Exception {
        CrashSdk.initCrashSDK(app);
        // The default flavour uploads the package version followed by -5.0.1-SNAPSHOT.
        assertTrue(logFile().contains("version:3.2.1-5.0.1-SNAPSHOT\n"));

        // With spdt.flavor set to XIAOMI, Spdt.of picks the XIAOMI implementation, whose version
        // does not contain 3.2.1. The log dir is unchanged, so the second init's line lands in the
        // same logs_ file.
        System.setProperty("spdt.flavor", "XIAOMI");
        CrashSdk.initCrashSDK(app);
        assertTrue(logFile().contains("version:1.0.16-2425-PUBLICMAVEN \n"));
    }

    @Test
    public void sdkCallbackRecordsNativeAndJavaCrashes() throws Exception {
        CrashSdk.initCrashSDK(app);
        CrashReport.CrashCallback callback = CrashReport.getCrashCallback();

        // Called directly, as the device's native capture would. isNativeCrash is true and a dump
        // path is given, but there is no Java throwable.
        callback.crashCallback("native-1", true, "/dumps/native-1.dmp", null, null);

        String uncaught = read(new File(logDir(), "uncaught_exception.txt"));
        assertTrue(uncaught, uncaught.endsWith(" Exception occurs at java.lang.Throwable: NativeCrashException : \n"
                + "crashId:native-1\ndumpFile:/dumps/native-1.dmp"));
        // The native crash counts under type 3 only, and type 2 stays at 0.
        assertEquals(1, count(UncatchCrashReporter.PREF_NAME, UncatchCrashReporter.KEY_COUNT + 3));
        assertEquals(0, count(UncatchCrashReporter.PREF_NAME, UncatchCrashReporter.KEY_COUNT + 2));

        callback.crashCallback("java-1", false, null, null, null);

        assertEquals(1, count(UncatchCrashReporter.PREF_NAME, UncatchCrashReporter.KEY_COUNT + 2));
        // The native and the Java callback each add one to the frequency counter, giving 2.
        assertEquals(2, count(CrashFrequencyChecker.PREF_NAME, CrashFrequencyChecker.KEY_COUNT));
        SharedPreferences frequency = app.getSharedPreferences(CrashFrequencyChecker.PREF_NAME, Context.MODE_PRIVATE);
        // Only shows that some current time was stored.
        assertTrue(frequency.getLong(CrashFrequencyChecker.KEY_LAST_TIME, 0) > 0);
    }

    @Test
    public void uncaughtFilePastTwoMegabytesStartsAfresh() throws Exception {
        CrashSdk.initCrashSDK(app);
        File uncaught = new File(logDir(), "uncaught_exception.txt");
        // 2 MiB plus one byte of zeros, so the file is past the size at which it is replaced
        // instead of appended to.
        Files.write(uncaught.toPath(), new byte[2 * 1024 * 1024 + 1]);

        crashOnWorker(() -> {
            throw new IllegalStateException("fresh");
        });

        String content = read(uncaught);
        assertTrue(content, content.startsWith("\n\n") && content.contains(" java.lang.IllegalStateException: fresh"));
        // A length under 4096 shows that the 2 MiB of zeros were dropped, not kept in front of the
        // new entry.
        assertTrue(content.length() < 4096);
    }

    @Test
    public void unsatisfiedLinkErrorListsFilesAndPassesOn() throws Exception {
        CrashSdk.initCrashSDK(app);
        // An empty .so in the files dir, which the handler is expected to name in the log when an
        // UnsatisfiedLinkError arrives.
        new File(app.getFilesDir(), "libmissing.so").createNewFile();

        UnsatisfiedLinkError missing = new UnsatisfiedLinkError("no libmissing.so");
        crashOnWorker(() -> {
            throw missing;
        });

        assertSame(missing, passedOn);
        assertTrue(logFile().contains("I/CrashHandler: find so:libmissing.so\n"));
    }
}
