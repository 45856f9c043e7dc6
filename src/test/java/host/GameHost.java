package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import adserver.AdServerStub;
import cn.quarovo.ui.KooUiActivity;
import com.quarovo.zaiyiqi_ucad.KooTogetherGL;
import logserver.LogServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command's host (see README): it does what a device does for the game and no more.
 * It grants the requested permissions as a device grants them at install time (the manifest's
 * target predates runtime permissions), creates, starts and resumes the launcher activity, runs
 * the main looper while the stand-ins answer, then writes target/screen.png and prints the screen.
 * Not a test: surefire's default patterns leave it out; run it with -Dtest=GameHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameHost {

    /** Grants every permission the manifest asks for, as install time does for this target. */
    public static void grantInstallPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Runs the main looper for the given time, letting background threads answer meanwhile. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    @Test
    public void start() throws Exception {
        AdServerStub adServer = new AdServerStub();
        LogServer logServer = new LogServer(8888);
        try {
            show();
        } finally {
            adServer.stop();
            logServer.stop();
        }
    }

    private void show() throws Exception {
        grantInstallPermissions();
        // A device's mounted external storage with free space, where the ad SDK keeps its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ActivityController<KooTogetherGL> controller = Robolectric.buildActivity(KooTogetherGL.class).setup();
        Activity activity = controller.get();
        // A device reports the game's own task to getRunningTasks.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        task.baseActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // The engine is a no-op stand-in here; the engine calls it would make are given on the
        // command line (-Dengine.calls=OpenAd,FullAd,...), "OpenAd" (show the banner) by default.
        for (String call : System.getProperty("engine.calls", "OpenAd").split(",")) {
            if (!call.isEmpty()) {
                KooUiActivity.BillingPointUp(call);
            }
        }
        run(Long.getLong("host.seconds", 8) * 1000);

        // Activities that the game starts come up as on a device; other intents are printed.
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() == null) {
                System.out.println("Started outside the game: " + started);
                continue;
            }
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, started).setup().get();
            run(2000);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getName() + " (" + root.getWidth() + "x"
                + root.getHeight() + "), written to " + png.getAbsolutePath() + ":");
        print(root, "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            System.out.println(indent + view.getClass().getName() + " (hidden)");
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof WebView) {
            // The host has no web engine to draw pages: the page that was loaded is printed.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            text = page != null ? " page: " + page.data.replaceAll("\\s+", " ") : url != null ? " url: " + url : "";
        }
        System.out.println(indent + view.getClass().getName() + " at " + at[0] + "," + at[1] + " size "
                + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
