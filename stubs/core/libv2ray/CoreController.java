/*
 * Stand-in for the proxy core's binding (libv2ray): a core that checks its config, reports its
 * start and stop, measures delay by a real HTTP GET and counts that traffic as the outbound
 * `proxy`. It moves no packets on the TUN device.
 */
package libv2ray;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        try {
            new JSONObject(config);
        } catch (JSONException e) {
            throw new Exception("invalid config: " + e.getMessage());
        }
        running = true;
        handler.startup();
    }

    public void stopLoop() {
        if (running) {
            running = false;
            handler.shutdown();
        }
    }

    /** GETs {@code url} and returns the milliseconds until the whole answer is read. */
    public long measureDelay(String url) throws Exception {
        URL u = new URL(url);
        boolean tls = "https".equals(u.getProtocol());
        int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
        long start = System.nanoTime();
        try (Socket socket = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket()) {
            socket.connect(new InetSocketAddress(u.getHost(), port), 10_000);
            socket.setSoTimeout(10_000);
            String path = u.getFile().isEmpty() ? "/" : u.getFile();
            byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + u.getHost()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            uplink.addAndGet(request.length);
            byte[] answer = socket.getInputStream().readAllBytes();
            downlink.addAndGet(answer.length);
            if (!new String(answer, 0, Math.min(5, answer.length), StandardCharsets.US_ASCII).equals("HTTP/")) {
                throw new Exception("no HTTP answer from " + url);
            }
        }
        return (System.nanoTime() - start) / 1_000_000;
    }

    /** The `proxy` outbound's bytes since the last query. */
    public String queryAllOutboundTrafficStats() throws JSONException {
        return new JSONObject().put("proxy", new JSONObject()
                .put("uplink", uplink.getAndSet(0))
                .put("downlink", downlink.getAndSet(0))).toString();
    }
}
