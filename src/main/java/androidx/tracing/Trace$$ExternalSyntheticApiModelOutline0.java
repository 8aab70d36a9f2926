/*
 * Groups static helpers that each wrap one Android platform or media3 call, either building an
 * object (job trigger content URI, surface transaction, sync group, class loader) or applying one
 * setting to a passed object; they share no state, so they can be called in any order.
 */
package androidx.tracing;

import android.app.job.JobInfo;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.session.MediaSessionService;
import androidx.media3.ui.DefaultTimeBar;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int goes straight through as the trigger's flags.
     */
    public static JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    /**
     * Classes are looked up in the given path before the parent loader.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void m_2() {
    }

    /**
     * Decodes that later use these options prefer this color space.
     */
    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * The int is passed as the stop-foreground flags.
     */
    public static void m(MediaSessionService mediaSessionService, int i) {
        mediaSessionService.stopForeground(i);
    }

    /**
     * The list is handed over as the bar's gesture exclusion rectangles.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m$1() {
    }
}
