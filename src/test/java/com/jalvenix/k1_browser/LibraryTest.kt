/*
 * Robolectric unit tests that each check one helper of the app on inputs they build themselves.
 * The helpers covered are a crash-event filter, analytics uploads to a local HTTP server, SQLite
 * tables read back as events or transport contexts, view nodes built for screen replay under
 * masking rules, id and close helpers, saved-state parcels, scheduler config and result logging,
 * coroutine segments and continuations, download progress and a feedback dialog. The application
 * context, the inherited looper and launch(), and resultHolder are the only state the tests share.
 */
package com.jalvenix.k1_browser

import android.app.Activity
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.customview.view.AbsSavedState
import androidx.viewpager.widget.ViewPager
import app.coroutines.CancelHandler
import app.coroutines.CancellableJob
import app.coroutines.Owner
import app.coroutines.Segment
import app.coroutines.SegmentFactory
import app.events.DispatchHelper
import app.task.ProgressUpdater
import app.webview.ConfigHandler
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.data.EventDbHelper
import cn.thinkingdata.analytics.data.TimeFormatter
import cn.thinkingdata.analytics.utils.o_2
import com.bumptech.glide.CommonUtils
import com.sun.net.httpserver.HttpServer
import continuation.BaseContinuation
import coroutine.CoroutineBase
import io.sentry.G_2
import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.a2
import io.sentry.android.core.SentryUserFeedbackButton
import io.sentry.android.core.n0_2
import io.sentry.android.replay.viewhierarchy.e_2
import io.sentry.hints.MultiRoleHelper
import io.sentry.protocol.u_2
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.createCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import R.SavedStateCreator
import replay.ReplayOptions
import transport.TransportInfo

@RunWith(RobolectricTestRunner::class)
class LibraryTest : AppTest() {
    /**
     * Read on each access rather than stored, so it returns the application Robolectric set up for
     * the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a crash event from fully qualified frame names and passes it through
     * DispatchHelper(0).d, returning that call's result; the tests read null as the event being
     * dropped. Each frame is made from the text before its last dot plus the whole name, so
     * "a.B.run" gives "a.B" and "a.B.run".
     */
    private fun crash(
        vararg frames: String, type: String? = null, signal: String? = null, message: String? = null,
        needCrash: Boolean? = null, threads: String? = null,
    ): a2? {
        // A signal, when given, goes in as a one-entry map under the key "signal"; type stays null
        // unless passed.
        val exception = u_2("Error", u_2.Stacktrace(frames.map { u_2.Frame(it.substringBeforeLast('.'), it) }),
            u_2.Mechanism(type, f = signal?.let { mapOf("signal" to it) }))
        // With no frames the exception list is null rather than empty, so crash() with no
        // arguments tests an event with no exception at all; a message becomes a RuntimeException
        // carrying that text.
        val event = a2(if (frames.isEmpty()) null else listOf(exception), message?.let { RuntimeException(it) }, threads)
        // Set on every event, so the default null needCrash differs from an explicit false in the
        // ANR cases below.
        event.b.anr = a2.Anr(needCrash)
        return DispatchHelper(0).d(event, G_2())
    }

    @Test
    fun crashFilterKeepsAppAndGameCrashesAndDropsTheRest() {
        // One frame in the app package and one in the game package; the filter is expected to keep
        // events that reach these.
        val app = "com.jalvenix.k1_browser.WebViewActivity.onCreate"
        val game = "com.app.k1.game.Engine.run"
        // An event with no exception passes, and so does one with an app frame.
        assertTrue(crash() != null && crash(app) != null)
        // Only a library frame: dropped.
        assertNull(crash("okhttp3.Call.execute"))
        // An ANR whose flag is false is dropped even with an app frame, while the same ANR with
        // the flag left null is kept.
        assertNull(crash(app, type = "ANR", needCrash = false))
        assertTrue(crash(app, type = "ANR") != null)
        // An ANR is dropped once one of its frames is the frame-metrics collector, even beside an
        // app frame.
        assertNull(crash(app, "io.sentry.android.core.SentryFrameMetricsCollector.run", type = "ANR"))
        // Thread text that mentions the activity does not keep an ANR whose only frame is that
        // network class.
        assertNull(crash("com.transsion.hubcore.net.TranMultiLink.x", type = "ANR", threads = "at WebViewActivity"))
        // A SIGSEGV with only an app frame is dropped, but a SIGABRT that also has a game frame is
        // kept.
        assertNull(crash(app, signal = "SIGSEGV"))
        assertTrue(crash(app, game, signal = "SIGABRT") != null)
        // A message naming that null-object call is dropped despite the app frame.
        assertNull(crash(app, message = "GoogleApi: Attempt to invoke on a null object reference"))
    }

