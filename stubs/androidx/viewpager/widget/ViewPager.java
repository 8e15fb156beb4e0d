// Stand-in for androidx.viewpager's ViewPager, for its saved state only: the served SavedState's
// (Parcel, ClassLoader) constructor is package-private, and SavedStateCreator calls it from R.
package androidx.viewpager.widget;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public class ViewPager {
    public static class SavedState extends AbsSavedState {
        public final int position;
        public final Parcelable adapterState;

        public SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            position = in.readInt();
            adapterState = in.readParcelable(loader);
        }
    }
}
