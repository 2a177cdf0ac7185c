package mygame.ui;

/** Central UI click SFX hook; default is silence. */
public final class UiSfx {
    private static final Runnable SILENT = () -> {};
    private static Runnable clickHandler = SILENT;

    private UiSfx() {
    }

    public static void setClickHandler(Runnable handler) {
        // Static and process-wide; null restores silence so playClick never needs a null check.
        clickHandler = handler != null ? handler : SILENT;
    }

    public static void playClick() {
        clickHandler.run();
    }
}
