package mygame.lore;

/**
 * The pure decision state behind Ember's scroll: a transient line passes over the
 * face on its own timer, while sticky lines stay until set aside, with at most one
 * buffered behind the current one. An exact repeat of the sticky line restarts it.
 *
 * <p>No jME imports: {@link #update} takes {@code tpf}, so all of this is testable
 * without an engine.</p>
 */
public final class EmberScroll {

    /** What kind of line this is, and therefore whether it sticks. */
    public enum Kind {
        /** Writing — sticks until set aside. */
        WRITING,
        /** Notice — sticks until set aside. */
        NOTICE,
        /** Transient notification — passes on its own timer. */
        TRANSIENT
    }

    /** Timing table, in seconds. */
    static final float FADE_IN  = 0.5F;
    /**
     * A transient line lives 0.5 + 6 + 1 = 7.5 s.
     */
    static final float HOLD     = 6.0F;
    static final float FADE_OUT = 1.0F;
    /** Minimum time a sticky line stays before {@link #acceptsNewLine} allows another. */
    static final float READ_TIME   = 10.0F;
    /**
     * A sticky line stays at full alpha until 25 s, then fades to REST_ALPHA by 26.5 s.
     */
    static final float HOLD_FULL   = 25.0F;
    static final float REST_FADE   = 1.5F;   // resting alpha level, entered gently
    static final float REST_ALPHA  = 0.85F;
    /** Seconds for the scroll to unroll fully. */
    static final float OPEN_TIME = 0.45F;
    /** Seconds for the scroll to roll up again. */
    static final float CLOSE_TIME = 0.32F;
    /** Openness from which the ink starts to show. */
    static final float INK_REVEAL_FROM = 0.70F;

    /** One line's worth of state. All timers advance only in {@link #update}. */
    public static final class Entry {
        private final String text;
        private final Kind kind;
        private final boolean critical;
        private float age;  // seconds on the current face — advanced by update only

        Entry(String text, Kind kind, boolean critical) {
            this.text = text;
            this.kind = kind;
            this.critical = critical;
        }

        public String text() { return text; }
        public Kind kind() { return kind; }
        public boolean critical() { return critical; }
        /** Seconds on the current face. */
        public float age() { return age; }
    }

    private Entry sticky;       // the current sticky line
    /**
     * There is a single buffer seat; a third sticky line drops the oldest.
     */
    private Entry stickyPrev;   // the one sticky line buffered behind it
    private Entry passing;      // the current transient line

    /** Unroll progress, 0 = closed, 1 = fully open. Smoothstepped at read time;
     *  {@code lastShown} carries the line being rolled away so the close animates
     *  the message it was showing. */
    private float openness;
    private Entry lastShown;


    /** Alphas of the last drawn line, held while the scroll closes. */
    private float lastParchmentAlpha;
    private float lastInkAlpha;

    /** True while a line is drawn or the scroll has not finished closing. */
    public boolean panelVisible() {
        return drawn() != null || openness > 0f;
    }


    /** Hand over new text. A null or empty text is ignored. Transient lines replace
     *  the passing one; sticky lines push the current sticky line into the buffer. */
    public void speak(String text, Kind kind, boolean critical) {
        if (text == null || text.isEmpty()) return;
        if (!sticks(kind)) {
            passing = new Entry(text, kind, critical);
            return;
        }
        // Only the current sticky line is checked. Repeating the buffered text pushes the current
        // line back and makes a new entry.
        if (sticky != null && text.equals(sticky.text)) {
            // An exact repeat RESTARTS the read instead of taking the buffer seat.
            sticky.age = 0f;
            return;
        }
        // Any line already waiting in the buffer is discarded.
        if (sticky != null) stickyPrev = sticky;  // replaces any older buffered line
        sticky = new Entry(text, kind, critical);
    }

    /** Advance unless suppressed. */
    public void update(float tpf, boolean suppressed) {
        if (suppressed) return;
        if (passing != null) {
            // A passing line ages while it covers a sticky one.
            passing.age += tpf;
            // Passing text expires once it has faded out.
            if (passing.age >= FADE_IN + HOLD + FADE_OUT) passing = null;
        }
        // The sticky line ages even while hidden behind a passing line, so it can reach READ_TIME
        // unseen.
        if (sticky != null) sticky.age += tpf;

        // The openness animation follows the drawn line: passing when there is one,
        // otherwise the sticky line.
        if (drawn() != null) {
            // Opening takes 0.45 s, about 27 frames at 60 fps. Closing takes 0.32 s.
            openness = Math.min(1f, openness + tpf / OPEN_TIME);
            // A snapshot is taken every drawn frame, so the close keeps showing the last text and
            // alphas.
            lastShown = drawn();
            lastParchmentAlpha = parchmentPresence(lastShown);
            lastInkAlpha = alpha();
        } else {
            openness = Math.max(0f, openness - tpf / CLOSE_TIME);
            // Math.max clamps openness to exactly 0, so the equality test is reached.
            if (openness == 0f) lastShown = null;
        }
    }

    /** Set the sticky line aside and bring back the buffered one, if any.
     *  Returns false when there is nothing sticky to set aside. */
    public boolean dismiss() {
        if (sticky == null) return false;
        sticky = stickyPrev;   // the buffered line, or nothing
        stickyPrev = null;
        // The line that comes back skips its fade-in.
        if (sticky != null) sticky.age = FADE_IN;
        return true;
    }

    /** Drop the sticky line and the buffered one. */
    public void clearSticky() {
        sticky = null;
        stickyPrev = null;
    }

