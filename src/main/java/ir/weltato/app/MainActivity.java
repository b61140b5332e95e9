/*
 * Hosts a web app in a WebView and connects it to native features: load progress with an offline
 * panel, file upload through a system picker, code autofill from incoming SMS, back-button
 * handling and state restore. onCreate wires the WebView clients, asks for SMS permission,
 * registers an SMS receiver, then either restores saved WebView state or loads the login page. A
 * matching SMS yields a five-digit code that is handed to a page function on the UI thread. The
 * pending upload callback is shared by onShowFileChooser and onActivityResult and is answered once
 * before being cleared. Back presses first ask the page to close an open overlay, and only go back
 * in history when none was closed.
 */
package ir.weltato.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout offlineLayout;
    /**
     * Callback for the file chooser currently waiting for a result; non-null only between
     * onShowFileChooser and the matching onActivityResult, null when no upload is pending.
     */
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code that onActivityResult matches to route the picker result back to uploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code sent with the RECEIVE_SMS permission request.
     */
    private static final int SMS_PERMISSION_CODE = 102;
    /**
     * Kept in a field so onDestroy unregisters the same instance that registerNativeSmsReceiver
     * registered.
     */
    private BroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);
        offlineLayout = findViewById(R.id.offlineLayout);

        webView.setBackgroundColor(Color.WHITE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                offlineLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a main-frame failure shows the offline panel; a failed image or script
                // inside a loaded page leaves the page on screen.
                if (request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    offlineLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress arrives as 0 to 100 and is copied straight to the bar; whether the bar
                // is visible is decided by the WebViewClient callbacks above.
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An earlier chooser still waiting is answered with null first, so its callback is
                // not left unanswered when a new one replaces it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                // createIntent builds the picker intent from the parameters the page's file input
                // supplied.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                } catch (Exception e) {
                    uploadMessage = null;
                    Toast.makeText(MainActivity.this, "امکان باز کردن فایل\u200cخوان وجود ندارد", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        View btnRetry = findViewById(R.id.btnRetry);
        // Hides the panel at once; the reload's onPageStarted would hide it too, but only after
        // loading begins.
        btnRetry.setOnClickListener(v -> {
            offlineLayout.setVisibility(View.GONE);
            webView.reload();
        });

        // The permission request is asynchronous; the receiver is registered either way and only
        // gets SMS broadcasts once the permission is granted.
        checkAndRequestSmsPermission();
        registerNativeSmsReceiver();

        // With saved state the WebView's history and current page come back, for example after a
        // rotation; only a fresh start loads the login page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl("https://app.service.example/login.php");
        }
    }

    private void checkAndRequestSmsPermission() {
        // Asks only when not already granted, so a recreated activity does not prompt again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, SMS_PERMISSION_CODE);
        }
    }

    private void registerNativeSmsReceiver() {
        // Registered at runtime rather than in the manifest, so it listens only while this
        // activity lives, from onCreate until onDestroy.
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                    // A broadcast can carry several message parts; each part's body is checked on
                    // its own.
                    SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    if (messages != null) {
                        for (SmsMessage msg : messages) {
                            String body = msg.getMessageBody();
                            // Only a body containing the fixed marker phrase is used, and the
                            // break limits a broadcast to at most one injected code.
                            if (body != null && body.contains("هلپ می")) {
                                extractOtpAndInject(body);
                                break;
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        registerReceiver(smsReceiver, filter);
    }

    private void extractOtpAndInject(String messageBody) {
        // The word boundaries demand exactly five digits standing alone: in "code 12345 now" the
        // match is 12345, while "123456" matches nothing because no boundary follows any
        // five-digit run. Without the UNICODE_CHARACTER_CLASS flag, \d covers only ASCII 0 to 9.
        Pattern pattern = Pattern.compile("\\b\\d{5}\\b");
        Matcher matcher = pattern.matcher(messageBody);
        // find stops at the first match, so any later five-digit number in the body is ignored.
        if (matcher.find()) {
            String otpCode = matcher.group(0);
            // The WebView is touched only on the UI thread, whichever thread delivered the
            // broadcast.
            runOnUiThread(() -> {
                // The typeof guard makes the script a no-op on pages without fillOtpInputs; the
                // regex leaves only digits in otpCode, so it sits inside the quoted literal
                // without escaping.
                String jsCode = "javascript:if(typeof fillOtpInputs==='function'){ fillOtpInputs('" + otpCode + "'); }";
                webView.evaluateJavascript(jsCode, null);
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsReceiver != null) {
            try {
                // unregisterReceiver throws when the receiver is not registered; the exception is
                // swallowed so teardown still finishes.
                unregisterReceiver(smsReceiver);
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A picker result with no waiting callback is ignored.
            if (uploadMessage == null) return;
            
            Uri[] results = null;
            // A cancel, or a result without data, leaves results null, which WebView treats as no
            // file chosen. Only the intent's single data URI is read, so the page receives at most
            // one file.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            uploadMessage.onReceiveValue(results);
            // Cleared after answering, so the next chooser starts with nothing pending.
            uploadMessage = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default back behaviour if the WebView was never set up.
        if (webView == null) {
            super.onBackPressed();
            return;
        }

        // The script returns true when it closed something. It gathers visible overlay-like
        // elements, leaving out the exit and logout sheets, then tries the page's own close
        // functions in a fixed order, each only when its element is open (no hidden or
        // translate-y-full class, or an open class present). If none applies, it clicks a close or
        // toggle button inside the last visible element, or else adds the hidden class to it.
        String checkModalsScript = "(function(){" +
            "  let candidates = document.querySelectorAll('.bottom-sheet.open, .bottom-sheet-overlay.active, [id*=\"modal\"]:not(.hidden), [id*=\"sheet\"]:not(.hidden), [id*=\"overlay\"]:not(.hidden), [id*=\"lightbox\"]:not(.hidden)');" +
            "  let activeElements = Array.from(candidates).filter(el => {" +
            "    let id = el.id || '';" +
            "    if (id === 'exit-sheet' || id === 'exit-overlay' || id === 'logout-confirm-modal') return false;" +
            "    let style = window.getComputedStyle(el);" +
            "    return style.display !== 'none' && style.visibility !== 'hidden' && style.opacity !== '0' && !el.classList.contains('translate-y-full');" +
            "  });" +
            "  if (activeElements.length > 0) {" +
            "    if (typeof leaveDossierDetails === 'function' && document.getElementById('finance-detailed-dashboard') && !document.getElementById('finance-detailed-dashboard').classList.contains('hidden')) { leaveDossierDetails(); return true; }" +
            "    if (typeof closeBuildingDetails === 'function' && document.getElementById('building-details-sheet') && !document.getElementById('building-details-sheet').classList.contains('translate-y-full')) { closeBuildingDetails(); return true; }" +
            "    if (typeof closeTicketModal === 'function' && document.getElementById('ticket-modal') && !document.getElementById('ticket-modal').classList.contains('translate-y-full')) { closeTicketModal(); return true; }" +
            "    if (typeof closeIdentityFormModal === 'function' && document.getElementById('profile-form-modal') && !document.getElementById('profile-form-modal').classList.contains('translate-y-full')) { closeIdentityFormModal(); return true; }" +
            "    if (typeof closeFamilyMemberModal === 'function' && document.getElementById('family-form-modal') && !document.getElementById('family-form-modal').classList.contains('translate-y-full')) { closeFamilyMemberModal(); return true; }" +
            "    if (typeof toggleResBuildingDetails === 'function' && document.getElementById('res-building-details-sheet') && document.getElementById('res-building-details-sheet').classList.contains('open')) { toggleResBuildingDetails(false); return true; }" +
            "    if (typeof toggleInvoicesModal === 'function' && document.getElementById('invoices-modal-sheet') && document.getElementById('invoices-modal-sheet').classList.contains('open')) { toggleInvoicesModal(false); return true; }" +
            "    if (typeof toggleExpensesReportModal === 'function' && document.getElementById('expenses-report-sheet') && document.getElementById('expenses-report-sheet').classList.contains('open')) { toggleExpensesReportModal(false); return true; }" +
            "    if (typeof toggleAddExpenseModal === 'function' && document.getElementById('add-expense-sheet') && document.getElementById('add-expense-sheet').classList.contains('open')) { toggleAddExpenseModal(false); return true; }" +
            "    if (typeof toggleAddDepositModal === 'function' && document.getElementById('add-deposit-sheet') && document.getElementById('add-deposit-sheet').classList.contains('open')) { toggleAddDepositModal(false); return true; }" +
            "    if (typeof togglePayManualModal === 'function' && document.getElementById('pay-manual-sheet') && document.getElementById('pay-manual-sheet').classList.contains('open')) { togglePayManualModal(false); return true; }" +
            "    if (typeof toggleAddCustomInvoiceModal === 'function' && document.getElementById('add-custom-invoice-sheet') && document.getElementById('add-custom-invoice-sheet').classList.contains('open')) { toggleAddCustomInvoiceModal(false); return true; }" +
            "    if (typeof toggleReceiptVerifyModal === 'function' && document.getElementById('receipt-verify-sheet') && document.getElementById('receipt-verify-sheet').classList.contains('open')) { toggleReceiptVerifyModal(false); return true; }" +
            "    if (typeof toggleReceiptRejectModal === 'function' && document.getElementById('receipt-reject-sheet') && document.getElementById('receipt-reject-sheet').classList.contains('open')) { toggleReceiptRejectModal(false); return true; }" +
            "    if (typeof toggleTxDetailModal === 'function' && document.getElementById('tx-detail-sheet') && document.getElementById('tx-detail-sheet').classList.contains('open')) { toggleTxDetailModal(false); return true; }" +
            "    if (typeof toggleResidentsMonitoringModal === 'function' && document.getElementById('residents-monitoring-sheet') && document.getElementById('residents-monitoring-sheet').classList.contains('open')) { toggleResidentsMonitoringModal(false); return true; }" +
            "    if (typeof toggleResidentDetailModal === 'function' && document.getElementById('resident-detail-sheet') && document.getElementById('resident-detail-sheet').classList.contains('open')) { toggleResidentDetailModal(false); return true; }" +
            "    if (typeof closeProSimulatorModal === 'function' && document.getElementById('pro-simulator-modal') && !document.getElementById('pro-simulator-modal').classList.contains('hidden')) { closeProSimulatorModal(); return true; }" +
            "    if (typeof toggleBankModal === 'function' && document.getElementById('bank-modal-sheet') && document.getElementById('bank-modal-sheet').classList.contains('open')) { toggleBankModal(false); return true; }" +
            "    if (typeof closeDeleteResidentModal === 'function' && document.getElementById('modal-delete-resident') && !document.getElementById('modal-delete-resident').classList.contains('hidden')) { closeDeleteResidentModal(); return true; }" +
            "    if (typeof closeAddResidentModal === 'function' && document.getElementById('modal-add-resident') && !document.getElementById('modal-add-resident').classList.contains('hidden')) { closeAddResidentModal(); return true; }" +
            "    let last = activeElements[activeElements.length - 1];" +
            "    let btn = last.querySelector('button[onclick*=\"close\"], button[onclick*=\"toggle\"], .close-btn');" +
            "    if (btn) { btn.click(); return true; }" +
            "    last.classList.add('hidden');" +
            "    return true;" +
            "  }" +
            "  return false;" +
            "})();";

        // The result arrives asynchronously as a JSON-encoded string, so a true return comes back
        // as the text "true"; anything else, such as "false" or "null", falls through to history
        // back.
        webView.evaluateJavascript("javascript:" + checkModalsScript, value -> {
            if ("true".equals(value)) {
                // Modal handled, don't navigate back
            } else {
                // Goes back through the page's own history instead of WebView.goBack; this method
                // never calls super.onBackPressed once the WebView exists, so back does not close
                // the activity from here.
                runOnUiThread(() -> webView.evaluateJavascript("javascript:window.history.back();", null));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which reads this state from the same Bundle.
        webView.saveState(outState);
    }
}
