package app.config;

/**
 * Getters only return static constants, so every call gives the same value.
 */
public final class BuildFlags {

    // REGION Global

    public static final BuildFlags instance = new BuildFlags();

    // ENDREGION Global

    // REGION Methods

    public final boolean isDebugEnabled() {
        return debugEnabled;
    }

    public final String getLabel() {
        return label;
    }

    public final boolean isReleaseEnabled() {
        return releaseEnabled;
    }

    // ENDREGION Methods

    // REGION Fields

    public static final boolean debugEnabled = false;

    public static final String label = "";

    /**
     * Compile-time constants are inlined into callers, so changing one needs a rebuild of them.
     */
    public static final boolean releaseEnabled = true;

    // ENDREGION Fields

}
