/*
 * Builds an integer affine transform that maps pixel coordinates of a raw image into its displayed
 * frame, applying an EXIF orientation first and then an extra quarter-turn rotation. create
 * normalizes both inputs, builds the EXIF matrix on the raw size and the rotation matrix on the
 * post-EXIF size, then composes them. The resulting Transform holds both sizes and the six matrix
 * entries. It maps points forward, and maps rectangles either way by mapping all four corners and
 * taking the box that encloses them.
 */
package vip.thatiam.rfs;

public final class ImageOrientationPlan {

    private ImageOrientationPlan() {
    }

    public static Transform create(int rawWidth,
            int rawHeight,
            int exifOrientationValue,
            int userRotationDegreesValue) {
        if (rawWidth <= 0 || rawHeight <= 0) {
            throw new IllegalArgumentException("Raw image dimensions must be positive.");
        }
        // EXIF values outside 1 to 8 quietly become 1 (identity), whereas a rotation that is not a
        // right angle throws.
        int exifOrientation = normalizeExifOrientation(exifOrientationValue);
        int userRotationDegrees = normalizeQuarterTurn(userRotationDegreesValue);

        Affine exif = exifTransform(rawWidth, rawHeight, exifOrientation);
        int exifWidth = swapsAxes(exifOrientation) ? rawHeight : rawWidth;
        int exifHeight = swapsAxes(exifOrientation) ? rawWidth : rawHeight;
        // The rotation is built on the post-EXIF size because its translation must refer to the
        // frame it rotates, not the raw frame.
        Affine user = rotationTransform(exifWidth, exifHeight, userRotationDegrees);
        // The composite applies exif first. Example: raw 4x3 with orientation 6 gives
        // (x,y)→(3-y,x) in a 3x4 frame. A 90 turn there gives (X,Y)→(4-Y,X), so the total is
        // (x,y)→(4-x,3-y), a half turn with a 4x3 output.
        Affine matrix = compose(user, exif);

        int outputWidth = sideTurn(userRotationDegrees) ? exifHeight : exifWidth;
        int outputHeight = sideTurn(userRotationDegrees) ? exifWidth : exifHeight;
        return new Transform(rawWidth, rawHeight, exifOrientation, userRotationDegrees,
                outputWidth, outputHeight,
                matrix.m00(), matrix.m01(), matrix.m02(),
                matrix.m10(), matrix.m11(), matrix.m12());
    }

    public static int normalizeQuarterTurn(int degrees) {
        // floorMod keeps the result in 0..359 even for negative input, so -90 becomes 270 and 450
        // becomes 90.
        int positive = Math.floorMod(degrees, 360);
        if (positive % 90 != 0) {
            throw new IllegalArgumentException("Rotation must be a right angle.");
        }
        return positive;
    }

    public static boolean swapsAxes(int exifOrientation) {
        // Orientations 5 to 8 exchange width and height, and invalid values normalize to 1, so
        // they return false.
        return normalizeExifOrientation(exifOrientation) >= 5;
    }

    /**
     * Each translation moves the image back into the non-negative quadrant, so the frame still
     * spans 0..width or 0..height. For example, orientation 6 sends raw (0,0) to (height,0).
     */
    private static Affine exifTransform(int width, int height, int orientation) {
        return switch (orientation) {
            case 2 -> new Affine(-1, 0, width, 0, 1, 0);
            case 3 -> new Affine(-1, 0, width, 0, -1, height);
            case 4 -> new Affine(1, 0, 0, 0, -1, height);
            case 5 -> new Affine(0, 1, 0, 1, 0, 0);
            case 6 -> new Affine(0, -1, height, 1, 0, 0);
            case 7 -> new Affine(0, -1, height, -1, 0, width);
            case 8 -> new Affine(0, 1, 0, -1, 0, width);
            default -> new Affine(1, 0, 0, 0, 1, 0);
        };
    }

    /**
     * For 90, (x,y) maps to (height-y,x), so the top-left corner lands at the top-right. With y
     * pointing down, that is a clockwise turn.
     */
    private static Affine rotationTransform(int width, int height, int degrees) {
        return switch (degrees) {
            case 90 -> new Affine(0, -1, height, 1, 0, 0);
            case 180 -> new Affine(-1, 0, width, 0, -1, height);
            case 270 -> new Affine(0, 1, 0, -1, 0, width);
            default -> new Affine(1, 0, 0, 0, 1, 0);
        };
    }

    /**
     * Multiplies two 2x3 affine matrices, each with an implied last row of 0 0 1. The result
     * applies inner first, then outer.
     */
    private static Affine compose(Affine outer, Affine inner) {
        return new Affine(
                outer.m00() * inner.m00() + outer.m01() * inner.m10(),
                outer.m00() * inner.m01() + outer.m01() * inner.m11(),
                outer.m00() * inner.m02() + outer.m01() * inner.m12() + outer.m02(),
                outer.m10() * inner.m00() + outer.m11() * inner.m10(),
                outer.m10() * inner.m01() + outer.m11() * inner.m11(),
                outer.m10() * inner.m02() + outer.m11() * inner.m12() + outer.m12());
    }

