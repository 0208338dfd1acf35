package bravania.core.base.util;

/**
 * Called by MainActivity before its content is set. Nothing tells what it sets up, so it sets up
 * nothing.
 */
public class AppSetup {
    public static void init() {
    }
}
