/*
 * Runs the device VPN. A start intent carrying a JSON config opens a TUN interface and hands its
 * file descriptor to a libv2ray core, which then carries the device's traffic while the app's own
 * package stays outside the tunnel. Each start first tears down any previous core and TUN under
 * the restarting flag, then builds new ones and starts TrafficAccountant. TrafficAccountant polls
 * readProxyStats and calls stopForQuota when usage hits its limit. Stops from user action,
 * revocation, quota, failure and destruction all go through stopTunnel. The companion keeps the
 * live instance so other code can protect sockets and measure delay through the running core.
 */
package com.solvazo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import java.net.Socket

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * 系统 VPN 服务：通过 libv2ray 启动内核，内核以 TUN fd 接管设备流量。
 *
 * 本 App 自身被排除在 VPN 之外。
 */
class SolvaZoService : VpnService() {

  /**
   * Non-null only while a core loop is running; readProxyStats and measureConnectedDelay return
   * their fallback values when it is null.
   */
  private var controller: CoreController? = null
  /**
   * Volatile so the core callback sees the value set in onStartCommand, whatever thread the
   * callback runs on.
   */
  @Volatile private var restarting: Boolean = false
  private var tun: ParcelFileDescriptor? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Core lifecycle callbacks.
   *
   * When we replace the core we first call [CoreController.stopLoop], which can
   * fire the OLD core's `shutdown()`. The [restarting] flag swallows shutdowns
   * while a restart is in flight.
   */
  private val callback = object : CoreCallbackHandler {
    override fun startup(): Long {
      Log.i(TAG, "Core startup callback")
      VpnBridge.emit("startup")
      return 0L
    }

    override fun shutdown(): Long {
      // True only around the releaseTunnel call in onStartCommand, so shutdowns caused by
      // stopTunnel still reach the UI.
      if (restarting) {
        Log.i(TAG, "Ignoring shutdown callback during restart")
        return 0L
      }
      Log.i(TAG, "Core shutdown callback")
      VpnBridge.emit("shutdown")
      return 0L
    }

    override fun onEmitStatus(code: Long, message: String?): Long {
      // Surface core diagnostics in logcat.
      if (!message.isNullOrEmpty()) {
        Log.d(TAG, "Core status ($code): $message")
      }
      return 0L
    }
  }

