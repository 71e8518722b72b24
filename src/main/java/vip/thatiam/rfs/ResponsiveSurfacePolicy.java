/*
 * Turns a viewport height in dp and a font scale into fixed heights for the title bar, editing row
 * and dial, and gives what is left to feature content. The per-feature fit methods all call
 * calculate, each with its own visibility flags, and then carve feature rows out of the content
 * height it returns. All results are plain records, and no state is kept between calls.
 */
package vip.thatiam.rfs;

/**
 * Splits a viewport height into title, editing row, dial and feature content heights.
 *
 * <p>The root always takes 12 dp of vertical chrome. Viewports under 360 dp use the compact title
 * and editing row heights; the content keeps a 58 dp floor before the dial takes any space.</p>
 */
public final class ResponsiveSurfacePolicy {
    private static final int ROOT_VERTICAL_CHROME_DP = 12;
    private static final int COMPACT_VIEWPORT_HEIGHT_DP = 360;
    private static final int LARGE_FONT_DIAL_GROWTH_DP = 34;

    public static final int NORMAL_TITLE_HEIGHT_DP = 48;
    public static final int COMPACT_TITLE_HEIGHT_DP = 36;
    public static final int NORMAL_EDITING_ROW_HEIGHT_DP = 56;
    public static final int COMPACT_EDITING_ROW_HEIGHT_DP = 52;

    // Visible feature floors.
    public static final int MINIMUM_CONTENT_HEIGHT_DP = 58;
    public static final int EBOOK_CONTROL_ROW_HEIGHT_DP = 58;
    public static final int CALCULATOR_STATUS_HEIGHT_DP = 42;
    public static final int CALCULATOR_TAPE_HEIGHT_DP = 44;
    public static final int CALCULATOR_EXPRESSION_HEIGHT_DP = 52;
    public static final int CALCULATOR_KEY_ROW_HEIGHT_DP = 52;
    public static final int CAMERA_STATUS_HEIGHT_DP = 54;
    public static final int MEDIA_STATUS_HEIGHT_DP = 52;
    public static final int ULTRA_COMPACT_TOOL_HEIGHT_DP = 360;

    private static final int BASE_DIAL_HEIGHT_DP = 168;
    public static final int MAXIMUM_DIAL_HEIGHT_DP = 236;

    private ResponsiveSurfacePolicy() {
    }

    /** Computes row heights for a viewport height and a font scale clamped to 1..3. */
    public static Layout calculate(
            int viewportHeightDp,
            float fontScale,
            boolean titleVisible,
            boolean dialVisible,
            boolean editingRowVisible) {
        // Negative heights are treated as zero, so every later subtraction can only drive
        // distributableHeight negative, never the input itself.
        int height = Math.max(0, viewportHeightDp);
        float effectiveFontScale = Math.max(1f, Math.min(3f, fontScale));
        // The same 360 dp threshold sets both the compact flag and the smaller title and
        // editing-row heights.
        boolean compact = height < COMPACT_VIEWPORT_HEIGHT_DP;
        int title = titleVisible ? (compact ? COMPACT_TITLE_HEIGHT_DP : NORMAL_TITLE_HEIGHT_DP) : 0;
        int editingRow = editingRowVisible
                ? (compact ? COMPACT_EDITING_ROW_HEIGHT_DP : NORMAL_EDITING_ROW_HEIGHT_DP) : 0;
        // This can go negative on small viewports; dialCeiling and content both clamp at zero
        // instead. For example, 640 dp with everything visible gives 640 - (48 + 12 + 56) = 524.
        int distributableHeight = height - (title + ROOT_VERTICAL_CHROME_DP + editingRow);
        int dialCeiling = Math.max(0, distributableHeight - MINIMUM_CONTENT_HEIGHT_DP);
        int dial = 0;
        if (dialVisible) {
            // The dial aims for the larger of 45% of the viewport and a font-driven size, then is
            // capped by the content floor and by 236. At 640 dp and scale 1.5: max(288, 168 + 34 *
            // 0.5 = 185) = 288, then min(466, 288) = 288, then min(236, 288) = 236, leaving
            // content 524 - 236 = 288.
            int declaredRatioTarget = Math.round(height * 0.45f);
            int largestFontTarget = Math.round(BASE_DIAL_HEIGHT_DP
                    + LARGE_FONT_DIAL_GROWTH_DP * (effectiveFontScale - 1f));
            dial = Math.min(
                    MAXIMUM_DIAL_HEIGHT_DP,
                    Math.min(dialCeiling, Math.max(declaredRatioTarget, largestFontTarget)));
        }
        int content = Math.max(0, distributableHeight - dial);
        return new Layout(title, editingRow, dial, content, compact);
    }

