/*
 * Stand-in for Android's part of a run under Robolectric, which records the services an app
 * starts but runs none: it hands each service intent to SolvaZoService, creating it when none is
 * live, and destroys it once it stops itself.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.solvazo.app.SolvaZoService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public class Host {
    public ServiceController<SolvaZoService> service;

    /** Runs the main looper and delivers the started services' intents until none is left. */
    public void pump() {
        while (true) {
            ShadowLooper.idleMainLooper();
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) return;
            if (service == null) service = Robolectric.buildService(SolvaZoService.class, intent).create();
            service.withIntent(intent).startCommand(0, 0);
        }
    }
}
