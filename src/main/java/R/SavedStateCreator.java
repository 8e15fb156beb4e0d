/*
 * Parcelable creator for two saved-state types, chosen by the kind given at construction. Kind 0
 * rebuilds a ViewPager.SavedState from the parcel. Any other kind yields the shared
 * AbsSavedState.EMPTY_STATE. Both createFromParcel overloads and newArray switch on the same kind,
 * so one instance always creates and sizes arrays of a single type.
 */
package R;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;
import androidx.viewpager.widget.ViewPager;

public final class SavedStateCreator
        implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 0:
                return new ViewPager.SavedState(parcel, null);
            default:
                // Only a parcel whose leading parcelable is null is accepted. Anything else
                // throws, so this branch can only return the shared empty state.
                Parcelable readParcelable = parcel.readParcelable(null);
                if (readParcelable == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                throw new IllegalStateException("superState must be null");
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new ViewPager.SavedState[size];
            default:
                return new AbsSavedState[size];
        }
    }

    @Override // android.os.Parcelable.ClassLoaderCreator
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (kind) {
            case 0:
                // Same as the one-argument overload, except the supplied class loader is passed
                // through instead of null.
                return new ViewPager.SavedState(parcel, classLoader);
            default:
                Parcelable readParcelable = parcel.readParcelable(classLoader);
                if (readParcelable == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                throw new IllegalStateException("superState must be null");
        }
    }
}
