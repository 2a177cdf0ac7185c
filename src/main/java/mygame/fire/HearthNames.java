package mygame.fire;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules for what a placed fire may be called: normalization, validation and default names.
 */
public final class HearthNames {

    /** Maximum name length in code points. */
    public static final int MAX_LENGTH = 24;

    public enum Validity {
        OK,
        EMPTY,
        TOO_LONG,
        /** Contains characters outside the allowed set. */
        ILLEGAL_CHARACTERS,
        /** Another name in the given collection matches (case-insensitive). */
        DUPLICATE
    }

    private HearthNames() {}

    /**
     * Canonical form for storage and display: trims both ends, collapses whitespace runs to one
     * ASCII space. Inner case is kept exactly as typed.
     *
     * @return the name, or {@code null} if it is blank
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        StringBuilder out = new StringBuilder(raw.length());
        boolean pendingSpace = false;
        for (int i = 0; i < raw.length(); ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            if (isSpace(cp)) {
                // Leading whitespace is dropped because pendingSpace only arms once the name has
                // content; everything after the first letter collapses to a single ASCII space.
                pendingSpace = out.length() > 0;
            } else {
                if (pendingSpace) { out.append(' '); pendingSpace = false; }
                out.appendCodePoint(cp);
            }
        }
        // Null and all-whitespace input both give null.
        return out.length() == 0 ? null : out.toString();
    }

    /**
     * Whether {@code raw} may be offered as a name.
     *
     * @param takenByOthers names owned by others; may be null. Normalized compare.
     */
    public static Validity validate(String raw, Collection<String> takenByOthers) {
        final String name = normalize(raw);
        if (name == null) return Validity.EMPTY;
        // The length check runs before the character check, so an overlong name reports TOO_LONG
        // even with illegal characters.
        if (name.codePointCount(0, name.length()) > MAX_LENGTH) return Validity.TOO_LONG;
        if (!isRenderable(name)) return Validity.ILLEGAL_CHARACTERS;
        if (takenByOthers != null) {
            for (String other : takenByOthers) {
                // Other names are normalized too; null or blank entries never match.
                if (sameName(name, normalize(other))) return Validity.DUPLICATE;
            }
        }
        return Validity.OK;
    }

    /**
     * A default name: "CAMP 1", "CAMP 2", ... using the lowest number not already taken by an
     * auto-generated name in {@code used}.
     */
    public static String autoName(Collection<String> used) {
        Set<Long> taken = new HashSet<>();
        if (used != null) {
            for (String name : used) {
                // Normalized first, so "  camp   3" reserves 3; the prefix match ignores case.
                long n = autoNumber(normalize(name));
                if (n > 0) taken.add(n);
            }
        }
        long n = 1;
        while (taken.contains(n)) n++;
        return "CAMP " + n;
    }

    private static boolean isSpace(int cp) {
        // NBSP (0xA0) and narrow NBSP (0x202F) are space chars but not Character.isWhitespace.
        return Character.isWhitespace(cp) || Character.isSpaceChar(cp);
    }

    private static boolean isRenderable(String normalized) {
        return normalized.codePoints().allMatch(HearthNames::isRenderable);
    }

    private static boolean isRenderable(int cp) {
        if (cp == ' ' || cp == '-' || cp == '_') return true;
        // Letters and digits above Latin-1 are rejected; only space, '-' and '_' pass as symbols.
        if (cp > 0xFF) return false;  // Latin-1 only
        return Character.isLetter(cp) || Character.isDigit(cp);
    }

    private static boolean sameName(String normalizedA, String normalizedB) {
        return normalizedA != null && normalizedA.equalsIgnoreCase(normalizedB);
    }

    private static final String AUTO_PREFIX = "CAMP ";
    // At most 18 digits, so the number always fits in a long.
    private static final int MAX_AUTO_DIGITS = 18;

    /** The number of an auto-generated name, or -1 if {@code normalized} is not one. */
    private static long autoNumber(String normalized) {
        if (normalized == null || !normalized.regionMatches(true, 0, AUTO_PREFIX, 0, AUTO_PREFIX.length())) {
            return -1;
        }
        String digits = normalized.substring(AUTO_PREFIX.length());
        // Leading zeros are allowed, so "CAMP 007" reserves 7; any non-digit, including a second
        // space, fails.
        if (digits.isEmpty() || digits.length() > MAX_AUTO_DIGITS) return -1;
        long n = 0;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') return -1;
            n = n * 10 + (c - '0');
        }
        // "CAMP 0" reserves nothing.
        return n > 0 ? n : -1;
    }
}
