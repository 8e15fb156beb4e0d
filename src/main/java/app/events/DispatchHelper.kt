/*
 * Collects many small callbacks in one class, and the constructor value kind chooses what each
 * shared interface method does, so an instance behaves only as the kind its caller passed. Data
 * flows in through these methods: database rows become transport records, error events are kept or
 * dropped, and package, device and bitmap facts are read with failures turned into null. The
 * sign-in chain is the only place the calls depend on each other: kind 3 starts a forced ID token
 * fetch whose listener is a new kind 4 instance. That listener sends the token to the web page
 * through DebugMetaHolder.loginCallback and then clears that shared field.
 */
package app.events

import dialogs.LoadingDialog
import priority.PriorityCodes
import suppliers.ValueSupplier
import transport.TransportInfo
import app.webview2.DebugMetaHolder
import app.webview2.NativeBridge

import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.core.app.FrameMetricsAggregator

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.firebase.platforminfo.LibraryVersionComponent

import io.sentry.G_2
import io.sentry.J2
import io.sentry.L1
import io.sentry.T2
import io.sentry.a2
import io.sentry.android.core.A_2
import io.sentry.android.core.L_2
import io.sentry.protocol.u_2
import io.sentry.v0_2
import io.sentry.w1_2
import io.sentry.w2

import java.util.Timer

/**
 * kind is fixed at construction. Methods that branch on it fall through to an else branch for any
 * value they do not list, so an unexpected kind still gets a result instead of failing.
 */
class DispatchHelper(@JvmField val kind: Int) : DatabaseFunction, w2, OnCompleteListener<Any?>, LibraryVersionComponent.VersionExtractor<Context>, Continuation<Any?, Any?>, ValueSupplier, v0_2, io.sentry.util.d_2, w1_2, io.sentry.android.core.cache.b_2 {
    override fun a(options: T2) {}

    override fun apply(obj: Any?): Any? {
        val db = obj as SQLiteDatabase
        // The join with events returns only transport contexts that have at least one event, and
        // distinct keeps each such context once however many events point at it.
        val rawQuery = db.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", emptyArray<String>())
        val list = ArrayList<TransportInfo>()
        try {
            while (rawQuery.moveToNext()) {
                val builder = TransportInfo.builder()
                builder.setBackendName(rawQuery.getString(1))
                // The stored integer column is mapped back through PriorityCodes.fromInt, so the
                // value written for a priority must round-trip through that mapping.
                builder.priority = PriorityCodes.fromInt(rawQuery.getInt(2))
                val string2 = rawQuery.getString(3)
                // A null extras column stays null, and any other value is decoded as Base64 into
                // bytes.
                builder.extras = string2?.let { Base64.decode(it, Base64.DEFAULT) }
                list.add(builder.build())
            }
        } finally {
            // The cursor is closed in finally, so it is released even when a row fails to convert;
            // a query with no rows returns an empty list.
            rawQuery.close()
        }
        return list
    }

    override fun c(): Any? {
        return null
    }

