/*
 * Hosts a full-screen WebView that loads the H5 domain from DomainManager, with a splash image, a
 * loading page with a progress bar, and an error page with reload buttons. onCreate sets the
 * language cookie, starts DomainManager and install tracking, looks up the views, configures the
 * WebView, exposes a NativeBridge to page scripts and posts two delayed UiTask runs. reloadPage is
 * the shared recovery path: it reloads or rebuilds the launch URL, resets the UI and posts the
 * 10-second UiTask again. Lifecycle callbacks tell the page about resume, pause and destroy
 * through JavaScript calls, and onActivityResult delivers file-chooser and Google sign-in results.
 */
package com.jalvenix.k1_browser

import app.domain.DomainManager
import app.events.DispatchHelper
import app.webview.ActivityClickListener
import app.webview.BackHandler
import app.webview.CompatHelper
import app.webview.ConfigHandler
import app.webview.PageChromeClient
import app.webview.PageErrorClient
import app.webview.ProgressClickListener
import app.webview.UiTask
import app.webview.WebViewHelper
import app.webview2.DebugMetaHolder
import app.webview2.NativeBridge
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import cn.thinkingdata.analytics.TDAnalytics
import com.bumptech.glide.Glide
import com.bumptech.glide.AppConfig
import com.bumptech.glide.CommonUtils
import com.bumptech.glide.AppState
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.jalvenix.k1_browser.view.CustomerAnimationView
import com.jalvenix.k1_browser.view.ImageProgressBar
import io.openinstall.api.OpenInstall
import io.sentry.I1
import io.sentry.hints.MultiRoleHelper
import unnamed.StringsHelper

/**
 * 主 Activity
 *
 * 全屏 WebView，注入原生能力。
 * 首屏动画 → 加载进度条 → WebView 内容。
 */
class WebViewActivity : Activity() {

    /**
     * Assigned in onCreate after setContentView and then shared through AppState.webView; reading
     * it before that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var shimmerView: ImageView

    lateinit var mLoadingPage: RelativeLayout
    lateinit var mCustomerAnimationView: CustomerAnimationView
    lateinit var mErrorPage: LinearLayout
    lateinit var mErrorCustomer: LinearLayout
    lateinit var mReloadButton: Button
    lateinit var mErrorText: TextView
    lateinit var mFirstReload: Button
    lateinit var mClickEnter: TextView
    lateinit var mLoadingText: TextView

    var pageLoaded = false
    /**
     * Set to false in reloadPage just before a new 10-second UiTask(this, 1) is posted.
     */
    var reloadScheduled = false

    // 文件选择回调
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var dialog: Dialog? = null

    // 双击返回键的间隔
    var lastBackPressTime = 0L
    /**
     * Window in milliseconds for handleBack: a second back press must come less than 2000 ms after
     * the recorded one to send the task to the background.
     */
    val BACK_PRESS_INTERVAL = 2000L

    val HOME_URL = "https://chat.support.example/"

    /**
     * onActivityResult matches this value, so it must equal the request code used when the file
     * chooser is started.
     */
    val FILE_CHOOSER_REQUEST_CODE = 10001

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 在加载 URL 前同步 Cookie，确保语言 Cookie 已持久化
        syncCookies()

        // Must run before any findViewById call below, because those lookups read this layout.
        setContentView(R.layout.gb_activity_root_content)

