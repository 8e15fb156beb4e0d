// Stand-in for androidx.activity's ComponentActivity: the served one has no static field a, which
// ReportCallback reads before it reports the activity fully drawn.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    public static int a;
}
