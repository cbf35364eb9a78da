/*
 * Each launch and new intent runs handle. A stop action is only forwarded to the service. Any
 * other intent sets the accountant's next node, source flag and multiplier and flushes its
 * reports; it asks for consent and starts the service only if it carries a config.
 */
package com.solvazo.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.TextView

/**
 * App 的入口：从 intent 取配置与计费设置，征得 VPN 授权后启动 [SolvaZoService]，
 * 并显示 [VpnBridge] 的最新事件。
 */
class MainActivity : Activity() {

  private lateinit var status: TextView
  private var config = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.NormalTheme)
    super.onCreate(savedInstanceState)
    status = TextView(this)
    setContentView(status)
    // Set before handle so the service's first events reach the screen; onDestroy clears it so the
    // shared object stops writing to this activity's view.
    VpnBridge.listener = { event -> status.text = event }
    handle(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    handle(intent)
  }

  override fun onDestroy() {
    VpnBridge.listener = null
    super.onDestroy()
  }

  private fun handle(intent: Intent) {
    if (intent.action == SolvaZoService.ACTION_STOP) {
      startService(Intent(this, SolvaZoService::class.java).setAction(SolvaZoService.ACTION_STOP))
      return
    }
    TrafficAccountant.init(this)
    TrafficAccountant.nextNodeId = intent.getStringExtra("node_id").orEmpty()
    TrafficAccountant.nextIsSource = intent.getBooleanExtra("is_source", false)
    TrafficAccountant.nextMultiplier = intent.getDoubleExtra("multiplier", 1.0)
    // 同时补发上次没送出的部分。
    TrafficAccountant.flushWith(intent.getStringExtra("api_base").orEmpty(), intent.getStringExtra("token").orEmpty())
    // Without a config extra, handling ends here: no consent is asked and no service is started.
    config = intent.getStringExtra("config") ?: return
    val consent = VpnService.prepare(this)
    if (consent != null) startActivityForResult(consent, REQUEST_VPN) else connect()
  }

  // 用户拒绝时也启动服务：它建不起 TUN，会报 error:tun。
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQUEST_VPN) connect()
  }

  private fun connect() {
    // Uses the config kept by the latest handle call, since the consent result arrives later.
    startForegroundService(Intent(this, SolvaZoService::class.java).putExtra("config", config))
  }

  companion object {
    private const val REQUEST_VPN = 1
  }
}
