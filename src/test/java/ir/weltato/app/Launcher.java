package ir.weltato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the app as the launcher does, in Robolectric (the Android host here), and prints
 * what the screen then shows. Robolectric's WebView loads and draws no page, so the URL it was
 * asked to load is printed. Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Runs the one test through JUnit so its output prints without a test report. The exit code is
     * 0 only when the test passed, so a script can check it.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for the manifest's MAIN/LAUNCHER activity instead of naming
        // one, so the printout follows the manifest. If nothing is declared, launch is null and
        // the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the views show the first
        // screen a user would see.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("activity: " + activity.getLocalClassName());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("loading bar: " + shown(activity.findViewById(R.id.progressBar)));
        System.out.println("offline screen: " + shown(activity.findViewById(R.id.offlineLayout)));
    }

    /**
     * INVISIBLE and GONE both count as hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