    // Returns the event to send it, or null to drop it.
    override fun d(event: a2, hint: G_2): a2? {
        val exceptions = event.d()?.let { it as List<u_2> } ?: emptyList()
        val firstException = exceptions.firstOrNull()
        val mechanism = firstException?.f

        val mechanismType = mechanism?.a
        // An event counts as an ANR only when the first exception's mechanism type is "ANR",
        // compared without case. An event with no exceptions is never treated as an ANR.
        val isAnrValue = (mechanismType?.equals("ANR", ignoreCase = true) == true)

        val crashNotNeeded = if (isAnrValue) {
            val needCrash = event.b.d()?.k
            // Only a k value of exactly false marks the ANR as not needed; null or true keep it in
            // play.
            needCrash == false
        } else {
            false
        }

        val throwable = event.a()
        val message = throwable?.message ?: ""

        val frameModules = LinkedHashSet<String>()
        val frameFunctions = LinkedHashSet<String>()
        for (exceptionItem in exceptions) {
            val stacktrace = exceptionItem.e
            val frames = stacktrace?.a
            frames?.forEach { frame ->
                frame.e?.let { frameModules.add(it) }
                frame.f?.let { frameFunctions.add(it) }
            }
        }

        // Modules are matched by substring, so any frame module inside either listed package
        // counts as app code.
        val hasAppFrame = frameModules.any { it.contains("com.jalvenix.k1_browser", false) || it.contains("com.app.k1.game", false) }

        val hasGameFunction: Boolean = frameFunctions.any { it.contains("com.app.k1.game", false) }

        val dataSignal = mechanism?.f?.get("signal")?.toString()
        val dataName = mechanism?.f?.get("name")?.toString()
        val metaName = mechanism?.e?.get("name")?.toString()
        val signalNames = listOf(dataSignal, dataName, metaName,
            firstException?.a
        ).filterNotNull()
        val signalText = signalNames.joinToString()

        val metaNumber = mechanism?.e?.get("number")?.toString()
        val signalNumbers = listOf(dataSignal, metaNumber).filterNotNull()
        val signalNumber = signalNumbers.joinToString()

        // signalNumber is joined with ", ", so it equals "11" only when exactly one of signal and
        // number is present. For example, signal null and number "11" gives "11" and matches,
        // while "x" and "11" gives "x, 11" and does not.
        val isSegv = signalText.contains("SIGSEGV", ignoreCase = true) || signalNumber == "11"

        val isAbort = signalText.contains("SIGABRT", ignoreCase = true) || signalNumber == "6"

        val isNativeCrash = isSegv || isAbort

        // crashNotNeeded can only be true for an ANR, so this test drops exactly the ANRs flagged
        // above and lets every other event through to the checks below.
        if (!isAnrValue || !crashNotNeeded) {
            // Two specific ANR kinds are dropped: those with a SentryFrameMetricsCollector frame,
            // and those with a TranMultiLink frame whose event.v mentions WebViewActivity.
            if (isAnrValue && frameModules.any { it.contains("SentryFrameMetricsCollector", false) }) {
                return null
            }

            if (isAnrValue && frameModules.any { it.contains("com.transsion.hubcore.net.TranMultiLink", false) }) {
                val st = event.v
                if (st != null && st.contains("WebViewActivity", false)) {
                    return null
                }
            }

            // To be sent, an event must either have no exceptions or show app code or a native
            // signal, and a native crash needs a game function frame. For example, a SIGSEGV whose
            // frames contain no game function is dropped, while the same crash with one is kept. A
            // message containing both "GoogleApi" and "null object reference" is always dropped.
            if ((exceptions.isEmpty() || hasAppFrame || hasGameFunction || isNativeCrash)
                && (!isNativeCrash || hasGameFunction)
                && (!message.contains("GoogleApi", false) || !message.contains(
                    "null object reference",
                    false
                ))
            ) {
                return event
            }
        }

        return null
    }

    override fun extract(context: Context): String? {
        // Kinds 5, 6 and 7 pick their own FirebaseCommonRegistrar function, and every other kind
        // uses a.
        return when (kind) {
            5 -> {
                FirebaseCommonRegistrar.c(context)
            }

            6 -> {
                FirebaseCommonRegistrar.b(context)
            }

            7 -> {
                FirebaseCommonRegistrar.d(context)
            }

            else -> {
                FirebaseCommonRegistrar.a(context)
            }
        }

    }

