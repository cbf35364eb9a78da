/*
 * Stand-in for the TUN device under Robolectric, which has none: a shadow of VpnService.Builder
 * whose establish() hands a real file descriptor once the user has given VPN consent, and null
 * while VpnService.prepare would still ask, as Android does. Its address, route and DNS setters
 * take the platform's InetAddress parsing, which the JVM lacks, and addDisallowedApplication the
 * system's package service, which Robolectric leaves out. Set in robolectric.properties.
 */
package standin;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(app) != null) return null;
        return ParcelFileDescriptor.open(new File(app.getCacheDir(), "tun"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