    @Test
    fun analyticsUploadGzipsInNormalModeAndRetriesOnceWithoutDns() {
        // Records each request's Host header and raw body in arrival order for the checks below.
        val bodies = mutableListOf<Pair<String, ByteArray>>()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/sync") { ex ->
            bodies.add(ex.requestHeaders.getFirst("Host") to ex.requestBody.readBytes())
            val reply = "ok".toByteArray()
            // Answers 500 to any request addressed by the literal IP and to any body equal to "x",
            // so the test can force the retry and the debug-mode failure.
            val refused = bodies.last().first.startsWith("127.0.0.1") || bodies.last().second.decodeToString() == "x"
            ex.sendResponseHeaders(if (refused) 500 else 200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        http.start()
        try {
            val url = "http://localhost:${http.address.port}/sync"
            val config = TDConfig().apply { currentServerUrl = url; allServerUrlList = listOf(url) }
            assertEquals("ok", MultiRoleHelper.postData(config, "{\"a\":1}", HashMap()))
            // The body arrives as Base64 text whose decoded bytes gunzip to exactly the JSON that
            // was posted.
            val gzip = Base64.decode(String(bodies[0].second), Base64.DEFAULT)
            assertEquals("{\"a\":1}", GZIPInputStream(ByteArrayInputStream(gzip)).readBytes().decodeToString())
            config.mEnableDNS = true
            assertEquals(url, MultiRoleHelper.resolveServerUrl(config))
            assertEquals(url.replace("localhost", "127.0.0.1"), MultiRoleHelper.resolveServerUrl(config))
            assertEquals("ok", MultiRoleHelper.postData(config, "{}", HashMap()))
            assertEquals(listOf("127.0.0.1", "localhost"), bodies.drop(1).map { it.first.substringBefore(':') })
            assertFalse(config.mEnableDNS)
            // With normal mode off and debugUrl set, the refused body "x" makes postData throw o_2
            // instead of returning a reply.
            config.isNormal = false
            config.debugUrl = url
            assertThrows(o_2::class.java) { MultiRoleHelper.postData(config, "x", HashMap()) }
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            http.stop(0)
        }
    }

    @Test
    fun eventsComeOldestFirstAndSecondsAreRoundedAndCapped() {
        // Placed in the app's database directory so EventDbHelper, opened by name, finds it;
        // mkdirs covers a directory that does not exist yet.
        val file = context.getDatabasePath("events.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE EVENTS (creattime TEXT, clickdata TEXT)")
            // Rows go in out of time order (3, 1, 2), so getting "abc" back shows the query sorts
            // oldest first.
            listOf("3" to "c", "1" to "a", "2" to "b").forEach { (t, d) ->
                db.insert("EVENTS", null, ContentValues().apply { put("creattime", t); put("clickdata", d) })
            }
        }
        val events = EventDbHelper(context, "events.db", null, 1).queryEvents()
        assertEquals("abc", List(events.length()) { events.getJSONObject(it).getString("clickdata") }.joinToString(""))
        // Milliseconds become seconds: 1234 gives "1.234", 2 gives "0.002", a negative value gives
        // "0", and 90,000,000 ms (25 hours) is capped at one day, "86400.0".
        assertEquals(listOf("1.234", "0.002", "0", "86400.0"), listOf(1234L, 2L, -5L, 90_000_000L).map { TimeFormatter.formatSeconds(it) })
    }

