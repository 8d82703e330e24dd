package cn.milalia;

import cn.milalia.framework.FakeActivity;

public class MilaLiaActivity extends FakeActivity {

    private static int orientation = 0;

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
        if (orientation == 1) {
            requestPortraitOrientation();
        } else if (orientation == 2) {
            requestLandscapeOrientation();
        }
    }

}
