/*
 * The start for a run here: Robolectric stands in for Android as the app's host. It starts the
 * subscription server stand-in on loopback, opens MainActivity with the given settings (the user
 * has allowed the VPN), hands the app's service intents to SolvaZoService through Host, makes
 * traffic through the tunnel each second and prints what the screen shows and the accountant's
 * snapshot; at the end it disconnects through MainActivity. It asserts nothing.
 *
 * Args: CONFIG_FILE NODE_ID IS_SOURCE TOKEN LIMIT_BYTES SECONDS (see the README).
 */
package standin;

import android.content.Intent;
import com.solvazo.app.MainActivity;
import com.solvazo.app.SolvaZoService;
import com.solvazo.app.TrafficAccountant;
import com.solvazo.app.VpnBridge;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // The run itself is loaded again in Robolectric's sandbox: the arguments cross in a property.
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("launcher.args").split("\n");
        ReportServer server = new ReportServer(0, args[3], Set.of(args[1]), Long.parseLong(args[4]));
        Host host = new Host();
        ShadowVpnService.setPrepareResult(null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("config", Files.readString(Path.of(args[0])))
                .putExtra("node_id", args[1])
                .putExtra("is_source", Boolean.parseBoolean(args[2]))
                .putExtra("api_base", server.base())
                .putExtra("token", args[3]);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, start).setup();
        Function1<String, Unit> shown = VpnBridge.INSTANCE.getListener();
        VpnBridge.INSTANCE.setListener(event -> {
            System.out.println("screen: " + event);
            return shown.invoke(event);
        });
        for (int second = 1; second <= Integer.parseInt(args[5]); second++) {
            host.pump();
            SolvaZoService.Companion.measureConnectedDelay(server.base() + "/");
            Thread.sleep(1000);
            host.pump();
            System.out.println(second + "s " + TrafficAccountant.INSTANCE.snapshot());
        }
        screen.newIntent(new Intent(SolvaZoService.ACTION_STOP));
        host.pump();
        Thread.sleep(2000);
        System.out.println("final " + TrafficAccountant.INSTANCE.snapshot());
        System.out.println("server counted " + server.used() + " bytes");
        server.stop();
    }
}
