/*
 * Tests traffic accounting against a loopback ReportServer. They seed the accountant's stored
 * ledger or open period, open MainActivity with billing extras, drain the accountant's executors
 * through settle, and then check what stays pending and what the server counted.
 */
package com.solvazo.app

import android.content.Context
import android.content.Intent
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ReportServer

@RunWith(RobolectricTestRunner::class)
class AccountingTest : AppTest() {
  private val servers = ArrayList<ReportServer>()
  /**
   * Tests write this store before open so that the accountant, bound through MainActivity, finds
   * those entries.
   */
  private val prefs get() = app.getSharedPreferences("astra_traffic", Context.MODE_PRIVATE)

  @After fun stopServers() = servers.forEach { it.stop() }

  /**
   * Port 0 lets the system pick a free port; the server accepts token tok and knows only node n1.
   */
  private fun server(limit: Long) = ReportServer(0, "tok", setOf("n1"), limit).also { servers += it }

  private fun entry(node: String, session: String, seq: Int, up: Long = 10, down: Long = 20) =
    JSONObject().put("node_id", node).put("session_id", session).put("seq", seq).put("", up).put("down", down)

  /**
   * The delay GET goes through the stub core, which counts its bytes as proxy traffic; cutNow is
   * called right after so the test works on those bytes at once.
   */
  private fun connectSource(server: ReportServer, source: Boolean = true) {
    open(true, "config" to "{}", "node_id" to "n1", "is_source" to source, "api_base" to server.base(), "token" to "tok")
    assertTrue(SolvaZoService.measureConnectedDelay(server.base() + "/") >= 0)
    TrafficAccountant.cutNow()
  }

  @Test fun sourceCutReachesServerAndSnapshotShowsItsFigures() {
    val server = server(1_000_000)
    connectSource(server)
    await("report") { server.used() > 0 && TrafficAccountant.snapshot()["pending_count"] == 0 }
    settle()
    val snap = TrafficAccountant.snapshot()
    assertEquals(snap["session_up"] as Long + snap["session_down"] as Long, server.used())
    assertEquals(server.used(), snap["server_used"])
    assertEquals(1_000_000 - server.used(), snap["server_remaining"])
  }

  @Test fun quotaAnswerStopsTunnel() {
    // With a limit of 1 byte, the first reported bytes reach the limit, so the server answers
    // disconnect with reason exhausted.
    connectSource(server(1))
    await("quota stop") { host.service == null }
    assertEquals(listOf("startup", "quota:exhausted", "shutdown"), events)
    assertEquals("exhausted", TrafficAccountant.snapshot()["quota_reason"])
  }

  @Test fun refusedEntriesDropWhileUnsentOnesStay() {
    val server = server(1_000_000)
    // The socket is bound and closed at once, which leaves a port that refuses connections, so
    // reports sent to it fail.
    val closed = ServerSocket(0).use { it.localPort }
    // Node n9 is unknown to the server, which answers 404 for that entry.
    val ledger = JSONArray().put(entry("n1", "s", 0)).put(entry("n9", "s", 1)).put(entry("n1", "s", 2))
    prefs.edit().putString("ledger", ledger.toString()).commit()
    open(false, "api_base" to "http://127.0.0.1:$closed", "token" to "tok")
    settle()
    assertEquals(3, TrafficAccountant.pending().size)
    screen.newIntent(Intent().putExtra("api_base", server.base()).putExtra("token", "wrong"))
    settle()
    assertEquals(3, TrafficAccountant.pending().size)
    // Only the token changes; the test expects the base from the previous intent still to be used.
    screen.newIntent(Intent().putExtra("token", "tok"))
    settle()
    assertEquals(0, TrafficAccountant.pending().size)
    // The n9 entry is dropped as refused, and only the two n1 entries count: 2 × (10 + 20) = 30.
    assertEquals(30L, server.used())
  }

  @Test fun ackDropsConfirmedEntriesAndKeepsServerFigures() {
    prefs.edit().putString("ledger", JSONArray().put(entry("n1", "a", 1)).put(entry("n1", "b", 1)).toString()).commit()
    open(false)
    assertEquals(listOf("a", "b"), TrafficAccountant.pending().map { it["session_id"] })
    assertEquals(10L to 20L, TrafficAccountant.pending()[0].let { it[""] to it["down"] })
    // Entries are acknowledged by session#seq, so a#1 drops only session a's entry.
    TrafficAccountant.ack(listOf("a#1"), """{"remaining":7,"used":3,"limit":10}""")
    settle()
    assertEquals(listOf("b"), TrafficAccountant.pending().map { it["session_id"] })
    assertEquals(7L, TrafficAccountant.snapshot()["server_remaining"])
  }

  @Test fun flushWithRecoversSavedOpenPeriodOnce() {
    val server = server(1_000_000)
    val closed = ServerSocket(0).use { it.localPort }
    prefs.edit().putString("open", entry("n1", "s", 1).toString()).commit()
    open(false, "api_base" to "http://127.0.0.1:$closed", "token" to "tok")
    settle()
    // The saved open period of 10 + 20 bytes shows as 30 queued while the server is unreachable.
    assertEquals(30L, TrafficAccountant.snapshot()["queued"])
    // An intent with no extras flushes again; the open period must become exactly one pending
    // entry.
    screen.newIntent(Intent())
    settle()
    assertEquals(1, TrafficAccountant.pending().size)
    screen.newIntent(Intent().putExtra("api_base", server.base()))
    settle()
    assertEquals(30L, server.used())
    assertEquals(0, TrafficAccountant.pending().size)
  }

  @Test fun nonSourceNodeReportsNothing() {
    val server = server(1_000_000)
    connectSource(server, source = false)
    stop()
    settle()
    // Bytes are still measured for the session, yet nothing is queued or sent.
    assertTrue(TrafficAccountant.snapshot()["session_up"] as Long > 0)
    assertEquals(0, TrafficAccountant.pending().size)
    assertEquals(0L, server.used())
  }
}
