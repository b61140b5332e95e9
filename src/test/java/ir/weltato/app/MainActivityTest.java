/*
 * Drives MainActivity in Robolectric through the same launch intent the launcher uses, then calls
 * the WebView's clients and shadow directly to check how the activity reacts. JUnit builds a new
 * instance per test, and the fields are built in order (intent, controller, activity, then the
 * views in its layout), so every test starts on a fresh, set-up activity. Page callbacks, chooser
 * results, SMS broadcasts and back presses are fed in by hand. Assertions read back what the
 * ShadowWebView recorded as loaded or evaluated, plus the visibility of the loading bar and
 * offline screen.
 */
package ir.weltato.app;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The start page: tests compare loaded URLs against it and pass it to page callbacks.
     */
    private static final String LOGIN = "https://app.service.example/login.php";

    /**
     * Initialisers run top to bottom, so the controller is built from this intent and setup() has
     * created and resumed the activity before any view lookup below.
     */
    private final Intent launch = launchIntent();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.findViewById(R.id.webview);
    /**
     * The shadow records what the WebView was asked to load, evaluate and reload, since
     * Robolectric's WebView fetches and draws nothing.
     */
    private final ShadowWebView page = shadowOf(webView);
    private final ProgressBar progressBar = activity.findViewById(R.id.progressBar);
    private final View offlineLayout = activity.findViewById(R.id.offlineLayout);

    @Test
    public void launcherStartsMainActivityOnTheLoginPage() {
        // The manifest's launcher entry must resolve to MainActivity, so the activity under test
        // is the one a user opens.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(LOGIN, page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(View.GONE, offlineLayout.getVisibility());
        // Launch requests exactly one permission, RECEIVE_SMS, and nothing else.
        assertEquals(Arrays.asList(Manifest.permission.RECEIVE_SMS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void loadingBarFollowsThePageLoad() {
        WebViewClient client = page.getWebViewClient();
        // A main-frame error first puts the offline screen up, so the assertions below show that
        // onPageStarted hides it again while showing the loading bar.
        client.onReceivedError(webView, request(true), ERROR);
        client.onPageStarted(webView, LOGIN, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.GONE, offlineLayout.getVisibility());

        // Chrome-client progress goes straight into the bar: 42 in gives 42 out.
        page.getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(42, progressBar.getProgress());

        client.onPageFinished(webView, LOGIN);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void failedPageShowsOfflineScreenAndRetryReloads() {
        page.getWebViewClient().onPageStarted(webView, LOGIN, null);
        // An error from a request that is not for the main frame leaves the screen as it was: the
        // offline screen stays hidden and the bar keeps showing.
        page.getWebViewClient().onReceivedError(webView, request(false), ERROR);
        assertEquals(View.GONE, offlineLayout.getVisibility());
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        // Only a main-frame error switches to the offline screen and hides the bar.
        page.getWebViewClient().onReceivedError(webView, request(true), ERROR);
        assertEquals(View.VISIBLE, offlineLayout.getVisibility());
        assertEquals(View.GONE, progressBar.getVisibility());

        // Retry hides the offline screen and calls reload exactly once.
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, offlineLayout.getVisibility());
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void pickedFileReachesThePage() {
        List<Uri[]> answers = new ArrayList<>();
        // True tells the WebView that the activity kept the callback and will answer it later.
        assertTrue(showFileChooser(answers::add));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser starts for result with request code 1. An onActivityResult call must carry
        // that code to reach the stored callback.
        assertEquals(1, chooser.requestCode);

        Uri picked = Uri.parse("content://media/external/images/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        // The callback fires exactly once, with a one-element array holding the picked URI.
        assertEquals(Arrays.asList(picked), Arrays.asList(answers.get(0)));
    }

    @Test
    public void cancelledOrReplacedChooserAnswersNullOnce() {
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        showFileChooser(first::add);
        // Opening a second chooser while the first is pending answers the first with null at once.
        showFileChooser(second::add);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // Cancelling answers the pending callback with null, and the earlier callback is not
        // called a second time.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
        assertEquals(1, first.size());
    }

    @Test
    public void noAppToPickWithGivesToastAndFalse() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, so the chooser cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Uri[]> answers = new ArrayList<>();
        assertFalse(showFileChooser(answers::add));
        assertEquals("امکان باز کردن فایل\u200cخوان وجود ندارد", ShadowToast.getTextOfLatestToast());

        // A result arriving afterwards is not delivered, which shows the callback was dropped when
        // the start failed.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://late")));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void smsCodeIsFilledIntoThePage() {
        // Phrase followed by a five-digit code: the code goes into a fillOtpInputs call. That call
        // runs only if the page defines the function.
        receiveSms("کد ورود شما به هلپ می: 48213");
        assertEquals("javascript:if(typeof fillOtpInputs==='function'){ fillOtpInputs('48213'); }",
                page.getLastEvaluatedJavascript());
    }

    @Test
    public void smsWithoutPhraseOrLoneFiveDigitCodeSendsNothing() {
        // One message lacks the phrase and one has six digits instead of five. Neither causes any
        // script to be evaluated.
        receiveSms("کد ورود شما: 48213");
        receiveSms("کد ورود شما به هلپ می: 482135");
        assertNull(page.getLastEvaluatedJavascript());
    }

    @Test
    public void destroyedActivityNoLongerReceivesSms() {
        // After destroy the SMS receiver no longer reacts, so a matching message reaches nothing.
        controller.pause().stop().destroy();
        receiveSms("کد ورود شما به هلپ می: 48213");
        assertNull(page.getLastEvaluatedJavascript());
    }

    @Test
    public void backClosesSheetsBeforeGoingBackInHistory() {
        // The first back press evaluates a bottom-sheet script and hands its result to a callback
        // instead of acting at once.
        pressBack();
        String modalScript = page.getLastEvaluatedJavascript();
        assertTrue(modalScript.contains("bottom-sheet"));
        // A "true" result means the page handled back itself, so nothing further is evaluated.
        // idle() runs anything the callback posted to the main thread before the check.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(modalScript, page.getLastEvaluatedJavascript());

        pressBack();
        // A "false" result falls through to browser history, and the activity stays open instead
        // of finishing.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.history.back();", page.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotationRestoresHistoryInsteadOfLoadingLogin() {
        String dashboard = "https://app.service.example/dashboard.php";
        // Builds a two-entry history ending on the dashboard.
        page.pushEntryToHistory(LOGIN);
        page.pushEntryToHistory(dashboard);

        // recreate() tears down and rebuilds the activity with its saved instance state, as a
        // rotation does.
        WebView restored = controller.recreate().get().findViewById(R.id.webview);
        assertEquals(dashboard, restored.getUrl());
        assertEquals(dashboard, shadowOf(restored).getLastLoadedUrl());
        // Both history entries survive the rebuild, not just the current page.
        assertEquals(2, restored.copyBackForwardList().getSize());
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity, resolved by the package manager. */
    private static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private boolean showFileChooser(ValueCallback<Uri[]> callback) {
        // Hands the chrome client fixed parameters for a single image pick. createIntent gives the
        // intent the activity can launch as the chooser.
        return page.getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            }
        });
    }

    private void pressBack() {
        // Sends a full press, down then up, so the activity sees it whichever of the two actions
        // it handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Broadcasts an SMS as the phone does: one GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static void receiveSms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes per character, matching the UCS-2 body.
        byte[] text = body.getBytes(UTF_16BE);
        // The header and timestamp bytes are the same on every call; only the body written below
        // changes.
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08});
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00});
        // The body length is one byte counting octets. write(int) keeps only the low eight bits,
        // so a body must stay within 127 characters.
        pdu.write(text.length);
        pdu.writeBytes(text);
        // Puts the PDUs in an Object[] of byte arrays under "pdus", with "format" naming the 3GPP
        // encoding, which is the layout SMS_RECEIVED receivers read.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Runs the receiver on the main looper so its effect is visible before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One host-lookup failure reused by every error callback. The tests vary only whether the
     * failed request was for the main frame.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * Builds a GET for the login URL. Only isForMainFrame differs between the requests used here.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(LOGIN); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
