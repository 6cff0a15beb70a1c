package androidx.core.graphics;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public final /* synthetic */ class Api25Calls {
    /**
     * Callers must be on API 25 or later, where ShortcutInfo exists.
     */
    public static /* synthetic */ ShortcutInfo.Builder m(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    public static /* synthetic */ void m() {
    }
}
