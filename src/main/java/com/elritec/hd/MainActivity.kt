/*
 * Runs a single-screen web browser around one WebView, with an address bar that either loads a URL
 * or runs a web search, a news list filled from an RSS feed, and a popup menu. onCreate wires
 * everything in order: it starts the repeating ad timer, inflates the layout, hooks up the address
 * bar and menu, configures the WebView and its clients, then loads the start page and the feed.
 * The WebView's progress callback drives the address bar text and the progress bar, and it hides
 * the news list. The page-start callback shows the progress bar again. Downloads pass a permission
 * check and a confirmation dialog before DownloadManager receives them, and the back key first
 * walks WebView history before a double press leaves.
 */
package com.elritec.hd

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.elritec.hd.Adapter.FeedAdapter
import com.elritec.hd.Common.HTTPDataHandler
import com.elritec.hd.Model.RSSObject

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    // Time in milliseconds of the last back press that showed the exit hint; 0 means none yet, so
    // the first press never exits.
    private var backPressedTime: Long = 0
    // Kept so the hint can be cancelled when the second press actually exits.
    private var backToast: Toast? = null
    // Holds the view given to onShowCustomView so onHideCustomView can remove that same view.
    lateinit var fullscreenView: View
    // Only the most recent timer is stored; each restart in runCountDownForAd replaces it, and
    // that latest one is what onDestroy cancels.
    private var adTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ad timer starts before setContentView; its callbacks touch no views.
        runCountDownForAd()
        setContentView(R.layout.activity_main)

        // Selecting all on focus lets a tap followed by typing replace the whole address.
        edit_text.setSelectAllOnFocus(true)
        edit_text.selectAll()


        // Only the keyboard's search action is handled; returning false for anything else leaves
        // the default editor behaviour in place.
        edit_text.setOnEditorActionListener(OnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return@OnEditorActionListener false
            }

            searchOrLoad(edit_text.text.toString())

            // The news list is hidden so the loading page is visible, and clearing focus lets the
            // progress callback write the page title back into the field.
            news_container.visibility = View.GONE
            edit_text.clearFocus()

            true
        })


        // Tapping the field shows the keyboard and replaces the shown title with the current page
        // URL, so the user edits the real address.
        edit_text.setOnClickListener {
            onWindowFocusChanged(hasWindowFocus())
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
            edit_text.setText(webview.url)
            edit_text.clearFocus()
        }

        news_container.visibility = View.VISIBLE

        // Another screen can pass a start address in the URL_Name extra; without it the search
        // home page is loaded.
        webview.loadUrl(intent.getStringExtra("URL_Name") ?: "https://google.com")

        recyclerView.layoutManager = LinearLayoutManager(baseContext,LinearLayoutManager.VERTICAL, false)

        // The feed fetch starts only after the layout manager is set, because onPostExecute
        // attaches its adapter to this list.
        loadRSS()

        openmenu.setOnClickListener { v ->
            val popup = PopupMenu(this, v)
            // Each handled branch returns true to consume the click; unknown ids return false.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.privacy_btn -> {
                        startActivity(Intent(this@MainActivity, PolicyActivity::class.java))
                        true
                    }
                    // Only Yes closes the activity; NO and Cancel just show a toast and leave the
                    // browser open.
                    R.id.exit -> {
                        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)

                        alertDialog.setTitle("Exit")

                        alertDialog.setIcon(R.drawable.ic_action_warning)

                        alertDialog.setMessage("Are you sure, you want to Exit?")

                        alertDialog.setPositiveButton("Yes"
                        ) { _, _ -> this@MainActivity.finish() }

                        alertDialog.setNegativeButton("NO"
                        ) { _, _ -> Toast.makeText(this@MainActivity, "You choose NO ", Toast.LENGTH_LONG).show() }

                        alertDialog.setNeutralButton("Cancel"
                        ) { _, _ ->
                            Toast.makeText(
                                this@MainActivity,
                                "Exit Cancelled ",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        alertDialog.show()
                        true
                    }

                    // Opens the system chooser with a plain-text share message.
                    R.id.share -> {
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey!  Download this Great Browser app: https://play.google.com/store/apps/details?id=com.elritec.hd")
                        sendIntent.type = "text/plain"
                        startActivity(Intent.createChooser(sendIntent, "Share To:"))
                        true
                    }
                    else -> false
                }
            }
            popup.inflate(R.menu.menu)
            popup.show()

            // Force the popup to show the item icons
            try {
                // PopupMenu hides item icons by default, so this reaches its private mPopup field
                // by reflection and calls setForceShowIcon(true) on it. If the field or method is
                // missing, the error is logged and the finally block still shows the menu without
                // icons.
                val field = PopupMenu::class.java.getDeclaredField("mPopup")
                field.isAccessible = true
                val mPopup = field.get(popup)
                mPopup.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java).invoke(mPopup, true)
            } catch (e: Exception) {
                Log.e("Main", "Error showing menu icons.", e)
            } finally {
                popup.show()
            }
        }

        // Zoom works by pinch only, since built-in controls are on but their on-screen buttons are
        // hidden. History and cache are wiped, so every launch starts with no back stack and no
        // cached pages.
        webview.settings.setSupportZoom(true)
        webview.settings.setCacheMode(WebSettings.LOAD_DEFAULT)
        webview.settings.setLoadWithOverviewMode(true)
        webview.settings.setAppCacheEnabled(true)
        webview.getSettings().setLoadsImagesAutomatically(true)
        webview.clearHistory()
        webview.clearCache(true)
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.settings.setAppCacheEnabled(true)
        webview.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webview.settings.setDomStorageEnabled(true)
        webview.settings.layoutAlgorithm =WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webview.settings.setUseWideViewPort(true)
        webview.settings.setSavePassword(true)
        webview.settings.setSaveFormData(true)
        webview.settings.setEnableSmoothTransition(true)
        webview.settings.setSupportZoom(true)
        webview.settings.setBuiltInZoomControls(true)
        webview.settings.setDisplayZoomControls(false)
        webview.settings.setAllowFileAccessFromFileURLs(false);
        // Cookies are accepted so sessions persist, and downloadDialog later reads them from this
        // same CookieManager.
        CookieManager.getInstance().setAcceptCookie(true)


        webview.settings.javaScriptEnabled = true
        webview.webViewClient = WebViewClient()
        webview.webChromeClient = object : WebChromeClient() {
            // newProgress runs from 0 to 100; the bar hides only at 100 and reappears in
            // onPageStarted. The page title overwrites the address field only while the field
            // lacks focus, so text being typed is not replaced.
            override fun onProgressChanged(view: WebView, newProgress: Int) {

                progressbar.progress = newProgress
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    progressbar.visibility = View.GONE
                }
                if (!edit_text.hasFocus()) edit_text.setText(webview.title)
                news_container.visibility = View.GONE
            }
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)

                // Only FrameLayout views are moved into the full-screen container, and both
                // browser containers are hidden while it is shown.
                if (view is FrameLayout){

                    fullscreenView = view

                    fullscreenContainer.addView(fullscreenView)
                    fullscreenContainer.visibility = View.VISIBLE
                    mainContainer.visibility = View.GONE
                    mainContainer2.visibility = View.GONE
                }
            }

            // Reverses onShowCustomView by detaching the stored view and bringing both main
            // containers back.
            override fun onHideCustomView() {
                super.onHideCustomView()
                fullscreenContainer.removeView(fullscreenView)
                fullscreenContainer.visibility = View.GONE
                mainContainer.visibility = View.VISIBLE
                mainContainer2.visibility = View.VISIBLE

            }
        }

        // This client replaces the plain WebViewClient set above. It does not override URL
        // loading, so links keep opening inside this WebView, and each page start shows the
        // progress bar again.
        webview.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressbar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }
        })
        // From Android M, writing to shared storage needs a runtime grant; below that the
        // install-time permission suffices and the dialog appears at once.
        webview.setDownloadListener { url: String, userAgent: String, contentDisposition: String?, mimeType: String, _: Long ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When the permission is missing, only the request with code 1 is made and no
                // dialog is shown for this download.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    downloadDialog(url, userAgent, contentDisposition, mimeType)
                } else {
                    //Please grant permission
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                }
            } else {
                downloadDialog(url, userAgent, contentDisposition, mimeType)
            }
        }
    }

    // A system property of the same name overrides each default. The feed URL is appended as is,
    // without encoding, after the converter's rss_url= parameter.
    private val RSS_link = System.getProperty("RSS_link", "http://www.dailyfeed.example/feed/")
    private val RSS_to_JSON_API = System.getProperty("RSS_to_JSON_API", "https://api.rss2json.com/v1/api.json?rss_url=")
    private fun loadRSS() {
        // onPreExecute and onPostExecute run on the main thread around doInBackground, which does
        // the network fetch off it, so the progress dialog covers the whole request.
        val loadRSSAsync = object : AsyncTask<String?, String?, String?>() {
            var mDialog = ProgressDialog(this@MainActivity)
            override fun onPreExecute() {
                super.onPreExecute()
                mDialog.setMessage("Please wait.....")
                mDialog.show()
            }

            override fun onPostExecute(s: String?) {
                mDialog.dismiss()
                // Gson maps the converter's JSON reply onto RSSObject, and a new FeedAdapter
                // replaces the previous list contents, so calling loadRSS again refreshes the
                // feed.
                val rssObject = Gson().fromJson(s, RSSObject::class.java)
                val adapter = FeedAdapter(rssObject, baseContext)
                recyclerView.adapter = adapter
                adapter.notifyDataSetChanged()
            }

            override fun doInBackground(vararg params: String?): String? {
                return HTTPDataHandler().getHTTPData(params[0])
            }
        }
        loadRSSAsync.execute(RSS_to_JSON_API + RSS_link)
    }

    // Counts down 310000 ms with 1 s ticks that do nothing. On finish it calls createInterstitial
    // and then calls itself, so a fresh manager and timer start and the cycle repeats every 310 s
    // until onDestroy cancels it.
    fun runCountDownForAd() {
        val fbAdManager = FbAdManager(this)
        adTimer = object : CountDownTimer(310000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                fbAdManager.createInterstitial("YOUR_FB_INTERSTITIAL_PLACEMENT_ID")
                runCountDownForAd()
            }
        }.start()
    }
    // guessFileName derives the name from the URL, the Content-Disposition value and the MIME
    // type. On Yes the request carries the WebView's cookies for that URL and its User-Agent, so
    // the server sees the same session as the page. The file is saved in the public Downloads
    // folder under the guessed name, with a notification that stays after completion.
    private fun downloadDialog(url: String, userAgent: String, contentDisposition: String?, mimetype: String) {
        //getting filename from url
        val filename: String = URLUtil.guessFileName(url, contentDisposition, mimetype)

        //Alertdialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Download?")
        builder.setMessage("Do you want to save $filename")
        builder.setPositiveButton("Yes") { dialog, whichButton ->
            //DownloadManager.Request created with url
            val downloadUri = Uri.parse(url)
            val request = DownloadManager.Request(downloadUri)

            //cookie
            val cookie = CookieManager.getInstance().getCookie(url)

            //Add cookie and User-Agent to request
            request.addRequestHeader("Cookie", cookie)
            request.addRequestHeader("User-Agent", userAgent)
            //Allow scanning with MediaScanner
            request.allowScanningByMediaScanner()
            //Download is visible in the notification bar, also when completed
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            //Downloaded file saved in Downloads
            val manager =
                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            //Download begin
            manager.enqueue(request)
        }

        //cancel download
        builder.setNegativeButton("Cancel") { dialog, whichButton -> //cancel the dialog if Cancel clicked
            dialog.cancel()
        }

        //showing Dialog
        builder.show()
    }

    // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must call
    // resumeTimers to undo it.
    override fun onPause() {
        super.onPause()
        webview.onPause()
        webview.pauseTimers()
    }

    // Cancelling before super stops the timer from creating an ad after the activity is gone.
    override fun onDestroy() {
        adTimer?.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        webview.onResume()
        webview.resumeTimers()
    }

    fun refresh(view: View) {
        webview.reload()
    }

    fun goBack(view: View) {
        // Back and forward do nothing when the history has no entry in that direction.
        if (webview.canGoBack()) {
            webview.goBack()
        }
    }

    fun goForward(view: View) {
        if (webview.canGoForward()) {
            webview.goForward()
        }
    }

    fun Stopweb(view: View) {
        webview.stopLoading()
    }

    // Shows the news list again, reloads the feed and puts the feed's site address into the
    // address field.
    fun gonews(view: View) {
        news_container.visibility = View.VISIBLE
        loadRSS()
        edit_text.setText("http://dailyfeed.example")
    }

    fun goHome(view: View) {
        webview.loadUrl("https://google.com");
    }

    // Same steps as the keyboard search action, triggered by a button instead.
    fun go(view: View) {
        searchOrLoad(edit_text.text.toString())
        news_container.visibility = View.GONE
        edit_text.clearFocus()

    }

    // The back key first walks WebView history and is consumed there. Only when there is no
    // history does it fall through to onBackPressed and its double-press exit.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            webview.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun searchOrLoad(input: String) {
        if (Patterns.WEB_URL.matcher(input.toLowerCase()).matches()) { //loads the url
            if (input.startsWith("http://", true) || input.startsWith("https://", true)) {
                webview.loadUrl(input)
            } else {
                webview.loadUrl("http://$input")
            }
        } else {
            webview.loadUrl("https://www.google.com/search?q=${Uri.encode(input)}")
        }
        hideKeyboard()
    }

    // Does nothing when no view has focus, because the window token comes from the focused view.
    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.let {
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    // The keyboard is shown only if the view actually accepted focus.
    private fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) { val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    // Exits only if the previous hint was shown less than 3000 ms ago. After a first press at
    // 10000 ms, a second press at 12500 exits, since 13000 > 12500. A second press at 13500
    // instead shows the hint again and restarts the window.
    override fun onBackPressed() {
        if (backPressedTime + 3000 > System.currentTimeMillis()) {
            backToast?.cancel()
            super.onBackPressed()
            return
        }
        backToast = Toast.makeText(baseContext, "Press again to Exit", Toast.LENGTH_SHORT)
        backToast?.show()
        backPressedTime = System.currentTimeMillis()
    }

    private fun requestPermission(request: PermissionRequest) {
    }
}
