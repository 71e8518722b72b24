/*
 * Keeps exactly one toolspace slot, id "1" with root key ROOT_KEY, and forces the stored
 * preferences to agree with it on construction.
 */
package vip.thatiam.rfs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/** Holds RFS's single fixed toolspace slot. */
public final class ToolspaceRegistry {
    private static final String PREFS = "rfs_toolspaces";
    private static final String SLOTS = "slots";
    private static final String NEXT_ID = "next_id";
    public static final String ROOT_KEY = "screen:rfs";

    private static final Slot PRIMARY = new Slot("1", ROOT_KEY);
    private static final List<Slot> FIXED_SLOTS = List.of(PRIMARY);
    private static final String FIXED_ENCODING = "1\tb64:c2NyZWVuOnJmcw";

    public ToolspaceRegistry(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = SafePreferences.stringValue(prefs, SLOTS, "");
        // Rewrites the stored slots to the fixed encoding unless they already match.
        if (!FIXED_ENCODING.equals(stored) || prefs.contains(NEXT_ID)) {
            // apply writes asynchronously, so the constructor returns before the rewrite reaches
            // disk.
            prefs.edit().putString(SLOTS, FIXED_ENCODING).remove(NEXT_ID).apply();
        }
    }

    /**
     * Always returns the same fixed list; the stored preferences are never read back.
     */
    public List<Slot> all() { return FIXED_SLOTS; }

    public record Slot(String id, String rootKey) {}
}
