/*
 * Stand-in for the proxy core's binding (libv2ray), which is outside code and not served: it
 * makes the core controller that SolvaZoService drives. No proxying: the engine is not rebuilt.
 */
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    /** The real core reads its data files from {@code envPath}; this stand-in has none to read. */
    public static void initCoreEnv(String envPath, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
