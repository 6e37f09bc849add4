/*
 * Static-only holder: the private constructor stops instances, and initialize takes no arguments,
 * returns nothing and keeps no state.
 */
package mellelix.ir.smartwebview;

/**
 * The app-wide set-up that MainActivity calls once at start. Nothing reads anything back from it,
 * and no service stands behind it here: the call has nothing to do.
 */
public final class NovinApp {

    private NovinApp() {}

    public static void initialize() {}
}
