package com.solvazo.app

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import standin.Host

/** Opens the app as a user does and lets [Host] run its services; each event the screen gets is kept. */
abstract class AppTest {
  val app = RuntimeEnvironment.getApplication()
  val host = Host()
  val events = ArrayList<String>()
  lateinit var screen: ActivityController<MainActivity>

  @Before fun freshAccountant() {
    // The object outlives each test's application: let the screen bind it to this one.
    TrafficAccountant::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(TrafficAccountant, null)
    TrafficAccountant.apiBase = ""
    TrafficAccountant.token = ""
  }

  @After fun stopService() {
    host.service?.destroy()
  }

  /** Opens [MainActivity] with [extras]; with [consent] the user has allowed the VPN before. */
  fun open(consent: Boolean = true, vararg extras: Pair<String, Any>): MainActivity {
    ShadowVpnService.setPrepareResult(if (consent) null else Intent())
    val intent = Intent(app, MainActivity::class.java)
    for ((k, v) in extras) when (v) {
      is String -> intent.putExtra(k, v)
      is Boolean -> intent.putExtra(k, v)
      is Double -> intent.putExtra(k, v)
    }
    screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val shown = VpnBridge.listener
    VpnBridge.listener = { events += it; shown?.invoke(it) }
    host.pump()
    return screen.get()
  }

  /** What the screen's one TextView shows. */
  fun shown() = (screen.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()

  fun stop() {
    screen.newIntent(Intent(SolvaZoService.ACTION_STOP))
    host.pump()
  }

  /** Waits until the accountant's steps and reports queued so far are done. */
  fun settle() {
    for (name in listOf("executor", "netExecutor")) {
      val queue = TrafficAccountant::class.java.getDeclaredField(name).apply { isAccessible = true }
      (queue.get(TrafficAccountant) as ExecutorService).submit {}.get()
    }
  }

  fun await(what: String, done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
      if (System.currentTimeMillis() > until) fail("timed out: $what")
      Thread.sleep(20)
      host.pump()
    }
  }
}
