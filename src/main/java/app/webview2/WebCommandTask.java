/*
 * Runnable that carries out one NativeBridge command, chosen by mode. Modes 0 and 1 load the
 * payload as a URL in the bridge's WebView. Any mode above 2 evaluates it as JavaScript. Mode 2
 * decodes a base64 image, saves it as a PNG under a Pictures subfolder, then calls the page's
 * nativeSaveImgResult through callJs with a success flag. The two-argument constructor always
 * selects mode 2.
 */
package app.webview2;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class WebCommandTask implements Runnable {
    public final String payload;
    public final NativeBridge host;
    public final int mode;

    public WebCommandTask(NativeBridge nativeBridge, String payload, int mode) {
        this.mode = mode;
        this.host = nativeBridge;
        this.payload = payload;
    }

    public WebCommandTask(String payload, NativeBridge nativeBridge) {
        this.mode = 2;
        this.payload = payload;
        this.host = nativeBridge;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                host.webView.loadUrl(payload);
                break;
            case 1:
                host.webView.loadUrl(payload);
                break;
            case 2:
                // Saves the base64 image payload as a PNG and reports the outcome to the page
                String data = payload;
                NativeBridge nativeBridge = host;
                // Becomes true only once the try block finishes without an exception and with an
                // output stream written. Every other path reports false.
                Boolean bool = Boolean.FALSE;
                try {
                    // Splits on commas and decodes only the last piece. So
                    // data:image/png;base64,AAA decodes AAA, and a bare base64 string is decoded
                    // whole. Invalid base64 throws IllegalArgumentException, which the catch below
                    // turns into a false result.
                    byte[] decode = Base64.decode(CollectionsKt.last(StringsKt.split(data, new String[]{","}, false, 0)), Base64.DEFAULT);
                    // The millisecond timestamp gives each save made in a different millisecond
                    // its own file name.
                    String fileName = "k1_" + System.currentTimeMillis() + ".png";
                    OutputStream outputStream = null;
                    // API 29 and up insert a MediaStore image entry with a relative path and write
                    // through the content resolver, skipping the permission check. Older versions
                    // write straight to the public Pictures directory.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_display_name", fileName);
                        contentValues.put("mime_type", "image/png");
                        contentValues.put("relative_path", "Pictures/K1App");
                        Uri insert = nativeBridge.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        // A null insert result leaves outputStream null, so nothing is written and
                        // failure is reported.
                        if (insert != null) {
                            outputStream = nativeBridge.activity.getContentResolver().openOutputStream(insert);
                        }
                    } else if (ContextCompat.checkSelfPermission(nativeBridge.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        // Without the write permission, it requests it with code 1001, reports
                        // failure at once and returns. Nothing here retries the save after a
                        // grant.
                        ActivityCompat.requestPermissions(nativeBridge.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1001);
                        nativeBridge.callJs("nativeSaveImgResult", MapsKt.mapOf(new Pair<>("success", bool)));
                        return;
                    } else {
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "K1App");
                        if (!file.exists()) {
                            // If the folder cannot be made, the stream constructor below throws
                            // and failure is reported.
                            file.mkdirs();
                        }
                        File imageFile = new File(file, fileName);
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        // The file stream is wrapped by the Sentry file-instrumentation factory
                        // before writing.
                        outputStream = SentryFileOutputStream.Factory.create(fileOutputStream, imageFile);
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.write(decode);
                        } catch (Throwable th) {
                            // On a write error the stream and error go to closeAndSuppress, then
                            // the error is rethrown. A Throwable that is not an Exception escapes
                            // the outer catch and skips the result call.
                            com.bumptech.glide.CommonUtils.INSTANCE.closeAndSuppress(outputStream, th);
                            throw th;
                        }
                        outputStream.close();
                    }
                    bool = outputStream != null;
                } catch (Exception e) {
                    // Exceptions are only printed; the page still gets the result call below.
                    e.printStackTrace();
                }
                nativeBridge.callJs("nativeSaveImgResult", MapsKt.mapOf(new Pair<>("success", bool)));
                return;
            default:
                // A null callback means the script's return value is discarded.
                host.webView.evaluateJavascript(payload, null);
                break;
        }
    }
}
