/*
 * Holds a fixed list of web browser package names, filled once in the static initializer in a set
 * order; the list is shared and can be changed by any caller.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class BrowserPackages {
    static final List<String> browserPackages = new ArrayList();

    static {
        browserPackages.add("com.sec.android.app.sbrowser");
        browserPackages.add("com.android.chrome");
        browserPackages.add("com.android.browser.provider");
        browserPackages.add("com.android.browser");
        browserPackages.add("org.mozilla.firefox");
        browserPackages.add("com.opera.mini.native");
        browserPackages.add("com.UCMobile.intl");
        browserPackages.add("com.microsoft.emmx");
    }
}