        // A failure in init is only printed, and DomainManager.start() still runs afterwards.
        try {
            DomainManager.init(ConfigHandler(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        DomainManager.start()

        // ─── 初始化视图 ───
        shimmerView = findViewById(R.id.shimmer_view)
        // Depends on shimmerView having been assigned on the line above.
        loadSplashImage()
        
        // start is called before the install-parameter and wake-up queries; getWakeUp receives the
        // intent that launched this activity.
        OpenInstall.getInstance().start(this)
        OpenInstall.getInstance().getInstallParam(10, MultiRoleHelper(16))
        OpenInstall.getInstance().getWakeUp(intent, MultiRoleHelper(0))
        webView = findViewById(R.id.web_view)
        mLoadingPage = findViewById(R.id.loading_page)
        mCustomerAnimationView = findViewById(R.id.customer_animation_view)
        mErrorPage = findViewById(R.id.error_page)
        mErrorCustomer = findViewById(R.id.error_customer)
        mReloadButton = findViewById(R.id.reload)
        mErrorText = findViewById(R.id.error_text)
        // This single progress bar is shared by both reload listeners and by PageChromeClient.
        val loadProgress: ImageProgressBar = findViewById(R.id.load_progress)
        mFirstReload = findViewById(R.id.first_reload)
        mClickEnter = findViewById(R.id.click_enter)
        mLoadingText = findViewById(R.id.loading_text)

        // Must come after the five text views below it are assigned, because it writes into all of
        // them.
        applyLocalizedTexts()

        // The first-run reload button and the error-page reload button use the same listener class
        // on the same bar and differ only in the last argument (0 here, 1 for mReloadButton).
        mFirstReload.setOnClickListener(ProgressClickListener(this, loadProgress, 0))

        // 进度条图片
        loadProgress.setBackgroundImage(R.drawable.gb_progress_bg)
        loadProgress.setProgressImage(R.drawable.gb_progress_fg)


        // 人物眼睛颜色
        mCustomerAnimationView.setFaceColor(Color.YELLOW)

        mCustomerAnimationView.setOnClickListener(ActivityClickListener(this, 0))
        mErrorCustomer.setOnClickListener(ActivityClickListener(this, 1))
        mReloadButton.setOnClickListener(ProgressClickListener(this, loadProgress, 1))

        // FCM Token
        try {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            // The token arrives asynchronously; DispatchHelper(2) receives the completed task.
            firebaseMessaging.token.addOnCompleteListener(DispatchHelper(2))
        } catch (e: Exception) {
            // Firebase 初始化失败时不影响 WebView 初始化
        }

        // ─── WebView 配置 ───
        val ws = webView.settings
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // WebViewHelper is applied only on API 26 and above, and any Throwable it raises is
        // discarded so the remaining settings still run.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                WebViewHelper.configure(webView)
            } catch (_: Throwable) { 
            } 
        }
        ws.javaScriptEnabled = true
        ws.javaScriptCanOpenWindowsAutomatically = true
        ws.domStorageEnabled = true
        ws.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        ws.useWideViewPort = true
        ws.loadWithOverviewMode = true
        ws.setSupportZoom(false)
        ws.mediaPlaybackRequiresUserGesture = false
        // Fixing textZoom at 100 keeps page text from scaling with the system font size.
        ws.textZoom = 100
        ws.loadsImagesAutomatically = true
        // Compatibility mode lets the WebView load some insecure content on HTTPS pages instead of
        // blocking all of it.
        ws.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        ws.layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.NORMAL
        ws.offscreenPreRaster = true

        // 发版后清除 WebView 缓存，确保用户获取最新的页面资源
        val currentVersion = getVersionName(this)
        val lastCacheVersion = CommonUtils.preferences?.getString("last_webview_cache_version", "")
        // On first launch the stored value is "", which differs from any version name, so the
        // cache is cleared once. If CommonUtils.preferences is null, the stored value is null and nothing can be
        // saved, so the clear repeats on every launch.
        if (currentVersion != lastCacheVersion) {
            // clearCache(true) also removes disk-cached files, and clearHistory empties back
            // navigation.
            webView.clearCache(true)
            webView.clearHistory()
            // This overrides LOAD_DEFAULT only for the current activity instance; the next
            // onCreate sets LOAD_DEFAULT again at the earlier cacheMode line.
            webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE)
            CommonUtils.preferences?.edit()?.putString("last_webview_cache_version", currentVersion)?.apply()
        }

        // WebViewClient / WebChromeClient
        webView.webViewClient = PageErrorClient(this)
        webView.webChromeClient = PageChromeClient(this, loadProgress)

        // The bridge is exposed to page scripts as "nativeBridge"; onDestroy removes it under the
        // same name, so both strings must match.
        val nativeBridge = NativeBridge(this, webView)
        nativeBridge.pageListener = ConfigHandler(this)
        webView.addJavascriptInterface(nativeBridge, "nativeBridge")

        // The task with argument 0 runs 100 ms after setup and the one with argument 1 runs after
        // 10 s; reloadPage posts the 10-second task again after each reload.
        webView.postDelayed(UiTask(this,0), 100)
        webView.postDelayed(UiTask(this,1), 10000)

