/*
 * Tests the tunnel's life cycle through MainActivity and SolvaZoService, run by Host with the stub
 * core and the shadow TUN builder. They also cover the service's static helpers and the launcher
 * resources. Most tests check the exact list of events the screen received and whether Host still
 * holds a live service.
 */
package com.solvazo.app

import android.app.Activity
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import standin.ReportServer

@RunWith(RobolectricTestRunner::class)
class TunnelTest : AppTest() {

  @Test fun connectAsksConsentThenStartsCoreOnTun() {
    // Without consent, prepare gives an intent, and the activity starts it for a result; the test
    // takes it as the consent request.
    val screen = open(false, "config" to "{}")
    val ask = shadowOf(screen).nextStartedActivityForResult
    // Consent is granted before the result is delivered, since the shadow builder's establish
    // checks prepare again.
    ShadowVpnService.setPrepareResult(null)
    shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null)
    host.pump()
    assertEquals(listOf("startup"), events)
    assertEquals("startup", shown())
    val note = shadowOf(host.service!!.get()).lastForegroundNotification
    // The foreground notification's tap intent leads back to MainActivity.
    assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
    assertEquals(true, TrafficAccountant.snapshot()["running"])
  }

  @Test fun reconnectSwallowsOldCoreShutdown() {
    open(true, "config" to "{}")
    val service = host.service!!.get()
    // A second config on the same screen restarts the core in the same service. Only two startups
    // are expected, so the old core's shutdown must not reach the screen and the service must stay
    // in the foreground.
    screen.newIntent(screen.get().intent.putExtra("config", """{"log":{}}"""))
    host.pump()
    assertEquals(listOf("startup", "startup"), events)
    assertTrue(host.service!!.get() === service)
    assertFalse(shadowOf(service).isForegroundStopped)
  }

  @Test fun stopEndsTunnelAndNotification() {
    open(true, "config" to "{}")
    val service = host.service!!.get()
    stop()
    assertEquals(listOf("startup", "shutdown"), events)
    assertNull(host.service)
    // Stopping must both leave the foreground and remove the notification.
    assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved)
    assertEquals(false, TrafficAccountant.snapshot()["running"])
  }

  @Test fun refusedStartsRollBack() {
    open(true, "config" to " ")
    assertEquals(listOf("error:empty config"), events)
    assertNull(host.service)
    events.clear()
    // The core refuses unparsable JSON, and its message follows the error prefix.
    open(true, "config" to "{broken")
    assertTrue(events.single(), events.single().startsWith("error:invalid config: "))
    assertNull(host.service)
    events.clear()
    val screen = open(false, "config" to "{}")
    // A cancelled request still starts the service; with prepare still asking, establish gives
    // null and the start fails as error:tun.
    shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    host.pump()
    assertEquals(listOf("error:tun"), events)
    assertEquals("error:tun", shown())
    assertNull(host.service)
  }

  @Test fun revokeStopsTunnel() {
    open(true, "config" to "{}")
    // Called directly, as the system does when it revokes the VPN.
    host.service!!.get().onRevoke()
    host.pump()
    assertEquals(listOf("startup", "revoked", "shutdown"), events)
    assertNull(host.service)
  }

  @Test fun parseProxyStatsReadsNestedOrFlatAndClamps() {
    assertEquals(10L to 20L, TrafficAccountant.parseProxyStats("""{"proxy":{"uplink":10,"downlink":20}}"""))
    // Negative counts are clamped to 0, and surrounding whitespace is accepted.
    assertEquals(5L to 0L, TrafficAccountant.parseProxyStats(""" {"uplink":5,"downlink":-3} """))
    assertEquals(7L to 8L, TrafficAccountant.parseProxyStats("""{"":7,"down":8}"""))
    // Empty or unparsable input yields zero traffic rather than throwing.
    for (bad in listOf("", "{oops", "proxy uplink 5")) assertEquals(0L to 0L, TrafficAccountant.parseProxyStats(bad))
  }

  @Test fun protectAndDelayNeedLiveTunnel() {
    val server = ReportServer(0, "t", setOf("n"), 1)
    try {
      // Before any tunnel runs, protecting a socket fails and the delay is -1.
      assertFalse(SolvaZoService.protectSocket(Socket()))
      assertEquals(-1L, SolvaZoService.measureConnectedDelay(server.base() + "/"))
      open(true, "config" to "{}")
      assertTrue(SolvaZoService.protectSocket(Socket()))
      assertTrue(SolvaZoService.measureConnectedDelay(server.base() + "/") >= 0)
      val closed = ServerSocket(0).use { it.localPort }
      // A refused connection is reported as -1, not thrown.
      assertEquals(-1L, SolvaZoService.measureConnectedDelay("http://127.0.0.1:$closed/"))
      assertEquals(0L to 0L, SolvaZoService.queryProxyTraffic())
    } finally {
      server.stop()
    }
  }

  @Test fun launcherOpensScreenWithItsResources() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // The manifest starts the screen with LaunchTheme; onCreate switches to NormalTheme.
    assertEquals(R.style.LaunchTheme, app.packageManager.getActivityInfo(launch.component!!, 0).theme)
    val names = mapOf(R.style.NormalTheme to "NormalTheme", R.color.launch_bg to "launch_bg",
      R.drawable.launch_logo_dark to "launch_logo_dark", R.mipmap.ic_launcher_round to "ic_launcher_round",
      R.xml.file_paths to "file_paths")
    for ((id, name) in names) assertEquals(name, app.resources.getResourceEntryName(id))
    assertNotNull(app.getDrawable(R.drawable.launch_background))
    assertNotNull(app.getDrawable(app.applicationInfo.icon))
    // Opened with no config and no consent, the screen neither asks for consent nor starts a
    // service.
    open(false)
    assertNull(shadowOf(screen.get()).nextStartedActivityForResult)
    assertNull(host.service)
  }
}
