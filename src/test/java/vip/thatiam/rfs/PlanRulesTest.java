/*
 * Exercises pure planning code for images, the cleanup journal and screen layout, with no Android
 * runtime. Orientation transforms are checked by mapping one raw unit square for every orientation
 * and back again. Crop plans are traced from source size through sampling and the output matrix to
 * fallback decoding. The journal is driven through an in-memory Storage whose contents the test
 * swaps or refuses to commit.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The public geometry, journal and layout calls that no screen of this app uses yet. */
public class PlanRulesTest {
    private static ImageOrientationPlan.Bounds bounds(int left, int top, int right, int bottom) {
        return new ImageOrientationPlan.Bounds(left, top, right, bottom);
    }

    @Test
    public void eachOrientationMapsTheRawCornerOntoTheOutputFrame() {
        // The expected place of the raw square at (0,0) in a 4x2 image for orientations 1 to 8.
        // For example, orientation 3 turns it to the opposite corner (3,1)-(4,2), and orientation
        // 6 sends it to (1,0)-(2,1) in a 2x4 frame.
        ImageOrientationPlan.Bounds[] expected = { bounds(0, 0, 1, 1), bounds(3, 0, 4, 1),
                bounds(3, 1, 4, 2), bounds(0, 1, 1, 2), bounds(0, 0, 1, 1), bounds(1, 0, 2, 1),
                bounds(1, 3, 2, 4), bounds(0, 3, 1, 4) };
        for (int orientation = 1; orientation <= 8; orientation++) {
            ImageOrientationPlan.Transform transform = ImageOrientationPlan.create(4, 2, orientation, 0);
            assertEquals("orientation " + orientation, expected[orientation - 1], transform.mapRawBounds(0, 0, 1, 1));
            // mapOutputBounds must undo mapRawBounds exactly for every orientation.
            assertEquals(bounds(0, 0, 1, 1), transform.mapOutputBounds(
                    expected[orientation - 1].left(), expected[orientation - 1].top(),
                    expected[orientation - 1].right(), expected[orientation - 1].bottom()));
            // Orientations 5 to 8 swap the axes, so the 4x2 image becomes 2 wide.
            assertEquals(orientation >= 5 ? 2 : 4, transform.outputWidth());
            assertEquals(orientation == 2 || orientation == 4 || orientation == 5 || orientation == 7,
                    transform.mirrored());
        }
        // An extra 90 degrees on orientation 1 lands the square where orientation 6 puts it.
        ImageOrientationPlan.Transform turned = ImageOrientationPlan.create(4, 2, 1, 90);
        assertEquals(bounds(1, 0, 2, 1), turned.mapRawBounds(0, 0, 1, 1));
        // Orientation 6 followed by -90 cancels back to the identity and the original width of 4.
        ImageOrientationPlan.Transform undone = ImageOrientationPlan.create(4, 2, 6, -90);
        assertEquals(bounds(0, 0, 1, 1), undone.mapRawBounds(0, 0, 1, 1));
        assertEquals(4, undone.outputWidth());
        // A 45 degree turn is refused, as are bounds reaching past the raw width of 4.
        assertThrows(IllegalArgumentException.class, () -> ImageOrientationPlan.create(4, 2, 1, 45));
        assertThrows(IllegalArgumentException.class, () -> turned.mapRawBounds(0, 0, 5, 1));
    }

    @Test
    public void aTransformPlanCropsToTheClampedRatioAndCapsThePixels() {
        // The crop of ratio 2.0 on 4000x1000 is 2000x1000, centred at left 1000. That is 2,000,000
        // pixels over the 1,000,000 cap, so both sides scale by about 0.7071 to 1414x707, which is
        // 999,698 pixels.
        ImageTransformPlan.Plan plan = ImageTransformPlan.calculate(4000, 1000, true, false, 100, 2.0, 1_000_000);
        assertEquals(List.of(1000, 0, 3000, 1000), List.of(plan.sourceLeft(), plan.sourceTop(),
                plan.sourceRight(), plan.sourceBottom()));
        assertEquals(1414, plan.outputWidth());
        assertEquals(707, plan.outputHeight());
        // The requested 10.0 ratio is clamped, so the output is 5000 wide rather than the full
        // 10000.
        ImageTransformPlan.Plan clamped = ImageTransformPlan.calculate(10_000, 1000, true, false, 100, 10.0, Long.MAX_VALUE);
        assertEquals(5000, clamped.outputWidth());
        // Ratio 1.0 on a 100x400 source with these flags gives a 100x100 square.
        ImageTransformPlan.Plan square = ImageTransformPlan.calculate(100, 400, false, true, 50, 1.0, Long.MAX_VALUE);
        assertEquals(100, square.outputWidth());
        assertEquals(100, square.outputHeight());
    }

