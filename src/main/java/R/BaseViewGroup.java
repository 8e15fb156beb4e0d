/*
 * Abstract ViewGroup base whose constructor hands a null Context to ViewGroup.
 */
package R;

import android.view.ViewGroup;

public abstract class BaseViewGroup extends ViewGroup {
    public static final int value = 0;

    protected BaseViewGroup() {
        super(null);
    }
}