    @Test
    fun transportContextsWithEventsAreListedOnce() {
        // An in-memory database holding just the columns the query reads.
        SQLiteDatabase.create(null).use { db ->
            db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, extras TEXT)")
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER)")
            // Context 1 gets two events, context 2 none and context 3 one; the test expects
            // context 1's extras to come back as two bytes.
            db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 2, 'AQI='), (2, 'idle', 0, NULL), (3, 'log', 1, NULL)")
            db.execSQL("INSERT INTO events (context_id) VALUES (1), (1), (3)")
            // apply(db) is expected to list each context that has events exactly once, so context
            // 1 appears once despite two events and context 2 is left out; sorting by backend name
            // fixes the order.
            @Suppress("UNCHECKED_CAST")
            val contexts = (DispatchHelper(0).apply(db) as List<TransportInfo>).sortedBy { it.backendName }
            // Priority 2 comes back as HIGHEST and 1 as VERY_LOW, and null extras count as zero
            // bytes.
            assertEquals(listOf("cct:HIGHEST:2", "log:VERY_LOW:0"), contexts.map { "${it.backendName}:${it.priority}:${it.extras?.size ?: 0}" })
        }
    }

    @Test
    fun replayNodesMaskByTagThenPrivacyIdThenClassLists() {
        // A real activity is used so the views are attached to a window.
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        val root = LinearLayout(activity).apply { elevation = 8f }
        activity.setContentView(root)
        // After resume, app visibility is dispatched to the view root so the added views count as
        // shown.
        controller.start().resume().visible()
        (activity.window.decorView.parent as android.view.ViewRootImpl).dispatchAppVisibility(true)
        fun <V : View> add(view: V) = view.also { root.addView(it, LinearLayout.LayoutParams(50, 50)) }
        val options = ReplayOptions()
        val parent = CommonUtils.createViewNode(root, null, options)
        // Builds a fresh node each time, so every check sees the view's current tags and
        // visibility and the current option sets.
        fun masked(view: View) = CommonUtils.createViewNode(view, parent, options).masked
        // The elevation of 4 here and the root's 8 give the 12 checked below; TextView is then
        // added to the class mask list.
        val text = add(TextView(activity).apply { elevation = 4f })
        (options.maskViewClasses as MutableSet).add(TextView::class.java.name)
        looper.idle()
        // The node's c is expected to be 12, the sum of the root's 8 and the text view's 4.
        assertEquals(12f, CommonUtils.createViewNode(text, parent, options).c)
        assertTrue(masked(text))
        // A match through the class lists leaves privacyTagMatched false.
        assertFalse(options.privacyTagMatched)
        (options.unmaskViewClasses as MutableSet).add(View::class.java.name)
        // With View now in the unmask list, the TextView mask entry no longer masks it.
        assertFalse(masked(text))
        // The plain tag masks the view and sets privacyTagMatched, ahead of the class lists; the
        // lowercase tag on the image below is accepted too.
        text.tag = "Sentry-Mask"
        assertTrue(masked(text) && options.privacyTagMatched)
        // The privacy id tag set to "unmask" overrides the plain mask tag.
        text.setTag(R.id.sentry_privacy, "unmask")
        assertFalse(masked(text))
        text.tag = null
        // With the plain tag cleared, the privacy id tag set to "mask" masks the view on its own.
        text.setTag(R.id.sentry_privacy, "mask")
        assertTrue(masked(text))
        // An invisible view is not masked despite its mask tag.
        text.visibility = View.INVISIBLE
        assertFalse(masked(text))
        val image = add(ImageView(activity).apply { tag = "sentry-mask" })
        looper.idle()
        // A ColorDrawable is not masked even with the mask tag.
        image.setImageDrawable(ColorDrawable(0))
        assertFalse(masked(image))
        // An 11x11 bitmap gives a node of type e_2 that is masked, while the 10-pixel-wide bitmap
        // after it is not.
        image.setImageDrawable(BitmapDrawable(activity.resources, Bitmap.createBitmap(11, 11, Bitmap.Config.ARGB_8888)))
        assertTrue(CommonUtils.createViewNode(image, parent, options) is e_2 && masked(image))
        image.setImageDrawable(BitmapDrawable(activity.resources, Bitmap.createBitmap(10, 200, Bitmap.Config.ARGB_8888)))
        assertFalse(masked(image))
    }

    @Test
    fun idsAndHelpersFollowTheirRules() {
        // Repeated because the values are random and every one must keep the fixed digits.
        repeat(20) {
            val uuid = CommonUtils.generateUuid()
            // 32 lowercase hex digits with no dashes: a 4 as the 13th digit and one of 8, 9, a or
            // b as the 17th, the layout of a random UUID.
            assertTrue(uuid.matches(Regex("[0-9a-f]{12}4[0-9a-f]{3}[89ab][0-9a-f]{15}")))
            // DispatchHelper(18).f() is expected to give 16 hex digits with the same version digit
            // in place.
            assertTrue((DispatchHelper(18).f() as String).matches(Regex("[0-9a-f]{12}4[0-9a-f]{3}")))
        }
        // Kotlin Int maps to its boxed Java class, not to the primitive int.
        assertEquals(Integer::class.java, CommonUtils.toJavaObjectType(Int::class))
        assertEquals(String::class.java, CommonUtils.toJavaObjectType(String::class))
        val primary = IOException("primary")
        // Adding an exception as suppressed to itself must not throw, and it adds nothing, since
        // the list checked below holds only the close failure.
        CommonUtils.addSuppressedSafely(primary, primary)
        val failing = Closeable { throw IOException("close") }
        // With a primary exception, the close failure is attached to it as suppressed; with null
        // it is thrown instead.
        CommonUtils.closeAndSuppress(failing, primary)
        assertEquals(listOf("close"), primary.suppressed.map { it.message })
        assertThrows(IOException::class.java) { CommonUtils.closeAndSuppress(failing, null) }
        // The copy keeps the elements in order.
        assertEquals(listOf("a", "b"), CommonUtils.copyList(CopyOnWriteArrayList(listOf("a", "b"))))
        val logged = mutableListOf<String>()
        // Only the formatted-message overload records anything, so the list holds exactly what
        // logTypeMismatch sends through it.
        val logger = object : ILogger {
            override fun log(level: SentryLevel, message: String, vararg args: Any?) { logged.add("$level " + message.format(*args)) }
            override fun log(level: SentryLevel, message: String, throwable: Throwable?) {}
            override fun log(level: SentryLevel, throwable: Throwable?, message: String, vararg args: Any?) {}
            override fun isEnabled(level: SentryLevel?) = true
        }
        // A null value is reported as "Hint" and any other value by its class name, both at DEBUG.
        CommonUtils.logTypeMismatch(Integer::class.java, null, logger)
        CommonUtils.logTypeMismatch(Integer::class.java, "x", logger)
        assertEquals(listOf("DEBUG Hint is not java.lang.Integer", "DEBUG java.lang.String is not java.lang.Integer"), logged)
    }

    @Test
    fun savedStateCreatorGivesEmptyStateOrViewPagerStateAndRejectsASuperState() {
        // A parcel holding only a null super-state reads back as the shared EMPTY_STATE instance.
        val empty = Parcel.obtain().apply { writeParcelable(null, 0); setDataPosition(0) }
        assertSame(AbsSavedState.EMPTY_STATE, SavedStateCreator(1).createFromParcel(empty))
        // A non-null super-state makes creator 1 throw IllegalStateException.
        val full = Parcel.obtain().apply { writeParcelable(AbsSavedState.EMPTY_STATE, 0); setDataPosition(0) }
        assertThrows(IllegalStateException::class.java) { SavedStateCreator(1).createFromParcel(full, javaClass.classLoader) }
        // Written in the order ViewPager.SavedState reads: a super-state, the position, then the
        // adapter state; creator 0 yields position 3.
        val pager = Parcel.obtain().apply { writeParcelable(null, 0); writeInt(3); writeParcelable(null, 0); setDataPosition(0) }
        assertEquals(3, (SavedStateCreator(0).createFromParcel(pager) as ViewPager.SavedState).position)
        // newArray(2) makes an array whose element type is ViewPager.SavedState.
        assertEquals(ViewPager.SavedState::class.java, SavedStateCreator(0).newArray(2).javaClass.componentType)
    }

    @Test
    fun otherRolesBuildSchedulerConfigAndReportTheirResults() {
        // The built config makes VERY_LOW wait for device idle and gives HIGHEST a delta of 1000.
        val scheduler = MultiRoleHelper(0).get() as D0.b_2
        assertEquals(setOf(D0.f_2.DEVICE_IDLE), scheduler.configs.getValue(u0.d_2.VERY_LOW).flags)
        assertEquals(1000L, scheduler.configs.getValue(u0.d_2.HIGHEST).delta)
        assertEquals("SHA-256", (MultiRoleHelper(0).n() as b0.h).digest.algorithm)
        // Cleared so only logs from the two e() calls below are counted.
        ShadowLog.clear()
        // Of the two calls, only code 1 on role 6 logs RESULT_ALREADY_INSTALLED under
        // ProfileInstaller; code 2 on role 0 logs nothing under that tag.
        MultiRoleHelper(0).e(2, null)
        MultiRoleHelper(6).e(1, null)
        assertEquals(listOf("RESULT_ALREADY_INSTALLED"), ShadowLog.getLogsForTag("ProfileInstaller").map { it.msg })
        // Code 7 is expected to cast its argument to Throwable, so a String fails with
        // ClassCastException.
        assertThrows(ClassCastException::class.java) { MultiRoleHelper(0).e(7, "not a throwable") }
        // The role number picks what the same call returns: role 24 gives the app name, 22 the
        // package info, 0 the target SDK as text and 7 an empty string.
        assertEquals("K1", DispatchHelper(24).b(context))
        assertEquals(context.packageName, (DispatchHelper(22).b(context) as android.content.pm.PackageInfo).packageName)
        assertEquals(context.applicationInfo.targetSdkVersion.toString(), DispatchHelper(0).extract(context))
        assertEquals("", DispatchHelper(7).extract(context))
        assertEquals(false, DispatchHelper(0).get())
        assertEquals(5L, DispatchHelper(0).extract(io.sentry.android.core.A_2(5L)))
        // A failed Task yields -1 from role 9's then.
        assertEquals(-1, DispatchHelper(9).then(com.google.android.gms.tasks.Task.forException(IOException())))
    }

    @Test
    fun coroutinePiecesLinkSegmentsReleaseLocksAndStartCoroutines() {
        // Segments link backwards: the first has no prev, the second points to the first and keeps
        // id 1 as a Long.
        val first = SegmentFactory.invoke(0, null)
        val second = app.coroutines.SegmentFactory2.invoke(1, first)
        assertTrue(first.prev == null && second.prev === first && second.id == 1L)
        val job = CancellableJob(Owner())
        // Kind 0 returns Unit and leaves the owner set; after kind 1 the owner is null and the
        // lock can be taken again.
        assertSame(Unit, CancelHandler(job, Owner(), 0).invoke(null))
        assertTrue(job.owner != null && job.lock.tryAcquire())
        CancelHandler(job, Owner(), 1).invoke(IllegalStateException())
        assertTrue(job.owner == null && job.lock.tryAcquire())
        // Adds every result the started coroutine completes with to resultHolder.
        val completion = object : CoroutineBase<Any?> {
            override val context: CoroutineContext = EmptyCoroutineContext
            override fun resumeWith(result: Result<Any?>) {
                resultHolder.add(result)
            }
        }
        // startCoroutine calls create with the receiver and completion; this one returns a
        // coroutine that finishes with a string naming the receiver.
        val block = object : BaseContinuation, Function2<Any?, Any?, Any?> {
            override fun create(receiver: Any?, completion: Continuation<*>): Continuation<Unit> {
                @Suppress("UNCHECKED_CAST")
                return suspend { "ran with $receiver" }.createCoroutine(completion as Continuation<String>)
            }
            override fun invoke(p1: Any?, p2: Any?) = null
        }
        // completion is passed as both receiver and completion, so the single result starts with
        // "ran with ".
        CommonUtils.startCoroutine<Any?>(block, completion, completion)
        assertTrue(resultHolder.single().getOrNull().toString().startsWith("ran with "))
        val failing = object : BaseContinuation, Function2<Any?, Any?, Any?> {
            override fun create(receiver: Any?, completion: Continuation<*>): Continuation<Unit> = throw IllegalStateException("no")
            override fun invoke(p1: Any?, p2: Any?) = null
        }
        // When create throws, startCoroutine rethrows the error and also resumes completion with
        // the failure.
        assertThrows(IllegalStateException::class.java) { CommonUtils.startCoroutine<Any?>(failing, completion, completion) }
        assertTrue(resultHolder.last().isFailure)
        val element = object : CoroutineContext.Element {
            override val key = object : CoroutineContext.Key<CoroutineContext.Element> {}
        }
        // Removing an element's own key gives the empty context; a different key leaves the
        // element unchanged, and so does adding the empty context.
        assertSame(EmptyCoroutineContext, CommonUtils.minusKey(element, element.key))
        assertSame(element, CommonUtils.minusKey(element, object : CoroutineContext.Key<CoroutineContext.Element> {}))
        assertSame(element, CommonUtils.plusContext(element, EmptyCoroutineContext))
    }

    /**
     * Filled only by the completion in the coroutine test; JUnit makes a new instance for each
     * test, so it starts empty.
     */
    private val resultHolder = mutableListOf<Result<Any?>>()

    @Test
    fun downloadProgressIsPostedAsAFraction() {
        ShadowLog.clear()
        // 50 of 200 is 25%, logged under the Download tag.
        ProgressUpdater(ConfigHandler(launch()), 50, 200).run()
        assertEquals(listOf("progress 25%"), ShadowLog.getLogsForTag("Download").map { it.msg })
    }

    @Test
    fun feedbackButtonOpensItsDialogThenPassesTheClickOn() {
        // setup() takes the activity through create, start and resume so a dialog can show.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var clicks = 0
        // A click shows the dialog and then calls the listener set here, which counts it once.
        val button = SentryUserFeedbackButton(activity).apply { setOnClickListener { clicks++ } }
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as n0_2
        assertTrue(dialog.isShowing && clicks == 1)
        // Clicking the first child of the dialog's content view dismisses it.
        dialog.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        assertFalse(dialog.isShowing)
    }
}