    private static boolean sideTurn(int degrees) {
        return degrees == 90 || degrees == 270;
    }

    public static int normalizeExifOrientation(int value) {
        return value >= 1 && value <= 8 ? value : 1;
    }

    private record Affine(int m00,
            int m01,
            int m02,
            int m10,
            int m11,
            int m12) {
    }

    public record Bounds(int left,
            int top,
            int right,
            int bottom) {

        /**
         * right and bottom are edge coordinates, so a whole image of width w and height h is
         * (0,0,w,h). Empty or inverted boxes are rejected.
         */
        public Bounds {
            if (left < 0 || top < 0 || right <= left || bottom <= top) {
                throw new IllegalArgumentException("Orientation bounds must be positive.");
            }
        }
    }

    public record Transform(int rawWidth,
            int rawHeight,
            int exifOrientation,
            int userRotationDegrees,
            int outputWidth,
            int outputHeight,
            int matrix00,
            int matrix01,
            int matrix02,
            int matrix10,
            int matrix11,
            int matrix12) {

        public boolean mirrored() {
            // Rotations have determinant 1, so the sign comes only from the EXIF part:
            // orientations 2, 4, 5 and 7 give -1 and report true.
            return matrix00 * matrix11 - matrix01 * matrix10 < 0;
        }

        public double mapRawX(double x, double y) {
            return matrix00 * x + matrix01 * y + matrix02;
        }

        public double mapRawY(double x, double y) {
            return matrix10 * x + matrix11 * y + matrix12;
        }

        public Bounds mapRawBounds(int left, int top, int right, int bottom) {
            requireContainedRawBounds(left, top, right, bottom);
            return mappedBounds(left, top, right, bottom, false);
        }

        public Bounds mapOutputBounds(int left, int top, int right, int bottom) {
            if (left < 0 || top < 0 || right <= left || bottom <= top
                    || right > outputWidth || bottom > outputHeight) {
                throw new IllegalArgumentException("Output bounds must be contained.");
            }
            return mappedBounds(left, top, right, bottom, true);
        }

        private Bounds mappedBounds(int left,
                int top,
                int right,
                int bottom,
                boolean inverse) {
            // All four corners are mapped because after a rotation or mirror any corner can become
            // the new minimum or maximum.
            double x0 = inverse ? inverseX(left, top) : mapRawX(left, top);
            double y0 = inverse ? inverseY(left, top) : mapRawY(left, top);
            double x1 = inverse ? inverseX(right, top) : mapRawX(right, top);
            double y1 = inverse ? inverseY(right, top) : mapRawY(right, top);
            double x2 = inverse ? inverseX(left, bottom) : mapRawX(left, bottom);
            double y2 = inverse ? inverseY(left, bottom) : mapRawY(left, bottom);
            double x3 = inverse ? inverseX(right, bottom) : mapRawX(right, bottom);
            double y3 = inverse ? inverseY(right, bottom) : mapRawY(right, bottom);
            // floor and ceil keep the box enclosing fractional results. Example: raw 4x3,
            // orientation 6, box (0,0,1,1) has corners at (3,0),(3,1),(2,0),(2,1), giving
            // Bounds(2,0,3,1).
            int mappedLeft = (int) Math.floor(Math.min(Math.min(x0, x1), Math.min(x2, x3)));
            int mappedTop = (int) Math.floor(Math.min(Math.min(y0, y1), Math.min(y2, y3)));
            int mappedRight = (int) Math.ceil(Math.max(Math.max(x0, x1), Math.max(x2, x3)));
            int mappedBottom = (int) Math.ceil(Math.max(Math.max(y0, y1), Math.max(y2, y3)));
            return new Bounds(mappedLeft, mappedTop, mappedRight, mappedBottom);
        }

        /**
         * Removes the translation, then applies the inverse of the linear part. Every matrix
         * create builds has determinant ±1, so the division is exact.
         */
        private double inverseX(double x, double y) {
            double dx = x - matrix02;
            double dy = y - matrix12;
            double determinant = matrix00 * matrix11 - matrix01 * matrix10;
            return (matrix11 * dx - matrix01 * dy) / determinant;
        }

        private double inverseY(double x, double y) {
            double dx = x - matrix02;
            double dy = y - matrix12;
            double determinant = matrix00 * matrix11 - matrix01 * matrix10;
            return (-matrix10 * dx + matrix00 * dy) / determinant;
        }

        private void requireContainedRawBounds(int left, int top, int right, int bottom) {
            // right may equal rawWidth because bounds use edge coordinates.
            if (left < 0 || top < 0 || right <= left || bottom <= top
                    || right > rawWidth || bottom > rawHeight) {
                throw new IllegalArgumentException("Raw bounds must be contained.");
            }
        }
    }
}
