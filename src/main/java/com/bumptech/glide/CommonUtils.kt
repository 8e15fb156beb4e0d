/*
 * Groups unrelated helpers: closing resources while attaching suppressed exceptions, building a
 * random version-4 UUID as 32 characters, boxing primitive Kotlin classes, checking whether
 * tracing is on, starting a coroutine, keeping a saved-account list, building replay view nodes
 * and parsing a domain configuration. The only state the helpers share is the preferences field,
 * read and written by the account and save helpers, plus the cached trace-tag lookup. Any helper
 * that touches preferences does nothing useful until that field has been set, because every access
 * goes through a null-safe call. The view helpers run in a set order: visibility first, then
 * masking only for visible views, then one node type chosen by the view's class.
 */
package com.bumptech.glide

import android.content.SharedPreferences
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.os.Trace
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import continuation.BaseContinuation
import coroutine.CoroutineBase
import dispatch.Dispatching
import domain.ApiDomain
import domain.ApiModel

import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.util.SentryRandom
import io.sentry.util.m_2

import java.io.Closeable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

import org.json.JSONArray
import org.json.JSONObject

import reflection.SuppressedReflection
import replay.ReplayOptions
import sdk.SdkVersion

object CommonUtils {
    /**
     * Attaches exception to e as suppressed, unless both are the same object, which
     * Throwable.addSuppressed rejects. If the version value is missing it counts as 19. Below 19
     * the reflected method is used if it exists; otherwise the exception is silently dropped.
     */
    fun addSuppressedSafely(e: Throwable, exception: Throwable) {
        if (e != exception) {
            val sdkVersion = SdkVersion.value
            if ((if (sdkVersion != null) sdkVersion else 19).toInt() < 19) {
                val addSuppressedMethod = SuppressedReflection.addSuppressedMethod
                if (addSuppressedMethod != null) {
                    addSuppressedMethod.invoke(e, exception)
                    return
                }
                return
            }
            e.addSuppressed(exception)
        }
    }

    /**
     * With no pending error, a failure in close propagates to the caller. With a pending error e,
     * a close failure is attached to e as suppressed and swallowed, so e stays the primary
     * exception.
     */
    fun closeAndSuppress(closeable: Closeable?, e: Throwable?) {
        if (closeable == null) {
            return
        }
        if (e == null) {
            closeable.close()
            return
        }
        try {
            closeable.close()
        } catch (e2: Throwable) {
            addSuppressedSafely(e, e2)
        }
    }