    @Test
    public void decodeAndOutputGeometryMapTheCropExactlyOntoTheOutput() {
        // With orientation 6, the raw 1000x4000 source appears as 4000x1000. The same centred crop
        // therefore lands on raw rows 1000 to 3000, and the output stays 1414x707.
        ImageTransformPlan.Plan plan = ImageTransformPlan.calculate(1000, 4000, 6, true, false, 100, 2.0, 1_000_000);
        assertEquals(List.of(0, 1000, 1000, 3000), List.of(plan.sourceLeft(), plan.sourceTop(),
                plan.sourceRight(), plan.sourceBottom()));
        // The crop region is 1000x2000, or 2,000,000 pixels. A budget of 500,000 needs a sample
        // size of 2, giving 500x1000, while a budget of 2,000,000 needs none.
        assertEquals(2, ImageTransformPlan.regionSampleSize(plan, 500_000));
        assertEquals(1, ImageTransformPlan.regionSampleSize(plan, 2_000_000));

        // The corners of the sampled 500x1000 region are compared as a set, because the rotation
        // from orientation 6 reorders which corner lands where.
        ImageTransformPlan.OutputMatrix matrix = ImageTransformPlan.outputMatrix(plan, 500, 1000, false);
        Set<List<Long>> corners = new HashSet<>();
        for (int[] corner : new int[][] { { 0, 0 }, { 500, 0 }, { 0, 1000 }, { 500, 1000 } })
            corners.add(List.of(Math.round(matrix.matrix00() * corner[0] + matrix.matrix01() * corner[1] + matrix.matrix02()),
                    Math.round(matrix.matrix10() * corner[0] + matrix.matrix11() * corner[1] + matrix.matrix12())));
        assertEquals(Set.of(List.of(0L, 0L), List.of(1414L, 0L), List.of(0L, 707L), List.of(1414L, 707L)), corners);

        // Decoding the whole 1000x4000 source within 1,000,000 pixels takes sample size 2, giving
        // 500x2000. The raw crop rows 1000 to 3000 then become 500 to 1500 in that halved bitmap.
        ImageTransformPlan.FallbackDecode fallback = ImageTransformPlan.fallbackDecode(1000, 4000, plan, 1_000_000);
        assertEquals(new ImageTransformPlan.FallbackDecode(2, 2000, 500, 500, 0, 1500, 500), fallback);
        // A source width that does not match the one the plan was made from is refused.
        assertThrows(IllegalArgumentException.class, () -> ImageTransformPlan.fallbackDecode(999, 4000, plan, 1_000_000));
    }

    /** A Storage the test holds in memory; commit can be made to fail. */
    private static final class Memory implements MediaStoreCleanupJournal.Storage {
        Set<String> values = new HashSet<>();
        boolean refuse;
        @Override public Set<String> read() { return values; }
        /**
         * A refused commit leaves the stored values untouched and reports false.
         */
        @Override public boolean commit(Set<String> tokens) {
            if (!refuse) values = new HashSet<>(tokens);
            return !refuse;
        }
    }

    /**
     * The token's number is 1000 + id while its URI ends in id alone, and the constructor still
     * accepts it, so its check covers the kind against the URI path, as the IMAGE case below
     * shows.
     */
    private static MediaStoreCleanupJournal.Token token(int id) {
        return new MediaStoreCleanupJournal.Token(MediaStoreCleanupJournal.Kind.AUDIO, 1000 + id,
                "content://media/external/audio/media/" + id);
    }

