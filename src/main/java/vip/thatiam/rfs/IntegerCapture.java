/*
 * Checks a typed integer against an inclusive range and returns either the value or a message to
 * show. It also gives the digit count of the range's maximum.
 */
package vip.thatiam.rfs;

public final class IntegerCapture {
    private IntegerCapture() {
    }

    public static Result parse(String text, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Minimum exceeds maximum.");
        }
        if (text == null || text.isEmpty()) {
            return new Result(null, "Enter one integer before pressing #.");
        }
        final int value;
        try {
            // parseInt rejects spaces and values outside the int range with NumberFormatException,
            // but accepts a leading sign.
            value = Integer.parseInt(text);
        } catch (NumberFormatException unavailable) {
            return new Result(null, "The supplied value is not an integer.");
        }
        if (value < minimum || value > maximum) {
            return new Result(null, "Value must be between " + minimum + " and "
                    + maximum + ".");
        }
        return new Result(value, "");
    }

    /**
     * 250 gives 3 and zero gives 1.
     */
    public static int maximumDigits(int maximum) {
        if (maximum < 0) {
            throw new IllegalArgumentException("Maximum must not be negative.");
        }
        return String.valueOf(maximum).length();
    }

    /**
     * Success is judged only by a non-null value, and on success the error is empty.
     */
    public record Result(Integer value, String error) {
        public boolean isSuccess() {
            return value != null;
        }
    }
}