    /** Allocates the content of the dedicated tool screens. */
    public static DedicatedToolFit dedicatedToolFit(int viewportHeightDp, float fontScale) {
        // For example, 300 dp is compact: 300 - (36 + 12 + 52) = 200 of content, camera preview
        // 146 and media preview 148.
        boolean compact = usesCompactDedicatedControls(viewportHeightDp);
        // Compact viewports drop the dial and show the editing row instead.
        Layout layout = calculate(viewportHeightDp, fontScale, true, !compact, compact);
        int content = layout.contentHeightDp();
        return new DedicatedToolFit(
                content,
                content,
                Math.max(0, content - CAMERA_STATUS_HEIGHT_DP),
                Math.max(0, content - MEDIA_STATUS_HEIGHT_DP),
                compact);
    }

    /** The ebook reader gets the content left after one control row. */
    public static EbookFit ebookFit(int widthDp, int heightDp, float fontScale, boolean expectedTwoRow) {
        // With no dial or editing row, 640 dp gives 640 - 60 = 580 of content and 522 for the
        // reader.
        Layout layout = calculate(heightDp, fontScale, true, false, false);
        int content = layout.contentHeightDp();
        return new EbookFit(content, EBOOK_CONTROL_ROW_HEIGHT_DP,
                Math.max(0, content - EBOOK_CONTROL_ROW_HEIGHT_DP), false);
    }

    /** The calculator keypad gets the content left after the status, tape and expression rows. */
    public static CalculatorFit calculatorFit(int viewportHeightDp, float fontScale, boolean showError) {
        Layout layout = calculate(viewportHeightDp, fontScale, true, false, false);
        int content = layout.contentHeightDp();
        // The status row counts only when an error is shown. At 640 dp the keypad gets 580 - 138 =
        // 442 with an error and 580 - 96 = 484 without one.
        int fixedContent = (showError ? CALCULATOR_STATUS_HEIGHT_DP : 0)
                + CALCULATOR_TAPE_HEIGHT_DP + CALCULATOR_EXPRESSION_HEIGHT_DP;
        return new CalculatorFit(content, Math.max(0, content - fixedContent), CALCULATOR_KEY_ROW_HEIGHT_DP);
    }

    public static boolean usesCompactDedicatedControls(int viewportHeightDp) {
        // The same threshold as calculate, so the compact flag of the Layout that dedicatedToolFit
        // builds always agrees with this result.
        return viewportHeightDp < COMPACT_VIEWPORT_HEIGHT_DP;
    }

    public record Layout(int titleHeightDp, int editingRowHeightDp, int dialHeightDp,
                         int contentHeightDp, boolean compact) {}

    public record DedicatedToolFit(int contentHeightDp, int recorderHeightDp,
                                   int cameraPreviewHeightDp, int mediaPreviewHeightDp,
                                   boolean familiarRow) {}

    public record EbookFit(int contentHeightDp, int controlsHeightDp, int readerHeightDp,
                           boolean twoRows) {}

    public record CalculatorFit(int contentHeightDp, int keypadViewportHeightDp,
                                int minimumKeyRowHeightDp) {}
}
