/*
 * Makes an activity draw behind the system bars and keeps one view's content clear of the bars,
 * the display cutout and the IME. It does this by adding the current insets to fixed base padding
 * each time insets are dispatched.
 */
package vip.thatiam.rfs;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

/** Pads an activity view by the system bar, display cutout and IME insets. */
final class WindowInsetsPolicy {
    private WindowInsetsPolicy() {
    }

    /** Draws {@code activity} edge to edge and pads {@code view} by its base padding plus insets. */
    static void attach(
        @NonNull Activity activity,
        @NonNull View view,
        int left,
        int top,
        int right,
        int bottom) {
        // Turns off the framework's own fitting, so the padding set below is what keeps content
        // out from under the bars.
        activity.getWindow().setDecorFitsSystemWindows(false);
        view.setPadding(left, top, right, bottom);
        // The base values are captured once, so each dispatch recomputes the padding instead of
        // adding to padding already applied. The insets are returned unconsumed, so descendants
        // still receive them.
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            Insets systemInsets = insets.getInsets(
                WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
            target.setPadding(
                left + systemInsets.left,
                top + systemInsets.top,
                right + systemInsets.right,
                bottom + systemInsets.bottom);
            return insets;
        });
        // Requests an inset pass now, so the padding applies without waiting for a later change.
        view.requestApplyInsets();
    }
}
