/*
 * Plans how to crop, orient and scale a bitmap. calculate takes the raw size, EXIF orientation and
 * user rotation, crops the upright image toward a clamped aspect ratio, sizes the output by a
 * percentage and a pixel cap, and maps the crop back to raw coordinates in a Plan. The other
 * methods consume that Plan: regionSampleSize picks a power-of-two decode step for the raw crop,
 * fallbackDecode finds the crop inside a subsampled full decode, and outputMatrix builds the
 * affine transform from decoded pixels to output pixels. All geometry comes from
 * ImageOrientationPlan transforms rebuilt from the Plan's orientation fields.
 */
package vip.thatiam.rfs;

public final class ImageTransformPlan {
    private ImageTransformPlan() {
    }

    public static Plan calculate(int sourceWidth, int sourceHeight, boolean normalizeRatio,
            boolean normalizeArea, int sizePercent, double maximumAspectRatio,
            long maximumOutputPixels) {
        // EXIF orientation 1 means the image is stored upright.
        return calculate(sourceWidth, sourceHeight, 1, 0,
                normalizeRatio, normalizeArea, sizePercent, maximumAspectRatio,
                maximumOutputPixels);
    }

    public static Plan calculate(int sourceWidth, int sourceHeight, int exifOrientation,
            boolean normalizeRatio, boolean normalizeArea, int sizePercent,
            double maximumAspectRatio, long maximumOutputPixels) {
        return calculate(sourceWidth, sourceHeight, exifOrientation, 0, normalizeRatio,
                normalizeArea, sizePercent, maximumAspectRatio, maximumOutputPixels);
    }

