/*
 * Static helper that constructs a ShortcutInfo.Builder for the given context and shortcut id.
 */
package androidx.core.graphics;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public final class Api25Calls {
    public static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    public static void m() {
    }
}