    @Test
    public void theCleanupJournalRemembersForgetsAndStaysBounded() {
        Memory memory = new Memory();
        MediaStoreCleanupJournal journal = new MediaStoreCleanupJournal(memory);
        assertTrue(journal.remember(token(1)));
        // Remembering a duplicate succeeds but stores it only once.
        assertTrue(journal.remember(token(1)));
        assertEquals(List.of(token(1)), journal.pendingTokens());
        assertTrue(journal.forget(token(1)));
        assertTrue(journal.pendingTokens().isEmpty());
        for (int i = 0; i < MediaStoreCleanupJournal.MAX_TOKENS; i++) assertTrue(journal.remember(token(i)));
        // Once MAX_TOKENS are held, a new token is refused and the count stays at the cap.
        assertFalse(journal.remember(token(99)));
        assertEquals(MediaStoreCleanupJournal.MAX_TOKENS, journal.pendingTokens().size());

        // Each stored line is parsed on read. Only the last one survives; the others have a
        // leading 2, a negative number, kind X, a video URI under kind A, or no fields at all.
        memory.values = new HashSet<>(List.of("2|A|5|content://media/external/audio/media/5",
                "1|A|-5|content://media/external/audio/media/5", "1|X|5|content://media/external/audio/media/5",
                "1|A|5|content://media/external/video/media/5", "garbage",
                "1|A|7|content://media/external/audio/media/7"));
        // The journal reads storage again on each call, so swapping memory.values changes what
        // pendingTokens returns.
        List<MediaStoreCleanupJournal.Token> kept = new ArrayList<>(journal.pendingTokens());
        assertEquals(List.of(new MediaStoreCleanupJournal.Token(MediaStoreCleanupJournal.Kind.AUDIO, 7,
                "content://media/external/audio/media/7")), kept);
        memory.refuse = true;
        // When storage refuses the commit, remember reports failure.
        assertFalse(journal.remember(token(3)));
        assertThrows(IllegalArgumentException.class, () -> new MediaStoreCleanupJournal.Token(
                MediaStoreCleanupJournal.Kind.IMAGE, 1, "content://media/external/audio/media/1"));
    }

    @Test
    public void eachRowStateHasItsRecoveryAction() {
        // Only a pending row is deleted; published and absent rows are forgotten, and an unknown
        // state keeps the token for a later attempt.
        assertEquals(MediaStoreCleanupJournal.RecoveryAction.DELETE_PENDING,
                MediaStoreCleanupJournal.recoveryAction(MediaStoreCleanupJournal.RowState.PENDING));
        assertEquals(MediaStoreCleanupJournal.RecoveryAction.FORGET,
                MediaStoreCleanupJournal.recoveryAction(MediaStoreCleanupJournal.RowState.PUBLISHED));
        assertEquals(MediaStoreCleanupJournal.RecoveryAction.FORGET,
                MediaStoreCleanupJournal.recoveryAction(MediaStoreCleanupJournal.RowState.ABSENT));
        assertEquals(MediaStoreCleanupJournal.RecoveryAction.RETAIN,
                MediaStoreCleanupJournal.recoveryAction(MediaStoreCleanupJournal.RowState.UNKNOWN));
    }

    @Test
    public void dedicatedToolAndCalculatorFitsForCompactAndTallScreens() {
        // At width 300 the fit shrinks to 200 and sets the flag, while at 800 it grows to 504 and
        // clears it.
        assertEquals(new ResponsiveSurfacePolicy.DedicatedToolFit(200, 200, 146, 148, true),
                ResponsiveSurfacePolicy.dedicatedToolFit(300, 1f));
        assertEquals(new ResponsiveSurfacePolicy.DedicatedToolFit(504, 504, 450, 452, false),
                ResponsiveSurfacePolicy.dedicatedToolFit(800, 1f));
        // The trailing 52 is the same in both calculator fits, whatever the width and the flag.
        assertEquals(new ResponsiveSurfacePolicy.CalculatorFit(580, 442, 52),
                ResponsiveSurfacePolicy.calculatorFit(640, 1f, true));
        assertEquals(new ResponsiveSurfacePolicy.CalculatorFit(252, 156, 52),
                ResponsiveSurfacePolicy.calculatorFit(300, 1f, false));
    }
}