  override fun onCreate() {
    super.onCreate()
    activeService = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    activeService = this
    if (intent?.action == ACTION_STOP) {
      Log.i(TAG, "Stopping VPN tunnel by user action")
      stopTunnel()
      stopSelf()
      return START_NOT_STICKY
    }

    // A missing intent or extra becomes an empty string, which the blank check below rejects.
    val configJson = intent?.getStringExtra("config").orEmpty()
    // The service is promoted to foreground before any check, so the blank-config and failure
    // paths also enter the foreground state that stopTunnel then leaves.
    startAsForeground()
    if (configJson.isBlank()) {
      Log.e(TAG, "Cannot start VPN: config is blank")
      VpnBridge.emit("error:empty config")
      stopTunnel()
      stopSelf()
      return START_NOT_STICKY
    }

    try {
      Log.i(TAG, "Initializing core environment and opening TUN")
      Libv2ray.initCoreEnv(filesDir.absolutePath, "")
      // 顺序：先释放旧的 core/TUN，再建立新的。
      // 旧的 controller.stopLoop() 可能触发旧 callback 的 shutdown()，
      // 释放期间用 restarting 忽略它。
      restarting = true
      // The finally block resets the flag even if releaseTunnel throws, so later shutdown
      // callbacks are not swallowed.
      try {
        releaseTunnel()
      } finally {
        restarting = false
      }
      val builtTun = openTun()
      tun = builtTun
      // Each start gets a new controller bound to the same callback object, so the restarting flag
      // covers both the old core and the new one.
      val core = Libv2ray.newCoreController(callback)
      controller = core
      // The core receives only the raw fd; the ParcelFileDescriptor stays held in tun and is
      // closed in releaseTunnel.
      core.startLoop(configJson, builtTun.fd)
      Log.i(TAG, "Core loop started (tun fd=${builtTun.fd})")
      TrafficAccountant.begin(
        this,
        statsReader = { readProxyStats() },
        quotaHandler = { reason -> stopForQuota(reason) },
      )
    } catch (e: Exception) {
      // Roll back any partially constructed VPN state.
      Log.e(TAG, "Failed to start VPN core", e)
      // An exception whose message is "  bad  " emits "error:bad". A null message falls back to
      // toString(), and plain "error" is sent only if the result is blank.
      val reason = (e.message ?: e.toString()).trim()
      VpnBridge.emit(if (reason.isEmpty()) "error" else "error:$reason")
      stopTunnel()
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // The shared reference is cleared only if a newer instance has not already replaced it.
    if (activeService === this) {
      activeService = null
    }
    stopTunnel()
    super.onDestroy()
  }

  override fun onRevoke() {
    Log.w(TAG, "VPN permission revoked by system")
    VpnBridge.emit("revoked")
    stopTunnel()
    stopSelf()
    super.onRevoke()
  }

  private fun openTun(): ParcelFileDescriptor {
    val builder = Builder()
      .setSession("群星加速器")
      .setMtu(1500)
      .addAddress("10.88.88.2", 32)
      .addRoute("0.0.0.0", 0)
      .addAddress("fd00:88::2", 128)
      .addRoute("::", 0)
      .addDnsServer("1.1.1.1")
      .addDnsServer("2606:4700:4700::1111")
      .addDisallowedApplication(packageName)

    // establish() returns null when VPN permission is missing; error() then throws, and
    // onStartCommand reports it as "error:tun".
    return builder.establish() ?: error("tun")
  }

  /** 释放当前内核/TUN，但保留前台通知。 */
  private fun releaseTunnel() {
    // Accounting is ended only when a core existed, which pairs it with the begin call made after
    // startLoop.
    if (controller != null) TrafficAccountant.end()
    try {
      controller?.stopLoop()
    } catch (e: Exception) {
      Log.w(TAG, "stopLoop error", e)
    }
    // Cleared even if stopLoop threw, so a failed stop is never retried on the same controller.
    controller = null
    try {
      tun?.close()
    } catch (e: Exception) {
      Log.w(TAG, "tun close error", e)
    }
    tun = null
  }

  private fun stopTunnel() {
    releaseTunnel()
    // Unlike releaseTunnel, this also removes the notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  private fun startAsForeground() {
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "连接状态", NotificationManager.IMPORTANCE_LOW).apply {
        setShowBadge(false)
      }
    )
    // Tapping the notification opens MainActivity.
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE
    )
    val note = Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("群星加速器")
      .setContentText("已连接")
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setContentIntent(open)
      .setOngoing(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Android 14+ 要求 startForeground 明确前台服务类型（specialUse）。
      startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, note)
    }
  }

  // 读取内核全部 outbound 的流量统计，交给 TrafficAccountant 解析。
  private fun readProxyStats(): Pair<Long, Long> {
    // Returns a zero pair when no core is running or the query fails, so a stopped tunnel counts
    // no usage.
    val core = controller ?: return 0L to 0L
    val out = try { core.queryAllOutboundTrafficStats().orEmpty().trim() } catch (e: Exception) {
      Log.w(TAG, "queryAllOutboundTrafficStats failed", e)
      return 0L to 0L
    }
    return TrafficAccountant.parseProxyStats(out)
  }

  /** 用量触顶：在主线程收起隧道并通过 VpnBridge 告知 UI。 */
  private fun stopForQuota(reason: String) {
    // Posting moves the teardown onto the main thread, where the lifecycle methods run, so it does
    // not interleave with onStartCommand or onDestroy.
    mainHandler.post {
      Log.i(TAG, "Stopping tunnel: subscription $reason")
      VpnBridge.emit("quota:$reason")
      stopTunnel()
      stopSelf()
    }
  }

  companion object {
    private const val TAG = "SolvaZoService"
    private const val CHANNEL_ID = "vpn"
    private const val NOTIFICATION_ID = 7
    const val ACTION_STOP = "com.solvazo.app.stop"
    /** 当前存活的服务实例。 */
    @Volatile private var activeService: SolvaZoService? = null

    /** 为 [socket] 调用 VpnService#protect()，返回是否成功。 */
    fun protectSocket(socket: Socket): Boolean {
      // Returns false when no service is live, such as before the first start or after onDestroy.
      val svc = activeService ?: return false
      return try {
        svc.protect(socket)
      } catch (e: Exception) {
        Log.w(TAG, "protectSocket failed", e)
        false
      }
    }

    /**
     * 通过已建立的内核测量连通延迟。
     * 必须在 VPN 连接后调用；失败返回 -1。
     */
    fun measureConnectedDelay(url: String): Long {
      val svc = activeService ?: return -1L
      // -1 also covers a live service that has no running core.
      val ctrl = svc.controller ?: return -1L
      return try {
        ctrl.measureDelay(url)
      } catch (e: Exception) {
        Log.d(TAG, "connected delay failed: ${e.message}")
        -1L
      }
    }

    /** 始终返回 0/0。 */
    fun queryProxyTraffic(): Pair<Long, Long> {
      return 0L to 0L
    }
  }
}
