/* Stand-in for the proxy core's binding (libv2ray): the callbacks that the core calls. */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