    public static Plan calculate(int sourceWidth, int sourceHeight, int exifOrientation,
            int userRotationDegrees, boolean normalizeRatio, boolean normalizeArea,
            int sizePercent, double maximumAspectRatio, long maximumOutputPixels) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Source dimensions must be positive.");
        }
        if (sizePercent <= 0 || maximumOutputPixels <= 0) {
            throw new IllegalArgumentException("Output limits must be positive.");
        }
        // Cropping and output sizing are worked out in the oriented frame, which is the image as
        // shown after EXIF orientation and user rotation.
        ImageOrientationPlan.Transform orientedTransform = ImageOrientationPlan.create(
                sourceWidth, sourceHeight, exifOrientation, userRotationDegrees);
        int orientedWidth = orientedTransform.outputWidth();
        int orientedHeight = orientedTransform.outputHeight();
        // The requested ratio is held between 0.2 and 5, so 8 becomes 5 and 0.1 becomes 0.2.
        double aspectLimit = Math.max(0.2d, Math.min(5d, maximumAspectRatio));

        // The crop starts as the whole oriented image and stays fractional until it is rounded to
        // pixels below.
        double left = 0d;
        double top = 0d;
        double right = orientedWidth;
        double bottom = orientedHeight;

        // Either branch leaves a centered crop whose ratio equals aspectLimit. A 4000x1000 image
        // with limit 2 keeps 2000 wide starting at left 1000, while a 1000x1000 image keeps 500
        // high starting at top 250. A ratio exactly at the limit takes the else branch and keeps
        // the full height.
        if (normalizeRatio) {
            double orientedRatio = (double) orientedWidth / orientedHeight;
            if (orientedRatio > aspectLimit) {
                double keptWidth = orientedHeight * aspectLimit;
                left = (orientedWidth - keptWidth) / 2d;
                right = left + keptWidth;
            } else {
                double keptHeight = orientedWidth / aspectLimit;
                top = (orientedHeight - keptHeight) / 2d;
                bottom = top + keptHeight;
            }
        }

        double width = right - left;
        double height = bottom - top;
        // Keeps the cropped area but reshapes it to the clamped ratio, without moving the crop
        // bounds. For 2000x500 at limit 2 the area is 1,000,000, the width becomes sqrt(2,000,000)
        // ≈ 1414.2 and the height becomes ≈ 707.1.
        if (normalizeArea) {
            double area = width * height;
            width = Math.sqrt(area * aspectLimit);
            height = width / aspectLimit;
        }

        // The percentage applies after cropping and reshaping, and each side is at least 1 pixel,
        // so 1414.2 at 50 percent rounds to 707.
        int outputWidth = Math.max(1, (int) Math.round(width * sizePercent / 100d));
        int outputHeight = Math.max(1, (int) Math.round(height * sizePercent / 100d));
        long pixelCount = (long) outputWidth * outputHeight;
        // Over the cap, both sides shrink by the same square-root factor so the ratio holds.
        // 4000x3000 against 3,000,000 gives a factor of 0.5 and a 2000x1500 result. Flooring
        // instead of rounding keeps the product from landing above the cap.
        if (pixelCount > maximumOutputPixels) {
            double factor = Math.sqrt((double) maximumOutputPixels / pixelCount);
            outputWidth = Math.max(1, (int) Math.floor(outputWidth * factor));
            outputHeight = Math.max(1, (int) Math.floor(outputHeight * factor));
        }

        // The fractional crop is widened outward to whole pixels so no kept pixel is lost, then
        // clamped to the oriented image. A left of 999.5 becomes 999.
        int cropLeft = Math.max(0, (int) Math.floor(left));
        int cropTop = Math.max(0, (int) Math.floor(top));
        int cropRight = Math.min(orientedWidth, (int) Math.ceil(right));
        int cropBottom = Math.min(orientedHeight, (int) Math.ceil(bottom));
        // The integer oriented crop is mapped back through the same transform to raw source
        // coordinates for region decoding. The oriented bounds are kept as well, because
        // outputMatrix needs both.
        ImageOrientationPlan.Bounds sourceBounds = orientedTransform.mapOutputBounds(
                cropLeft, cropTop, cropRight, cropBottom);
        return new Plan(sourceWidth, sourceHeight, sourceBounds.left(), sourceBounds.top(),
                sourceBounds.right(), sourceBounds.bottom(), cropLeft, cropTop, cropRight,
                cropBottom, orientedWidth, orientedHeight, orientedTransform.exifOrientation(),
                orientedTransform.userRotationDegrees(), outputWidth, outputHeight);
    }

    /**
     * Returns the smallest power-of-two step at which the raw crop, divided with rounding up, fits
     * the limit. A 4000x3000 crop with limit 3,000,000 gets 2, which gives 2000x1500.
     */
    public static int regionSampleSize(Plan plan, long maximumRegionPixels) {
        if (plan == null || maximumRegionPixels <= 0) {
            throw new IllegalArgumentException("A plan and positive decode limit are required.");
        }
        int width = plan.sourceRight() - plan.sourceLeft();
        int height = plan.sourceBottom() - plan.sourceTop();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("The source region must be positive.");
        }
        return sampleSize(width, height, maximumRegionPixels);
    }

    /**
     * Used when the crop is taken from a subsampled decode of the whole image. The sample size is
     * chosen for the full source, and the raw crop is moved into the EXIF-only oriented frame.
     * User rotation is left out here because the fullImage branch of outputMatrix applies it.
     */
    public static FallbackDecode fallbackDecode(int sourceWidth, int sourceHeight, Plan plan,
            long maximumDecodedPixels) {
        // Rejects a plan built for another source size, and a raw crop that is empty or reaches
        // outside the image.
        if (sourceWidth <= 0 || sourceHeight <= 0 || plan == null || maximumDecodedPixels <= 0
                || plan.sourceWidth() != sourceWidth || plan.sourceHeight() != sourceHeight
                || plan.sourceLeft() < 0 || plan.sourceTop() < 0
                || plan.sourceRight() > sourceWidth || plan.sourceBottom() > sourceHeight
                || plan.sourceRight() <= plan.sourceLeft()
                || plan.sourceBottom() <= plan.sourceTop()) {
            throw new IllegalArgumentException("Valid source and crop geometry are required.");
        }
        int sampleSize = sampleSize(sourceWidth, sourceHeight, maximumDecodedPixels);
        ImageOrientationPlan.Transform transform = ImageOrientationPlan.create(sourceWidth,
                sourceHeight, plan.exifOrientation(), 0);
        ImageOrientationPlan.Bounds rawBounds = transform.mapRawBounds(plan.sourceLeft(),
                plan.sourceTop(), plan.sourceRight(), plan.sourceBottom());
        // The decoded size is the oriented size divided by the sample size and rounded up, so 4001
        // at sample 2 gives 2001.
        int targetWidth = decodedLength(transform.outputWidth(), sampleSize);
        int targetHeight = decodedLength(transform.outputHeight(), sampleSize);
        // Crop edges are scaled proportionally into the decoded size. Left and top round down and
        // right and bottom round up, so the decoded crop covers the whole requested area; 1000 of
        // 3000 mapped onto 1500 gives 500.
        int cropLeft = scaledFloor(rawBounds.left(), targetWidth, transform.outputWidth());
        int cropTop = scaledFloor(rawBounds.top(), targetHeight, transform.outputHeight());
        int cropRight = scaledCeiling(rawBounds.right(), targetWidth, transform.outputWidth());
        int cropBottom = scaledCeiling(rawBounds.bottom(), targetHeight, transform.outputHeight());
        // Clamping keeps every edge inside the decoded bitmap and forces at least one pixel in
        // each direction, even when rounding collapses a thin crop.
        cropLeft = Math.max(0, Math.min(targetWidth - 1, cropLeft));
        cropTop = Math.max(0, Math.min(targetHeight - 1, cropTop));
        cropRight = Math.max(cropLeft + 1, Math.min(targetWidth, cropRight));
        cropBottom = Math.max(cropTop + 1, Math.min(targetHeight, cropBottom));
        return new FallbackDecode(sampleSize, targetWidth, targetHeight,
                cropLeft, cropTop, cropRight, cropBottom);
    }

    /**
     * The result is a row-major 2x3 affine matrix, x' = matrix00·x + matrix01·y + matrix02 and
     * likewise for y, from decoded bitmap pixels to output pixels.
     */
    public static OutputMatrix outputMatrix(Plan plan, int decodedWidth, int decodedHeight,
            boolean fullImage) {
        if (plan == null || decodedWidth <= 0 || decodedHeight <= 0) {
            throw new IllegalArgumentException("A plan and positive decode size are required.");
        }
        if (fullImage) {
            // The decoded bitmap is already upright, so only the user rotation remains.
            ImageOrientationPlan.Transform scaledTransform = ImageOrientationPlan.create(
                    decodedWidth, decodedHeight, 1,
                    plan.userRotationDegrees());
            // Scaling each row afterwards stretches the rotated bitmap to exactly the planned
            // output size.
            double finalScaleX = (double) plan.outputWidth() / scaledTransform.outputWidth();
            double finalScaleY = (double) plan.outputHeight() / scaledTransform.outputHeight();
            return new OutputMatrix(
                    scaledTransform.matrix00() * finalScaleX,
                    scaledTransform.matrix01() * finalScaleX,
                    scaledTransform.matrix02() * finalScaleX,
                    scaledTransform.matrix10() * finalScaleY,
                    scaledTransform.matrix11() * finalScaleY,
                    scaledTransform.matrix12() * finalScaleY);
        }
        // Here the decoded pixels cover only the raw crop, possibly subsampled, so both the EXIF
        // orientation and the user rotation must be applied.
        ImageOrientationPlan.Transform sourceTransform = ImageOrientationPlan.create(
                plan.sourceWidth(), plan.sourceHeight(), plan.exifOrientation(),
                plan.userRotationDegrees());
        // sourceScale turns decoded pixels back into raw source pixels, so a 2000-wide decode of a
        // 4000-wide crop gives 2.
        double sourceScaleX = (plan.sourceRight() - plan.sourceLeft())
                / (double) decodedWidth;
        double sourceScaleY = (plan.sourceBottom() - plan.sourceTop())
                / (double) decodedHeight;
        // cropScale turns oriented crop pixels into output pixels.
        double cropScaleX = plan.outputWidth()
                / (double) (plan.orientedRight() - plan.orientedLeft());
        double cropScaleY = plan.outputHeight()
                / (double) (plan.orientedBottom() - plan.orientedTop());
        // A decoded point (u, v) goes to raw (sourceLeft + sourceScaleX·u, sourceTop +
        // sourceScaleY·v), then through the orientation transform. It is then shifted by the
        // oriented crop origin and scaled to the output. This translation is the part of that
        // chain that does not depend on u or v.
        double translateX = sourceTransform.matrix00() * plan.sourceLeft()
                + sourceTransform.matrix01() * plan.sourceTop()
                + sourceTransform.matrix02() - plan.orientedLeft();
        double translateY = sourceTransform.matrix10() * plan.sourceLeft()
                + sourceTransform.matrix11() * plan.sourceTop()
                + sourceTransform.matrix12() - plan.orientedTop();
        return new OutputMatrix(
                sourceTransform.matrix00() * cropScaleX * sourceScaleX,
                sourceTransform.matrix01() * cropScaleX * sourceScaleY,
                cropScaleX * translateX,
                sourceTransform.matrix10() * cropScaleY * sourceScaleX,
                sourceTransform.matrix11() * cropScaleY * sourceScaleY,
                cropScaleY * translateY);
    }

    /**
     * Doubles from 1 until the decoded size fits. The bound stops at 1 << 30 so the int never
     * overflows, though the result may then still exceed the limit.
     */
    private static int sampleSize(int width, int height, long maximumPixels) {
        int sampleSize = 1;
        while (decodedPixels(width, height, sampleSize) > maximumPixels
                && sampleSize <= (1 << 29)) {
            sampleSize <<= 1;
        }
        return sampleSize;
    }

    private static long decodedPixels(int width, int height, int sampleSize) {
        return (long) decodedLength(width, sampleSize) * decodedLength(height, sampleSize);
    }

    /**
     * Ceiling division is done in long so that length + sampleSize - 1 cannot overflow, and the
     * result is at least 1.
     */
    private static int decodedLength(int length, int sampleSize) {
        return Math.max(1, (int) (((long) length + sampleSize - 1L) / sampleSize));
    }

    /**
     * Maps a coordinate from sourceLength onto decodedLength, rounding down, with the product
     * taken in long. scaledCeiling does the same but rounds up.
     */
    private static int scaledFloor(int coordinate, int decodedLength, int sourceLength) {
        return (int) ((long) coordinate * decodedLength / sourceLength);
    }

    private static int scaledCeiling(int coordinate, int decodedLength, int sourceLength) {
        return (int) (((long) coordinate * decodedLength + sourceLength - 1L) / sourceLength);
    }

    /**
     * Holds the raw source size and the raw crop (right and bottom exclusive) used for region
     * decoding. It also holds the same crop in the oriented frame, the whole oriented size, the
     * orientation inputs and the final output size.
     */
    public record Plan(int sourceWidth, int sourceHeight,
            int sourceLeft, int sourceTop, int sourceRight, int sourceBottom,
            int orientedLeft, int orientedTop, int orientedRight, int orientedBottom,
            int orientedSourceWidth, int orientedSourceHeight, int exifOrientation,
            int userRotationDegrees,
            int outputWidth, int outputHeight) {
    }

    /**
     * Holds the sample size and decoded size of the full-image fallback, plus the crop inside that
     * decoded bitmap with right and bottom exclusive.
     */
    public record FallbackDecode(int sampleSize, int targetWidth, int targetHeight,
            int cropLeft, int cropTop, int cropRight, int cropBottom) {
    }

    public record OutputMatrix(double matrix00, double matrix01, double matrix02,
            double matrix10, double matrix11, double matrix12) {
    }
}