        // ─── 通知权限请求 (Android 13+) ───
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }

        // ─── 保存 WebView 引用 ───
        AppState.webView = webView

        // 使用渠道号初始化
        try {
            // getChannelId already catches its own exceptions, so this try only guards the I1.h
            // call.
            I1.h(getChannelId())
        } catch (e: Exception) {
        }

        // Android 13+ 预测式返回手势
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ back gestures reach handleBack through this callback; older versions go
            // through onBackPressed.
            CompatHelper.registerBackCallback(getOnBackInvokedDispatcher(), BackHandler(this, 0))
        }

    }

    /**
     * Example: if the current URL is "about:blank", it lacks the H5 domain, so history is cleared
     * and buildLaunchUrl() is loaded; a URL on the H5 domain is only reloaded. When getUrl() is
     * null nothing is loaded, but the error page is still hidden and the loading page is still
     * shown.
     */
    fun reloadPage(bar: ImageProgressBar?) {
        mFirstReload.visibility = View.GONE
        val curUrl = webView?.getUrl()
        if (curUrl != null) {
            val h5Domain = DomainManager.getH5Domain()
            if (curUrl.contains("http") && curUrl.contains(h5Domain)) {
                webView?.reload()
            } else {
                webView?.clearHistory()
                val launchUrl = buildLaunchUrl()
                webView?.loadUrl(launchUrl)
            }
        }
        if (bar != null) {
            // Resets the bar so progress starts again from its initial value.
            bar.setProgress(com.jalvenix.k1_browser.view.ImageProgressBar.INITIAL_VALUE)
        }
        mErrorPage.visibility = View.GONE
        if (mLoadingPage.visibility == View.GONE) {
            mLoadingPage.visibility = View.VISIBLE
        }
        reloadScheduled = false
        // Restarts the 10-second UiTask so the timing is measured from this reload.
        webView.postDelayed(UiTask(this,1), 10000)
    }

    fun applyLocalizedTexts() {
        mErrorText.text = StringsHelper.getString("common_no_network")
        mReloadButton.text = StringsHelper.getString("common_reload")
        mFirstReload.text = StringsHelper.getString("common_reload")
        mClickEnter.text = StringsHelper.getString("common_click_to_enter")
        mLoadingText.text = StringsHelper.getString("loading_hint")
    }

    /**
     * 同步 WebView 的语言 Cookie 至主域名，确保页面加载数据时语言正确响应。
     */
    private fun syncCookies() {
        val domain = DomainManager.getH5Domain()
        var lang = CommonUtils.preferences?.getString("language", null)
        // "ur" is used when no language has been stored or preferences are unavailable.
        if (lang == null) lang = "ur"
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // isInitialized avoids an exception when this runs before webView is assigned, as it does
        // from onCreate; in that case only the cookie itself is set.
        if (this::webView.isInitialized) {
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }
        cookieManager.setCookie(domain, "systemLanguage=$lang")
        // flush writes the cookie to persistent storage so it is stored before the first page
        // request.
        cookieManager.flush()
    }


    fun loadSplashImage() {
        // orEmpty turns both a missing key and null preferences into "", which selects the
        // placeholder branch.
        val url = CommonUtils.preferences?.getString("loading_image_url", null).orEmpty()
        if (url.isNotEmpty()) {
            shimmerView.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(applicationContext)
                .load(CommonUtils.preferences?.getString("loading_image_url", null).orEmpty())
                .transform(CenterCrop())
                .override(1080, 1920)
                .format(DecodeFormat.PREFER_RGB_565)
                .into(shimmerView)
        } else {
            // 后台未配置图片，使用本地占位图
            shimmerView.scaleType = ImageView.ScaleType.FIT_CENTER
            shimmerView.setImageResource(R.drawable.placeholder_gameplay)
        }
    }

    /**
     * 在系统浏览器中打开客服页面
     */
    fun openInExternalBrowser() {
        // When the key is missing or preferences are null, the fixed service URL is used.
        var url = CommonUtils.preferences?.getString("k1_service_url", null)
            ?: "https://chat.support.example/"
        // 附加用户凭证到 URL 参数
        val userName = CommonUtils.preferences?.getString("k1_account_username", null)
        val userId = CommonUtils.preferences?.getString("k1_account_userid", null)
            .orEmpty()
        val userHash = CommonUtils.preferences?.getString("k1_account_hash", null)
        // Parameters are appended only when all three values are non-empty. Example: a URL that
        // already contains "?a=1" gets "&uid=…"; a URL without a query gets "?uid=…".
        if (!userName.isNullOrEmpty() && userId.isNotEmpty() && !userHash.isNullOrEmpty()) {
            val sep = if (url.contains("?")) "&" else "?"
            // Uri.encode percent-encodes each value, so characters such as "&" or spaces in the
            // name cannot break the query.
            val params = "${sep}uid=${Uri.encode(userId)}&name=${Uri.encode(userName)}&hash=${Uri.encode(userHash)}"
            url += params
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no activity can handle the VIEW intent, a localized toast is shown instead of
        // starting one.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            android.widget.Toast.makeText(this, StringsHelper.getString("no_browser_detected"), android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Example: channel "0", no promotion code and no stored currency give the H5 domain with
     * ?source=app&channel_id=0&currency_code=PKR. A parameter is left out only when its value is
     * an empty string.
     */
    fun buildLaunchUrl(): String {
        val channelId = getChannelId()
        val promotionCode = CommonUtils.preferences?.getString("promotion_code", null).orEmpty()
        val currencyCode = CommonUtils.preferences?.getString("currency_code", null) ?: "PKR"
        val builder = Uri.parse(DomainManager.getH5Domain()).buildUpon()
        builder.appendQueryParameter("source", "app")
        if (channelId.isNotEmpty()) builder.appendQueryParameter("channel_id", channelId)
        if (promotionCode.isNotEmpty()) builder.appendQueryParameter("promotion_code", promotionCode)
        if (currencyCode.isNotEmpty()) builder.appendQueryParameter("currency_code", currencyCode)
        return builder.build().toString()
    }

    /**
     * Prefers AppConfig.getChannel(this) unless it is null or "0", then the stored "channelId". Any exception, or
     * no value anywhere, yields "0".
     */
    private fun getChannelId(): String {
        return try {
            // Example: a channel of "7" is returned as is. A null or "0" channel falls back to the
            // stored "channelId", and then to "0".
            var cl = AppConfig.getChannel(this)
            if (cl == null) cl = "0"
            if (cl != "0") cl else CommonUtils.preferences?.getString("channelId", null) ?: "0"
        } catch (e: Exception) { "0" }
    }

    companion object {
        @JvmStatic
        fun getVersionName(context: Context): String {
            try {
                val packageInfo = if (android.os.Build.VERSION.SDK_INT >= 33) {
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                return packageInfo.versionName ?: "0.7.58"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return "0.7.58"
            }
        }
    }

    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Example: with no WebView history, a press at 5000 ms only records the time; a second press
     * at 6500 ms (1500 < 2000) moves the task back; a press at 7500 ms instead (2500 ≥ 2000)
     * records the time again.
     */
    fun handleBack() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - lastBackPressTime < BACK_PRESS_INTERVAL) {
                // 将应用移到后台，而不是完全退出
                moveTaskToBack(true)
            } else {
                // 第一次按返回键，现在什么也不做
                // 记录时间用于下次判断
                lastBackPressTime = currentTime
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result tells the WebView that the chooser was cancelled. Clearing the callback
        // afterwards lets a later chooser request install a new one.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            val results = if (resultCode == RESULT_OK && data != null) {
                // 支持多选：遍历 ClipData 收集所有文件 URI
                val clipData = data.clipData
                if (clipData != null) {
                    // With multiple selections the URIs come in ClipData; a single pick arrives in
                    // data.data.
                    Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                } else {
                    data.data?.let { arrayOf(it) }
                }
            } else null
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
            return
        }
        // 处理 Google Sign-In 结果
        if (requestCode == 1001) {
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // getResult throws ApiException when sign-in failed, which is handled by the catch
                // below.
                val account = task.getResult(ApiException::class.java)
                val idToken = account?.idToken
                if (idToken != null && !idToken.isNullOrEmpty()) {
                    val credential = GoogleAuthProvider.getCredential(idToken, null)
                    // Firebase sign-in runs asynchronously and DispatchHelper(3) receives the
                    // completed task.
                    FirebaseAuth.getInstance().signInWithCredential(credential)
                        .addOnCompleteListener(DispatchHelper(3))
                } else {
                    DebugMetaHolder.loginCallback?.reportFailure(-1, "Google idToken is null")
                }
            } catch (e: ApiException) {
                // The ApiException status code and message are passed on, and the callback is
                // cleared so it is not reported to again.
                DebugMetaHolder.loginCallback?.reportFailure(e.status.statusCode, e.localizedMessage ?: "Google login failed")
                DebugMetaHolder.loginCallback = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes the WebView first so the page can run nativeResumed; the null callback discards
        // the script's return value.
        webView.onResume()
        webView.evaluateJavascript("nativeResumed();", null)
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // The page is notified after webView.onPause has already been called.
        webView.evaluateJavascript("nativePaused();", null)
    }

    override fun onDestroy() {

        // 在WebView销毁前，主动触发JavaScript清理函数，通知WebView销毁
        try {
            // nativeDestroy is called while the page is still loaded, and destroy comes last.
            // Because every step is inside one try, an exception skips the rest, including
            // analytics, but super.onDestroy still runs.
            webView.evaluateJavascript("nativeDestroy();", null)

            // 停止WebView的加载
            webView.stopLoading()

            // 加载一个空页面以打断任何长时间运行的JS
            webView.loadUrl("about:blank")

            // 清除历史记录
            webView.clearHistory()

            // 清除缓存但不删除所有数据
            webView.clearCache(false)

            // 清除JavaScript接口
            webView.removeJavascriptInterface("nativeBridge")

            webView.removeAllViews()

            // 销毁WebView
            webView.destroy()

            // "ta_app_end" is tracked only when analytics is enabled, and a tracking failure is
            // only printed.
            if (AppConfig.analyticsEnabled) {
                try {
                    TDAnalytics.track("ta_app_end")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

}
