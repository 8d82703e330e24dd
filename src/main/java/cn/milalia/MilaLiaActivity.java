/*
 * Keeps one page orientation in a static field that every instance shares. onCreate requests
 * portrait or landscape only when the stored value matches one of them. Any other value, including
 * the initial ORIENTATION_UNDEFINED, leaves the orientation untouched. When the class is loaded,
 * the static block passes MilaLiaUIShell to setShell once.
 */
package cn.milalia;

import android.content.res.Configuration;

import cn.milalia.framework.FakeActivity;

public class MilaLiaActivity extends FakeActivity {

    private static int orientation = Configuration.ORIENTATION_UNDEFINED;

    static {
        setShell(MilaLiaUIShell.class);
    }

    public static int getPageOrientation() {
        return orientation;
    }

    public static void setOrientation(int value) {
        orientation = value;
    }

    @Override
    public void onCreate() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            requestPortraitOrientation();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestLandscapeOrientation();
        }
    }

}