    /**
     * Builds an independent snapshot of the list; a null list gives an empty list instead of null.
     */
    fun copyList(list: CopyOnWriteArrayList<*>?): CopyOnWriteArrayList<Any?> {
        val arrayList = ArrayList<Any?>()
        if (list != null) {
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                arrayList.add(iterator.next())
            }
        }
        return CopyOnWriteArrayList<Any?>(arrayList)
    }

    fun generateUuid(): String {
        val random = SentryRandom.current()
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // Forces the version nibble to 4, so a random byte 0xAB becomes 0x4B.
        bytes[6] = (bytes[6].toInt() and 0xF or 0x40).toByte()
        // Sets the top two bits to 10 for the variant, so 0xFF becomes 0xBF.
        bytes[8] = (bytes[8].toInt() and 0x3F or 0x80).toByte()
        var mostSigBits: Long = 0
        var leastSigBits: Long = 0
        var i: Int = 0
        while (i < 8) {
            // Bytes are packed big-endian; masking with 0xFF stops sign extension of negative
            // bytes from overwriting the higher bits.
            mostSigBits = mostSigBits shl 8 or (bytes[i].toLong() and 0xFF)
            i++
        }
        var i2: Int = 8
        while (i2 < 16) {
            leastSigBits = leastSigBits shl 8 or (bytes[i2].toLong() and 0xFF)
            i2++
        }
        val uuid = UUID(mostSigBits, leastSigBits)
        val hex = m_2.a
        val msb = uuid.mostSignificantBits
        val lsb = uuid.leastSignificantBits
        val chars = CharArray(32)
        // The first 16 hex digits come from the most significant bits
        m_2.a(chars, msb)
        // Each of the last 16 characters takes one 4-bit nibble of lsb, from the highest (bits 63
        // to 60) down to the lowest, and looks it up in the table. The result has 32 characters
        // and no separators.
        chars[16] = hex[(lsb shr 60 and 15.toLong()).toInt()]
        chars[17] = hex[(lsb shr 56 and 15.toLong()).toInt()]
        chars[18] = hex[(lsb shr 52 and 15.toLong()).toInt()]
        chars[19] = hex[(lsb shr 48 and 15.toLong()).toInt()]
        chars[20] = hex[(lsb shr 44 and 15.toLong()).toInt()]
        chars[21] = hex[(lsb shr 40 and 15.toLong()).toInt()]
        chars[22] = hex[(lsb shr 36 and 15.toLong()).toInt()]
        chars[23] = hex[(lsb shr 32 and 15.toLong()).toInt()]
        chars[24] = hex[(lsb shr 28 and 15.toLong()).toInt()]
        chars[25] = hex[(lsb shr 24 and 15.toLong()).toInt()]
        chars[26] = hex[(lsb shr 20 and 15.toLong()).toInt()]
        chars[27] = hex[(lsb shr 16 and 15.toLong()).toInt()]
        chars[28] = hex[(lsb shr 12 and 15.toLong()).toInt()]
        chars[29] = hex[(lsb shr 8 and 15.toLong()).toInt()]
        chars[30] = hex[(lsb shr 4 and 15.toLong()).toInt()]
        chars[31] = hex[(lsb and 15.toLong()).toInt()]
        return String(chars)
    }

    /**
     * Maps a primitive class to its boxed class, so Int::class, whose Java class is named "int",
     * yields java.lang.Integer. Non-primitive classes are returned unchanged. A KClass that is not
     * a ClassBasedDeclarationContainer fails the cast.
     */
    fun toJavaObjectType(kClass: KClass<*>): Class<*> {
        val cls = (kClass as ClassBasedDeclarationContainer).jClass
        if (cls.isPrimitive) {
            when (cls.name) {
                "double" -> return java.lang.Double::class.java
                "int" -> return java.lang.Integer::class.java
                "byte" -> return java.lang.Byte::class.java
                "char" -> return java.lang.Character::class.java
                "long" -> return java.lang.Long::class.java
                "void" -> return java.lang.Void::class.java
                "boolean" -> return java.lang.Boolean::class.java
                "float" -> return java.lang.Float::class.java
                "short" -> return java.lang.Short::class.java
                else -> {
                }
            }
        }
        return cls
    }

    /**
     * Both fields cache the reflected lookups across calls, so the field and method lookups run
     * only while the method is still null.
     */
    var traceTagAppValue: Long = 0
    var isTagEnabledMethod: Method? = null

    fun isTraceEnabled(): Boolean {
        try {
            // The public call is used only while no reflected method has been cached. Only these
            // two linkage errors fall through to reflection.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled()
            }
        } catch (e: NoSuchMethodError) {
        } catch (e2: NoClassDefFoundError) {
        }
        // Fall back to the hidden Trace.isTagEnabled via reflection
        try {
            if (isTagEnabledMethod == null) {
                // The tag is read before the method is looked up. If the method lookup then fails,
                // the tag stays set and the lookup is retried on the next call.
                traceTagAppValue = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
            }
            return isTagEnabledMethod!!.invoke(null, traceTagAppValue) as Boolean
        } catch (e3: Exception) {
            // Errors thrown inside isTagEnabled are unwrapped: runtime exceptions are rethrown as
            // they are, and anything else is wrapped in a RuntimeException. Only lookup or access
            // failures are logged and reported as false.
            if (e3 is InvocationTargetException) {
                val cause = e3.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e3)
            return false
        }
    }

    /**
     * Logs at debug level, for example "java.lang.String is not java.lang.Integer"; when obj is
     * null, "Hint" takes the place of its class name.
     */
    fun logTypeMismatch(cls: Class<*>, obj: Any?, iLogger: ILogger) {
        val objArr: Array<Any?> = arrayOf(if (obj != null) obj.javaClass.canonicalName else "Hint", cls.canonicalName)
        iLogger.log(SentryLevel.DEBUG, "%s is not %s", *objArr)
    }

    fun plusContext(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
        return element + context
    }

    /**
     * Only works for a single element: it returns the empty context when the keys match and the
     * element itself otherwise.
     */
    fun minusKey(
        element: CoroutineContext.Element,
        key2: CoroutineContext.Key<*>
    ): CoroutineContext {
        return if (element.key == key2) EmptyCoroutineContext else element
    }

    fun <T> startCoroutine(
        function2: Function2<*, *, *>,
        receiver: CoroutineBase<*>,
        completion: CoroutineBase<in T>
    ) {
        // Creates the continuation from the receiver and completion, wraps it with its
        // interceptor, then resumes it with Unit through the cancellable dispatch path.
        try {
            val continuation = (function2 as BaseContinuation).create(receiver, completion).intercepted()
            Dispatching.resumeCancellable(Unit, continuation)
        } catch (th: Throwable) {
            // A failure while creating or dispatching is reported to completion as a failed result
            // and then rethrown to the caller as well.
            completion.resumeWith(Result.failure(th))
            throw th
        }
    }

    /**
     * Must be set before the account and save helpers do anything; while it is null, reads fall
     * back to "[]" and writes are skipped.
     */
    var preferences: SharedPreferences? = null

    fun saveAccount(accountType: Int, map: Map<String, *>) {
        val sharedPreferences = preferences
        val string: String? = sharedPreferences?.getString("save_accounts", "[]")
        // Both a missing value and an empty stored value are treated as an empty array, and
        // unparseable JSON also falls back to an empty array.
        val saved: String = if (string != null && string.length != 0) string else "[]"
        val accounts: JSONArray = try {
            JSONArray(saved)
        } catch (e: Exception) {
            JSONArray()
        }
        val account = JSONObject(map)
        account.put("accountType", accountType)
        val updated = JSONArray()
        // The new account goes first, older entries with the same username are dropped
        updated.put(account)
        val userName2: Any? = map["username"]
        val userName: String? = if (userName2 != null) userName2.toString() else null

        // Keeps older entries whose username differs from the new one, in their original order.
        // For example, with [a, b] stored, saving a gives [new a, b]. Entries that are not JSON
        // objects are dropped.
        repeat(accounts.length()) { index ->
            val existing = accounts.optJSONObject(index)
            if (existing != null && existing.optString("username") != userName) {
                updated.put(existing)
            }
        }

        saveString("save_accounts", updated.toString())
    }

    /**
     * Keeps every stored object whose "username" differs from userId. A missing username reads as
     * an empty string, so that entry is removed only when userId is empty.
     */
    fun removeAccount(userId: String?) {
        val sharedPreferences = preferences
        val str: String? = sharedPreferences?.getString("save_accounts", "[]")
        val saved: String = if (str != null && str.length != 0) str else "[]"
        val accounts: JSONArray = try {
            JSONArray(saved)
        } catch (e: Exception) {
            JSONArray()
        }
        val remaining = JSONArray()
        repeat(accounts.length()) { index ->
            val account = accounts.optJSONObject(index)
            if (account != null && account.optString("username") != userId) {
                remaining.put(account)
            }
        }

        saveString("save_accounts", remaining.toString())
    }

    /**
     * Returns whether the view is visible together with its global visible rect. A rect is
     * returned even when getGlobalVisibleRect reports false.
     */
    private fun visibilityOf(view: View, isAttached: Boolean): Pair<Boolean, Rect?> {
        // A detached view, or one whose window is hidden, reports not visible with no rect.
        if (isAttached && view.windowVisibility == View.VISIBLE) {
            // The view is hidden if it or any ancestor is transparent or not visible
            var asView: Any? = view
            // The walk stops at the first parent that is not a View, which is the top of the view
            // tree.
            while (asView is View) {
                // Transition alpha exists only from API 29, so on older versions it counts as
                // fully opaque.
                val alpha = if (Build.VERSION.SDK_INT >= 29) asView.transitionAlpha else 1.0f
                if (asView.alpha <= 0.0f || alpha <= 0.0f || asView.visibility != View.VISIBLE) {
                    return Pair(false, null)
                }
                asView = asView.parent
            }
            val rect = Rect()
            val visible = view.getGlobalVisibleRect(rect, Point())
            return Pair(visible, rect)
        }
        return Pair(false, null)
    }

    /**
     * Checks in this order: a string tag containing "sentry-unmask", the privacy tag "unmask", a
     * string tag containing "sentry-mask", the privacy tag "mask", then the class lists. String
     * tags are matched without regard to case. The tag matches call onPrivacyTagMatched, but
     * class-list matches do not.
     */
    private fun maskFlag(view: View, options: ReplayOptions): Boolean {
        val tag = view.tag
        val tagText: String? = if (tag is String) tag else null
        if (tagText != null) {
            val lowerTag = tagText.lowercase(Locale.ROOT)
            if (lowerTag.contains("sentry-unmask", false)) {
                options.onPrivacyTagMatched()
                return false
            }
        }
        if (view.getTag(R.id.sentry_privacy) != "unmask") {
            val tag2 = view.tag
            val tagText2: String? = if (tag2 is String) tag2 else null
            if (tagText2 != null) {
                val lowerTag2 = tagText2.lowercase(Locale.ROOT)
                if (lowerTag2.contains("sentry-mask", false)) {
                    options.onPrivacyTagMatched()
                    return true
                }
            }
            if (view.getTag(R.id.sentry_privacy) != "mask") {
                // The whole superclass chain is searched in the unmask list before the mask list
                // is checked. So a TextView is unmasked when the unmask list holds
                // android.widget.TextView, even if the mask list holds android.view.View. Names
                // must match exactly, and a view that matches neither list is not masked.
                val unmaskClasses = options.unmaskViewClasses as CopyOnWriteArraySet<String>
                var cls: Class<*>? = view.javaClass
                while (cls != null) {
                    if (unmaskClasses.contains(cls.name)) {
                        return false
                    }
                    cls = cls.superclass
                }
                val maskClasses = options.maskViewClasses as CopyOnWriteArraySet<String>
                var cls2: Class<*>? = view.javaClass
                while (cls2 != null) {
                    if (maskClasses.contains(cls2.name)) {
                        return true
                    }
                    cls2 = cls2.superclass
                }
                return false
            }
            options.onPrivacyTagMatched()
            return true
        }
        options.onPrivacyTagMatched()
        return false
    }

    fun createViewNode(
        view: View,
        parent: io.sentry.android.replay.viewhierarchy.g_2?,
        options: ReplayOptions
    ): io.sentry.android.replay.viewhierarchy.g_2 {
        val isAttachedToWindow = view.isAttachedToWindow
        val visibilityOf = visibilityOf(view, isAttachedToWindow)
        val visible = visibilityOf.first
        val rect = visibilityOf.second
        // Masking is evaluated only for visible views, so onPrivacyTagMatched is never called for
        // hidden ones.
        val masked = visible && maskFlag(view, options)
        if (view is TextView) {
            val layout = view.layout
            val textLayout = if (layout != null) cn.thinkingdata.analytics.tasks.a_2(layout, 22) else null
            // OR-ing with 0xFF000000 forces full alpha, so 0x00336699 becomes 0xFF336699.
            val textColor = view.currentTextColor or -16777216
            val paddingLeft = view.totalPaddingLeft
            // If totalPaddingTop throws a NullPointerException, the extended top padding is used
            // instead.
            val paddingTop = try {
                view.totalPaddingTop
            } catch (e: NullPointerException) {
                view.extendedPaddingTop
            }
            val width = view.width
            val height = view.height
            // The node's elevation is the parent's c value plus the view's own elevation; a view
            // with no parent starts from 0.
            val parentElevation = if (parent != null) parent.c else 0.0f
            val elevation = view.elevation + parentElevation
            return io.sentry.android.replay.viewhierarchy.f_2(
                textLayout, textColor, paddingLeft, paddingTop, width, height, elevation, parent, masked, rect
            )
        }
        if (view is ImageView) {
            val width = view.width
            val height = view.height
            val elevation = (if (parent != null) parent.c else 0.0f) + view.elevation
            val imageMasked: Boolean
            if (masked) {
                // Simple shape or color drawables and tiny bitmaps are not masked
                val drawable = view.drawable
                // A masked image stays masked only for drawables other than inset, color, vector
                // and gradient, and other than small bitmaps. A bitmap is masked only if it is
                // present, not recycled and larger than 10 in both sides, so 11x11 is masked but
                // 10x200 is not. A view with no drawable is never masked.
                imageMasked = if (drawable != null) {
                    if (drawable is InsetDrawable || drawable is ColorDrawable || drawable is VectorDrawable
                        || drawable is GradientDrawable
                    ) {
                        false
                    } else if (drawable is BitmapDrawable) {
                        val bitmap = drawable.bitmap
                        !(bitmap == null || bitmap.isRecycled || bitmap.height <= 10 || bitmap.width <= 10)
                    } else {
                        true
                    }
                } else {
                    false
                }
            } else {
                imageMasked = false
            }
            return io.sentry.android.replay.viewhierarchy.e_2(width, height, elevation, parent, imageMasked, rect)
        }
        // Views that are neither text nor image views get a plain node, which keeps the masked
        // flag as computed.
        val width = view.width
        val height = view.height
        val elevation = (if (parent != null) parent.c else 0.0f) + view.elevation
        return io.sentry.android.replay.viewhierarchy.d_2(width, height, elevation, parent, masked, rect)
    }

    fun setFlutterCacheImported() {
        // Writes through apply, which does not block on the disk write. Nothing happens while
        // preferences is null.
        preferences?.edit()?.putBoolean("isFlutterCacheImported", true)?.apply()
    }

    fun saveString(key: String?, value: String?) {
        // Also a no-op when preferences is null. Passing a null value removes the key.
        preferences?.edit()?.putString(key, value)?.apply()
    }

    /**
     * Any exception while parsing, such as malformed JSON, is printed and yields a model with four
     * empty lists. A missing array gives an empty list for that field only.
     */
    fun parseDomains(jsonStr: String?): ApiModel {
        return try {
            val obj = JSONObject(jsonStr)

            val apiDomains = mutableListOf<ApiDomain>()
            val wsDomains = mutableListOf<ApiDomain>()
            val configDomains = mutableListOf<String>()
            val h5Domains = mutableListOf<ApiDomain>()

            // api_domain
            obj.optJSONArray("api_domain")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped. A missing "url" gives a null url,
                    // and a missing "sort" gives null rather than 0, while a non-numeric "sort"
                    // gives 0.
                    val item = arr.optJSONObject(i) ?: continue
                    apiDomains.add(
                        ApiDomain(
                            url = item.optString("url", null),
                            sort = if (item.has("sort")) item.optInt("sort") else null
                        )
                    )
                }
            }

            // ws_domain
            obj.optJSONArray("ws_domain")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    wsDomains.add(
                        ApiDomain(
                            url = item.optString("url", null),
                            sort = if (item.has("sort")) item.optInt("sort") else null
                        )
                    )
                }
            }

            // config_domain
            obj.optJSONArray("config_domain")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // A missing or null entry reads as an empty string, so empty entries are never
                    // added to the list.
                    val item = arr.optString(i)
                    if (item.isNotEmpty()) configDomains.add(item)
                }
            }

            // h5_domain
            obj.optJSONArray("h5_domain")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    h5Domains.add(
                        ApiDomain(
                            url = item.optString("url", null),
                            sort = if (item.has("sort")) item.optInt("sort") else null
                        )
                    )
                }
            }

            ApiModel(
                apiDomain = apiDomains,
                wsDomain = wsDomains,
                configDomain = configDomains,
                h5Domain = h5Domains
            )
        } catch (e: Exception) {
            e.printStackTrace()
            ApiModel(
                apiDomain = emptyList(),
                wsDomain = emptyList(),
                configDomain = emptyList(),
                h5Domain = emptyList()
            )
        }
    }
}
