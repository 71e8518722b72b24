/*
 * Maps phone keypad keys to the characters a multi-tap press cycles through, and to the label
 * shown on each key.
 */
package vip.thatiam.rfs;

import java.util.Locale;

/** Multi-tap text characters and face labels for keypad keys. */
final class DoallpadTextKeyMap {
    private DoallpadTextKeyMap() { }

    static String characters(String key, boolean uppercase) {
        String base = switch (key) {
            case "1" -> ".,?!'\"-:;/()@_+#*=1";
            case "2" -> "abc2";
            case "3" -> "def3";
            case "4" -> "ghi4";
            case "5" -> "jkl5";
            case "6" -> "mno6";
            case "7" -> "pqrs7";
            case "8" -> "tuv8";
            case "9" -> "wxyz9";
            case "0" -> "0 ";
            default  -> "";
        };
        // Only letters change case, so uppercase 7 gives PQRS7 while key 1's symbols and digits
        // stay as written; an unknown key gives an empty string.
        return uppercase ? base.toUpperCase(Locale.ROOT) : base;
    }

    static String face(String key, boolean uppercase, String starLabel, String hashLabel) {
        return switch (key) {
            case "1" -> key + " " + ".,?";
            case "0" -> key + " SPACE";
            case "*" -> key + " " + starLabel;
            case "#" -> key + " " + hashLabel;
            default -> {
                StringBuilder letters = new StringBuilder();
                String chars = characters(key, uppercase);
                for (int index = 0; index < chars.length(); index++) {
                    char value = chars.charAt(index);
                    if (Character.isLetter(value)) letters.append(value);
                }
                // Keeps only the letters from the key's cycle, so uppercase 2 shows 2 ABC, while a
                // key with no letters, such as an unknown one, shows just itself.
                yield letters.length() == 0 ? key : key + " " + letters;
            }
        };
    }
}
