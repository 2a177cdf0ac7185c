package mygame.signs;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything about a sign's words that does not need a world behind it.
 *
 * <p>A sign is four lines at most, each short enough to read at a glance.
 * {@link #fits} tells whether text would be shown whole, {@link #normalise}
 * trims stored text to what the panel can show, and the renderer draws exactly
 * what {@link #layout} returns.
 */
public final class SignText {

    /** Most lines a sign shows. */
    public static final int MAX_LINES = 4;

    /** Most characters one line keeps. */
    public static final int MAX_LINE_LENGTH = 18;

    private SignText() {
    }

    /**
     * The lines a sign displays, for any input string.
     *
     * <p>Empty lines after the first text line survive as gaps. Long paragraphs
     * wrap at spaces, and anything past {@link #MAX_LINES} is dropped.
     */
    public static List<String> layout(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        // The -1 limit keeps trailing empty strings, so blank lines at the end still become gaps.
        for (String paragraph : raw.split("\n", -1)) {
            String rest = paragraph.trim();
            // Blank lines before the first text line are dropped; only later ones are kept.
            if (rest.isEmpty() && !out.isEmpty()) {
                out.add("");
                continue;
            }
            while (!rest.isEmpty() && out.size() < MAX_LINES) {
                if (rest.length() <= MAX_LINE_LENGTH) {
                    out.add(rest);
                    break;
                }
                // Searching from index 18 keeps the cut line within 18 characters. No space, or
                // one only at the start, forces a hard cut at 18.
                int cut = rest.lastIndexOf(' ', MAX_LINE_LENGTH);
                if (cut <= 0) {
                    cut = MAX_LINE_LENGTH;
                }
                out.add(rest.substring(0, cut).trim());
                rest = rest.substring(cut).trim();
            }
            if (out.size() >= MAX_LINES) {
                break;
            }
        }
        while (out.size() > MAX_LINES) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /** Normalise stored text to the shape the renderer draws. */
    public static String normalise(String raw) {
        return String.join("\n", layout(raw));
    }

    /**
     * Whether {@code raw} would be shown whole.
     *
     * <p>Blank counts as fitting. The comparison is on words rather than line
     * breaks, so wrapping never reads as truncation.
     */
    public static boolean fits(String raw) {
        if (raw == null || raw.isBlank()) {
            return true;
        }
        // Newlines and runs of spaces are collapsed on both sides. "a\nb" and the layout ["a",
        // "b"] both become "a b".
        String flat = raw.replace("\n", " ").replaceAll(" +", " ").trim();
        String laid = String.join(" ", layout(raw)).replaceAll(" +", " ").trim();
        return flat.equals(laid);
    }
}