    override fun f(): Any? {
        return when (kind) {
            // Kinds 14 and 15 both return J2.empty().
            14 -> {
                J2.empty()
            }

            17 -> {
                L1()
            }

            18 -> {
                // 8 random bytes with the high nibble of byte 6 set to 4, read as a long and written into 16 chars
                val random = io.sentry.util.SentryRandom.current()
                val bytes = ByteArray(8)
                random.nextBytes(bytes)
                bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x40).toByte()

                val buffer = java.nio.ByteBuffer.wrap(bytes)
                val value = buffer.getLong()

                val chars = CharArray(16)
                io.sentry.util.m_2.a(chars, value)
                String(chars)
            }

            20 -> {
                FrameMetricsAggregator()
            }

            27 -> {
                try {
                    // split always yields at least one element, so split[0] is the first word of
                    // the model: "Pixel 7" gives "Pixel", and an empty model gives an empty
                    // string.
                    val split = Build.MODEL.split(" ")
                    split[0]
                } catch (e: Throwable) {
                    null
                }
            }

            15 -> {
                J2.empty()
            }

            else -> {
                // Every unlisted kind gets a new Timer; passing true runs its thread as a daemon,
                // so it does not keep the process alive.
                Timer(true)
            }
        }
    }

    override fun get(): Any? {
        var needsWorkaround = false
        // The probe runs only on API 34; every other version returns false without creating a
        // bitmap.
        if (Build.VERSION.SDK_INT == 34) {
            val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)
            // A null copy means a 1x1 bitmap could not be copied into hardware memory, and that
            // result is what sets the workaround flag.
            val copy = bitmap.copy(Bitmap.Config.HARDWARE, false)
            // The source is recycled before the check because only the copy's presence matters;
            // the copy itself is recycled once the result is logged.
            bitmap.recycle()
            if (copy == null) {
                needsWorkaround = true
            }
            if (Log.isLoggable("GainmapWorkaroundCalc", Log.VERBOSE)) {
                Log.v("GainmapWorkaroundCalc", "calculateNeedsGainmapDecodeWorkaround=" + needsWorkaround)
            }
            copy?.recycle()
        }
        return needsWorkaround
    }

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {

        if (kind == 2) {
            if (task.isSuccessful) {
                // On success a non-empty token is saved to preferences under "firebaseToken"; a
                // failed task or an empty token is ignored. loginCallback is left untouched on
                // this path.
                var mFirebaseToken = task.result as String?
                if (mFirebaseToken != null && mFirebaseToken.length != 0) {
                    com.bumptech.glide.CommonUtils.preferences
                        ?.edit()
                        ?.putString("firebaseToken", mFirebaseToken)
                        ?.apply()
                }
            }
            return
        } else if (kind == 3) {
            if (task.isSuccessful) {
                val currentUser = FirebaseAuth.getInstance().currentUser
                // Passing true forces a fresh ID token. loginCallback is kept, not cleared, so the
                // kind 4 listener can still report to it; if there is no current user, nothing is
                // chained and the callback stays set.
                currentUser?.getIdToken(true)?.addOnCompleteListener(DispatchHelper(4) as OnCompleteListener<GetTokenResult>)
            } else {
                // Failure codes separate the steps: -2 for sign-in, -3 for an empty token and -4
                // for a failed token fetch.
                DebugMetaHolder.loginCallback?.reportFailure(-2, task.exception?.localizedMessage ?: "Firebase signInWithCredential failed")
                DebugMetaHolder.loginCallback = null
            }
            return
        } else if (task.isSuccessful) {
            val result = task.result as GetTokenResult?
            val idToken = result?.token
            if (idToken != null && idToken.length != 0) {
                DebugMetaHolder.loginCallback?.let {
                    // The dialog is closed before the page is told of success, so the page does
                    // not get the result while the loading dialog is still showing.
                    val dialog = it.loadingDialog as LoadingDialog
                    if (dialog.isShowing) {
                        // If dismiss fails, the error is dropped and the success message is still
                        // sent.
                        try {
                            dialog.dismiss()
                        } catch (e: Throwable) {
                        }
                    }
                    L_2.d("GoogleLoginHelper", "onSuccess")
                    val pair = arrayOf<Pair<String, Any>>(
                        "isSuccess" to true,
                        "idToken" to idToken
                    )
                    // The page receives a map with isSuccess true and the token under idToken.
                    val params = mapOf(*pair)
                    (it.bridge as NativeBridge).callJs(
                        "nativeGoogleSignInSuccess",
                        params
                    )
                }
            } else {
                DebugMetaHolder.loginCallback?.let {
                    it.reportFailure(-3, "Firebase IdToken is null")
                }
            }
        } else {
            DebugMetaHolder.loginCallback?.let {
                it.reportFailure(
                    -4,
                    task.exception?.localizedMessage ?: "Firebase getIdToken failed"
                )
            }
        }
        // Every path through the token branch, whether success, empty token or failure, clears the
        // callback, so it cannot receive a second result.
        DebugMetaHolder.loginCallback = null
    }

    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            9 -> {
                // Kind 9 uses FcmBroadcastProcessor.d, and every other kind uses c.
                FcmBroadcastProcessor.d(task)
            }

            else -> {
                FcmBroadcastProcessor.c(task)
            }
        }
    }

    override fun extract(obj: Any?): Long? {
        // A value that is not an A_2 makes the cast throw ClassCastException, not return null.
        return (obj as A_2).d
    }

    override fun b(context: Context): Any? {
        return when (kind) {
            25 -> {
                try {
                    val pm = context.packageManager
                    // Kinds 25 and 22 use the flags objects that PackageManager offers from API
                    // 33; if the lookup fails on any device, the Throwable catch returns null.
                    pm.getApplicationInfo(context.packageName, PackageManager.ApplicationInfoFlags.of(0))
                } catch (th: Throwable) {
                    null
                }
            }

            22 -> {
                try {
                    val pm = context.packageManager
                    pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
                } catch (th: Throwable) {
                    null
                }
            }

            23 -> {
                try {
                    val pm = context.packageManager
                    // Kind 23 does the same lookup as kind 22 but uses the plain integer flag
                    // form.
                    pm.getPackageInfo(context.packageName, 0)
                } catch (th: Throwable) {
                    null
                }
            }

            24 -> {
                try {
                    val applicationInfo = context.applicationInfo
                    val labelRes = applicationInfo.labelRes
                    // labelRes 0 means the app has no label resource, so the label falls back to
                    // the non-localized label and then to PackageManager; otherwise the resource
                    // string is read.
                    if (labelRes == 0) {
                        applicationInfo.nonLocalizedLabel?.toString()
                            ?: context.packageManager.getApplicationLabel(applicationInfo).toString()
                    } else {
                        context.getString(labelRes)
                    }
                } catch (th: Throwable) {
                    null
                }
            }

            else -> {
                try {
                    val packageManager = context.packageManager
                    // GET_META_DATA asks for the returned ApplicationInfo to include the manifest
                    // metadata bundle. Like the other kinds, any failure returns null.
                    packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    )
                } catch (th: Throwable) {
                    null
                }
            }
        }
    }
}