    /** The line the face should currently paint: passing first, else sticky. */
    public Entry drawn() {
        if (passing != null) return passing;
        return sticky;
    }

    /** Sticky lines waiting behind the current one. */
    public int pending() {
        return stickyPrev == null ? 0 : 1;
    }

    /** True when neither a sticky nor a passing line is present. */
    public boolean isIdle() {
        return sticky == null && passing == null;
    }

    /** True when there is no sticky line, or it has been up for {@link #READ_TIME}. */
    public boolean acceptsNewLine() {
        // Age keeps counting past READ_TIME, so once it is reached this stays true until a new
        // sticky line arrives.
        return sticky == null || sticky.age >= READ_TIME;
    }

    /** Line alpha: fade-in → hold → fade-out while passing, or
     *  fade-in → full hold → gentle fade to {@link #REST_ALPHA} while sticky. */
    public float alpha() {
        Entry e = drawn();
        if (e == null) return 0f;
        if (!sticks(e.kind)) {
            if (e.age < FADE_IN) return e.age / FADE_IN;
            if (e.age < FADE_IN + HOLD) return 1f;
            // At age 7.0: 1 - (7.0 - 6.5) / 1 = 0.5.
            if (e.age < FADE_IN + HOLD + FADE_OUT) return 1f - (e.age - FADE_IN - HOLD) / FADE_OUT;
            return 0f;
        }
        if (e.age < FADE_IN) return e.age / FADE_IN;
        if (e.age < HOLD_FULL) return 1f;
        if (e.age < HOLD_FULL + REST_FADE) {
            // At age 26.0: 1 - 0.15 × 1 / 1.5 = 0.9.
            return 1f - (1f - REST_ALPHA) * (e.age - HOLD_FULL) / REST_FADE;
        }
        return REST_ALPHA;
    }

    /** Whether this kind stays until set aside (true) or passes (false). Writing
     *  and Notice stick; only Transient lines pass. */
    public static boolean sticks(Kind kind) {
        return kind != Kind.TRANSIENT;
    }

    /** The line to paint, including the one still rolling away while the scroll closes. */
    public Entry displayed() {
        Entry now = drawn();
        if (now != null) return now;
        return openness > 0f ? lastShown : null;
    }

    /** Smoothstepped openness. */
    public float unroll() {
        // Computes 3t² - 2t³: 0.25 maps to 0.156 and 0.5 maps to 0.5.
        return openness * openness * (3f - 2f * openness);
    }

    public float parchmentAlpha() {
        Entry e = drawn();
        if (e != null) return parchmentPresence(e);
        return openness > 0f ? lastParchmentAlpha : 0f;
    }

    /** The parchment is fully opaque during the fade-in, then follows the line alpha. */
    private float parchmentPresence(Entry e) {
        // The parchment shows fully at once while the ink fades in over it.
        return e.age < FADE_IN ? 1f : alpha();
    }

    /** Ink alpha: hidden until the scroll is {@link #INK_REVEAL_FROM} open, then ramps to the line alpha. */
    public float inkAlpha() {
        float ink = drawn() != null ? alpha() : openness > 0f ? lastInkAlpha : 0f;
        // This uses raw openness, not unroll(). At openness 0.85 the ink is at half the line
        // alpha.
        if (openness <= INK_REVEAL_FROM) return 0f;
        if (openness >= 1f) return ink;
        return ink * (openness - INK_REVEAL_FROM) / (1f - INK_REVEAL_FROM);
    }

    /** Placement: left margin as a fraction of screen width. */
    static final float MARGIN_FRAC = 0.02f;
    static final float MAX_WIDTH = 560f;
    static final float MIN_WIDTH = 280f;
    /** Maximum width as a fraction of screen width. */
    static final float CLEAR_W_FRAC = 0.415f;
    /** Highest point of the scroll as a fraction of screen height. */
    static final float CEILING_FRAC = 0.38f;
    /** Width : height of the scroll image. */
    static final float SCROLL_ASPECT = 3.2f;
    static final float HOTBAR_TOP = 48f;
    static final float HOTBAR_CLEARANCE = 24f;
    static final float FONT_MAX = 17f;
    static final float FONT_MIN = 11f;

    /** Screen rectangle, font size and hint row height for the scroll. */
    public record Layout(float x, float y, float w, float h, float fontSize, float hintY) {}

    public static Layout layout(float screenW, float screenH) {
        // The vertical margin comes from screen height; MARGIN_FRAC only sets x.
        final float margin = screenH * 0.05f;
        // At 1280×720: margin 36, bottom 108, ceilingY 273.6, so the width limit is min(560,
        // 531.2, 529.92) = 529.92, h = 165.6, font ≈ 16.1.
        final float bottom = margin + HOTBAR_TOP + HOTBAR_CLEARANCE;
        final float ceilingY = screenH * CEILING_FRAC;

        float w = Math.min(MAX_WIDTH,
                Math.min(screenW * CLEAR_W_FRAC, (ceilingY - bottom) * SCROLL_ASPECT));
        // MIN_WIDTH overrides the ceiling limit. At 800×480, w = 280 and the top reaches 183.5,
        // above the 182.4 ceiling.
        w = Math.max(MIN_WIDTH, w);
        final float h = w / SCROLL_ASPECT;
        final float x = screenW * MARGIN_FRAC;
        final float fontSize = Math.max(FONT_MIN, Math.min(FONT_MAX, FONT_MAX * w / MAX_WIDTH));
        // y is the scroll's bottom edge; the hint row starts 5 px below it.
        return new Layout(x, bottom, w, h, fontSize, bottom - 5f);
    }
}
