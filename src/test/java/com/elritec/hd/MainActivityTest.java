/*
 * Exercises MainActivity under Robolectric, with a local HTTP server answering as the RSS-to-JSON
 * API and the RSS_to_JSON_API and RSS_link system properties pointing at it. startApi runs once
 * for the class, while start fully sets up a fresh activity before each test and caches its
 * WebView and address bar. Helpers act on views or fire WebView callbacks, then idle the main
 * looper so that posted work has run before the assertions read Robolectric's shadows.
 */
package com.elritec.hd;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /** Records the WebView calls that Robolectric's own shadow leaves unrecorded. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so the calls from every WebView, including those of a second activity started in
         * the same test, land in one string.
         */
        static String calls = "";
        /**
         * Each override only appends its word and a space, so tests compare exact strings such as
         * "pauseTimers resumeTimers ".
         */
        @Implementation protected void stopLoading() { calls += "stop "; }
        @Implementation protected void pauseTimers() { calls += "pauseTimers "; }
        @Implementation protected void resumeTimers() { calls += "resumeTimers "; }
    }

    /**
     * This is the only feed for which the server returns items; any other rss_url gets the error
     * answer.
     */
    private static final String FEED = "http://feed.example/rss";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webview;
    EditText address;

    /** The RSS-to-JSON API on this machine: two items for FEED, the API's error answer for other feeds. */
    @BeforeClass
    public static void startApi() throws Exception {
        // Port 0 asks the system for any free port, which is read back later through getAddress;
        // backlog 0 takes the default.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/v1/api.json", exchange -> {
            // getQuery returns the decoded query, so the match holds whether or not the feed URL
            // was percent-encoded.
            boolean known = exchange.getRequestURI().getQuery().equals("rss_url=" + FEED);
            // The replace turns every single quote into a double quote to make valid JSON, so
            // these bodies can hold no apostrophes of their own.
            byte[] body = (known ? "{'items':[{'title':'First','pubDate':'Dec 1','link':'https://news.example/1'},"
                    + "{'title':'Second','pubDate':'Dec 2','link':'https://news.example/2'}]}"
                    : "{'status':'error','message':'Bad feed'}").replace('\'', '"').getBytes();
            // The 422 status means an HttpURLConnection client gets an IOException from its input
            // stream instead of this body.
            exchange.sendResponseHeaders(known ? 200 : 422, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        System.setProperty("RSS_to_JSON_API", "http://127.0.0.1:" + api.getAddress().getPort() + "/v1/api.json?rss_url=");
        System.setProperty("RSS_link", FEED);
    }

    @Before
    public void start() {
        start(null);
    }

    private void start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the views are looked up on
        // a resumed, visible activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webview = activity.findViewById(R.id.webview);
        address = activity.findViewById(R.id.edit_text);
        // Emptied after setup, so WebView calls made while the activity was created and resumed
        // are not counted.
        RecordingWebView.calls = "";
    }

    private static void idle() {
        // Robolectric's paused looper leaves posted work queued; this runs everything that is due
        // now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String url() {
        return shadowOf(webview).getLastLoadedUrl();
    }

    private String shown(int... ids) {
        StringBuilder shown = new StringBuilder();
        // INVISIBLE and GONE both count as hidden. For example, ids that are visible, gone and
        // visible give "shown hidden shown".
        for (int id : ids) shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown " : "hidden ");
        return shown.toString().trim();
    }

    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the word, ignoring case, and clicks the first one in
        // tree order; a word that matches nothing makes get(0) throw.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private void search(String text) {
        address.setText(text);
        // Fires the search action into the EditText's editor-action handling, as the keyboard key
        // would, and does no idling afterwards.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void startShowsGoogleTheNewsPanelAndAWaitMessage() {
        // Checked straight after setup with no idling, so these are the states that creation and
        // resuming leave behind.
        assertEquals("https://google.com", url());
        assertEquals("shown", shown(R.id.news_container));
        assertEquals("Please wait.....", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void addressBarLoadsUrlsWithOrWithoutSchemeAndSearchesOtherText() {
        search("example.com");
        assertEquals("http://example.com", url());
        assertEquals("hidden", shown(R.id.news_container));
        search("https://example.com/a");
        assertEquals("https://example.com/a", url());
        search("cats and dogs");
        assertEquals("https://www.google.com/search?q=cats%20and%20dogs", url());
    }

    @Test
    public void goButtonLoadsTheAddress() {
        address.setText("example.com");
        click("Go");
        assertEquals("http://example.com", url());
        assertEquals("hidden", shown(R.id.news_container));
    }

    @Test
    public void tappingTheAddressBarShowsThePageUrl() {
        address.performClick();
        assertEquals("https://google.com", address.getText().toString());
    }

    @Test
    public void navigationButtonsDriveTheWebView() {
        shadowOf(webview).pushEntryToHistory("https://example.com/1");
        shadowOf(webview).pushEntryToHistory("https://example.com/2");
        // Home is clicked last, so the last loaded URL is the home page; the two pushed history
        // entries give Back and Fwd something to act on.
        for (String button : new String[] {"Back", "Fwd", "Reload", "Stop", "Home"}) click(button);
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        assertEquals(1, shadowOf(webview).getGoForwardInvocations());
        assertEquals(1, shadowOf(webview).getReloadInvocations());
        assertEquals("stop ", RecordingWebView.calls);
        assertEquals("https://google.com", url());
    }

    @Test
    public void pageProgressShowsFollowsAndHidesAndTheTitleFillsTheAddressBar() {
        WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
        address.requestFocus();
        address.setText("typed");
        // While the address bar has focus, even a finished load leaves the typed text alone.
        chrome.onProgressChanged(webview, 100);
        assertEquals("typed", address.getText().toString());
        // Moving focus away lets later progress updates write the title into the bar.
        activity.findViewById(R.id.openmenu).requestFocus();
        shadowOf(webview).getWebViewClient().onPageStarted(webview, "https://google.com", null);
        chrome.onProgressChanged(webview, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressbar)).getProgress());
        assertEquals("shown", shown(R.id.progressbar));
        assertEquals(webview.getTitle(), address.getText().toString());
        chrome.onProgressChanged(webview, 100);
        assertEquals("hidden", shown(R.id.progressbar));
    }

    /**
     * Waits for an adapter other than old: null waits for the first adapter, and the current
     * adapter waits for its replacement.
     */
    RecyclerView news(RecyclerView.Adapter<?> old) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Runs up to 400 rounds of 25 ms, about ten seconds, idling each time so the activity's
        // posted result can set the adapter; after the last round it goes on without failing.
        for (int i = 0; i < 400 && list.getAdapter() == old; i++) {
            Thread.sleep(25);
            idle();
        }
        // Forces a layout pass over a 1000 by 2000 area so that the rows of the new adapter exist
        // as children.
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static String row(RecyclerView list, int position) {
        // Child indexes match adapter positions only while the list is unscrolled; a row reads as,
        // for example, "First, Dec 1".
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.txtTitle)).getText() + ", "
                + ((TextView) row.findViewById(R.id.txtPubDate)).getText();
    }

    @Test
    public void newsListsTheFeedInOrderReloadsOnNewsAndOpensATappedLink() throws Exception {
        RecyclerView list = news(null);
        assertEquals("First, Dec 1", row(list, 0));
        assertEquals("Second, Dec 2", row(list, 1));
        // Loading a page hides the panel; News must show it again and set a new adapter, which the
        // wait on the old adapter detects.
        search("example.com");
        click("News");
        assertEquals("shown", shown(R.id.news_container));
        assertEquals(2, news(list.getAdapter()).getAdapter().getItemCount());
        // The click queues an intent carrying the second item's link, and start builds a fresh
        // activity from that intent, which must then load the link.
        list.getChildAt(1).performClick();
        start(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals("https://news.example/2", url());
    }

    @Test
    public void aNewsErrorAnswerListsNothing() throws Exception {
        // Switched only around start and restored at once, so later tests see FEED again; the
        // missing feed gets the server's 422 answer.
        System.setProperty("RSS_link", "http://feed.example/missing");
        start(null);
        System.setProperty("RSS_link", FEED);
        // An adapter must still be set, with zero items, because getAdapter() is dereferenced
        // after the wait.
        assertEquals(0, news(null).getAdapter().getItemCount());
    }

    /**
     * The item positions used below are 0 for the privacy policy, 1 for the exit dialog and 2 for
     * sharing.
     */
    private void choose(int item) {
        activity.findViewById(R.id.openmenu).performClick();
        idle();
        ((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, item, item);
        idle();
    }

    private void exitAnswer(int button) {
        choose(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void menuOpensThePrivacyPolicySharesAndExitsOnlyOnYes() {
        choose(0);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        // buildActivity is given the class itself, so this checks only that PolicyActivity starts,
        // not which component the intent names.
        assertTrue(Robolectric.buildActivity(PolicyActivity.class, policy).setup().get() instanceof PolicyActivity);
        choose(2);
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent, and that intent's
        // text must contain the app's package id.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.elritec.hd"));
        // Each exitAnswer opens a new exit dialog; No and Cancel only show a toast, and only Yes
        // finishes the activity.
        exitAnswer(BUTTON_NEGATIVE);
        assertEquals("You choose NO ", ShadowToast.getTextOfLatestToast());
        exitAnswer(BUTTON_NEUTRAL);
        assertEquals("Exit Cancelled ", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        exitAnswer(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private AlertDialog download(int button) {
        // Clears the recorded dialogs, so a null latest dialog means this download showed none.
        ShadowAlertDialog.reset();
        CookieManager.getInstance().setCookie("https://example.com/a.pdf", "k=v");
        shadowOf(webview).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "Agent/1",
                "attachment; filename=a.pdf", "application/pdf", 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without storage permission no dialog appears, so there is nothing to click.
        if (dialog != null) dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void downloadAsksForPermissionThenForConsentAndHandsTheRequestToDownloadManager() {
        assertNull(download(BUTTON_POSITIVE));
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        download(BUTTON_NEGATIVE);
        assertNull(shadowOf(manager).getRequest(0));
        assertEquals("Do you want to save a.pdf", shadowOf(download(BUTTON_POSITIVE)).getMessage());
        // This shadow numbers queued downloads from 0, so the accepted download is request 0 and a
        // declined one leaves that slot empty.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/a.pdf"));
        // The headers keep their insertion order: the cookie set above comes first, then the user
        // agent passed to onDownloadStart.
        assertEquals("[Pair{Cookie k=v}, Pair{User-Agent Agent/1}]", shadowOf(request).getRequestHeaders().toString());
    }

    @Test
    public void fullScreenVideoCoversTheBrowserUntilItEnds() {
        FrameLayout video = new FrameLayout(activity);
        shadowOf(webview).getWebChromeClient().onShowCustomView(video, null);
        assertEquals(activity.findViewById(R.id.fullscreenContainer), video.getParent());
        assertEquals("shown hidden hidden", shown(R.id.fullscreenContainer, R.id.mainContainer, R.id.mainContainer2));
        shadowOf(webview).getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertEquals("hidden shown shown", shown(R.id.fullscreenContainer, R.id.mainContainer, R.id.mainContainer2));
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackInThePageHistoryElseLeavesOnTheSecondPress() {
        // When there is history, back calls goBack; without history, the first press shows a toast
        // and keeps the activity, and the second press finishes it.
        shadowOf(webview).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        shadowOf(webview).setCanGoBack(false);
        pressBack();
        assertEquals("Press again to Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInterstitialIsLoadedAndShownEvery310SecondsUntilTheActivityEnds() {
        // 620 s of looper time covers two 310 s periods, so two ads are shown; a further 620 s
        // after destroy must add none, which keeps the count at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(620));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(620));
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
        // InterstitialAd.show logs each shown ad under this tag, and the placement id ends the
        // message.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(0).msg.endsWith("YOUR_FB_INTERSTITIAL_PLACEMENT_ID"));
    }

    @Test
    public void webViewTimersPauseAndResumeWithTheActivity() {
        controller.pause().resume();
        assertEquals("pauseTimers resumeTimers ", RecordingWebView.calls);
    }
}
