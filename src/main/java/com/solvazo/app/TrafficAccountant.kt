/*
 * Keeps a node's traffic accounts. A one-second tick on a single-threaded scheduler pulls counter
 * deltas from a caller-supplied reader and adds them to session totals and pending totals. For
 * source sessions it closes a period into a persisted ledger queue every REPORT_INTERVAL_MS. A
 * separate network thread drains that queue from the head, POSTing each entry, removing
 * acknowledged or rejected ones and storing the server's quota snapshot. begin must run before
 * anything is counted, and end or a new begin finishes the running session; a periodically saved
 * open record lets a later begin or flushWith queue a period that never reached a cut.
 */
package com.solvazo.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Учёт трафика узла: читает счётчик ядра раз в секунду, режет периоды
 * (раз в [REPORT_INTERVAL_MS]) в ledger и отправляет их на сервер.
 *
 * Персист — в SharedPreferences с ключами `ledger`/`open`/`server`:
 * open — не чаще раза в [OPEN_PERSIST_MS], ledger — на каждом cut.
 */
object TrafficAccountant {

    private const val TAG = "AstraTraffic"
    /**
     * Period length for sources. With a one-second tick, a cut happens on the first tick at least
     * 60 000 ms after the previous cut.
     */
    const val REPORT_INTERVAL_MS = 60_000L
    private const val PREFS = "astra_traffic"
    private const val KEY_LEDGER = "ledger"
    private const val KEY_OPEN = "open"
    private const val KEY_SERVER = "server"
    private const val KEY_QUOTA = "quota_reason"
    /**
     * trim keeps only the newest 500 ledger entries, so older unsent entries are dropped once the
     * queue grows past this.
     */
    private const val MAX_LEDGER = 500
    /**
     * Between cuts the open record is rewritten at most once per 5 000 ms, so traffic counted
     * after the last save is not in it.
     */
    private const val OPEN_PERSIST_MS = 5_000L

    // Все шаги учёта (begin/end/cutNow/ack/тик) идут строго по очереди на одном потоке.
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Touched from the caller's thread in begin and end, not on executor; each begin cancels and
     * replaces it.
     */
    private var tickFuture: ScheduledFuture<*>? = null
    // Сеть (report во flush) — отдельный однопоточный воркер, не держит поток учёта.
    private val netExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set for the length of flushLocked and cleared in its finally block; a call that sees it set
     * returns at once.
     */
    @Volatile private var flushing = false

    /**
     * Guards the read-modify-write of the ledger key between the accounting thread (cut, ack,
     * recover) and the network thread (removeKey).
     */
    private val ledgerLock = Any()

    /**
     * Stays null until init; most methods return early or report empty data while it is null.
     */
    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var running = false

    // --- состояние сессии; изменяется на [executor], читается из любого потока ---
    @Volatile private var nodeId = ""
    @Volatile private var isSource = false
    /**
     * Session totals grow from begin onward; the speed fields hold only the delta of the most
     * recent read.
     */
    @Volatile private var sessionUp = 0L
    @Volatile private var sessionDown = 0L
    @Volatile private var speedUp = 0L
    @Volatile private var speedDown = 0L
    /**
     * Traffic since the last cut; a cut or finish resets it, while a non-source keeps accumulating
     * here between cuts.
     */
    @Volatile private var pendingUp = 0L
    @Volatile private var pendingDown = 0L
    @Volatile private var multiplier = 1.0
    /**
     * Not volatile because only executor tasks touch them; a ledger entry's key is sessionId#seq,
     * and seq grows by one per written entry.
     */
    private var sessionId = ""
    private var seq = 0
    private var lastCutAt = 0L
    private var lastOpenPersistAt = 0L

    // --- настройки следующей сессии и отчётности ---
    @Volatile var nextNodeId = ""
    @Volatile var nextIsSource = false
    @Volatile var nextMultiplier = 1.0
    /**
     * While either is blank, flushLocked sends nothing.
     */
    @Volatile var apiBase = ""
    @Volatile var token = ""

    private var reader: (() -> Pair<Long, Long>)? = null
    private var onQuota: ((String) -> Unit)? = null

    /**
     * Idempotent; keeping the application context avoids holding a shorter-lived context for the
     * object's lifetime.
     */
    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    fun begin(context: Context, statsReader: () -> Pair<Long, Long>, quotaHandler: (String) -> Unit) {
        init(context)
        // Captured on the caller's thread before queuing, so writes made while the step waits in
        // the queue do not leak into this session.
        val nid = nextNodeId
        val src = nextIsSource
        val mult = nextMultiplier
        runOn {
            // A still-running session is finished inline, so its final source period is cut under
            // the old sessionId before the state is replaced.
            if (running) finishLockedOnce()
            // открытый период прошлой сессии — в ledger до сброса состояния
            recoverOpenLocked()
            reader = statsReader
            onQuota = quotaHandler
            nodeId = nid
            // Without a node id a session never becomes a source, so it never cuts or queues
            // anything.
            isSource = src && nid.isNotEmpty()
            // A zero or negative multiplier falls back to 1.0.
            multiplier = if (mult > 0) mult else 1.0
            sessionId = UUID.randomUUID().toString().replace("-", "")
            seq = 0
            sessionUp = 0; sessionDown = 0
            pendingUp = 0; pendingDown = 0
            speedUp = 0; speedDown = 0
            // The first cut comes about REPORT_INTERVAL_MS after this point, and the first open
            // save about OPEN_PERSIST_MS after it.
            lastCutAt = System.currentTimeMillis()
            lastOpenPersistAt = lastCutAt
            running = true
            // первый вызов читателя задаёт базу счётчика; его дельта не учитывается
            try { statsReader() } catch (_: Exception) {}
            prefs?.edit()?.remove(KEY_QUOTA)?.apply()
        }
        // Reached after runOn returns or times out; a fixed delay means a slow tick pushes the
        // following ones later rather than stacking them.
        tickFuture?.cancel(false)
        tickFuture = executor.scheduleWithFixedDelay({ safeTick() }, 1, 1, TimeUnit.SECONDS)
        requestFlush()
    }

    /**
     * Each request is queued on netExecutor, so flushes run one after another and never overlap.
     */
    private fun requestFlush() {
        netExecutor.execute { flushLocked() }
    }

    /** Остановка сессии: финальный cut (для источника) и отправка очереди. */
    fun end() {
        // Cancelling first stops further ticks; any tick already queued sees running false after
        // the finish and returns.
        tickFuture?.cancel(false)
        tickFuture = null
        runOn {
            if (running) finishLockedOnce()
        }
        requestFlush()
    }

    /** Немедленно закрыть идущий период и отправить. */
    fun cutNow() = executor.execute {
        // A non-source only drops the open record here; its pending totals are not cut.
        if (running) {
            readLocked()
            cutLocked(System.currentTimeMillis())
            requestFlush()
        }
    }

    /** Отправка того, что не ушло раньше: recovery открытого кеша (если сессия не идёт)
     *  + слив очереди. Пустые base/token не затирают сохранённые. */
    fun flushWith(base: String, tok: String) {
        // Blank arguments leave the previous values in place.
        if (base.isNotBlank()) apiBase = base
        if (tok.isNotBlank()) token = tok
        executor.execute {
            // During a session the open record holds the live period, and queuing it would count
            // that traffic twice, since the next cut writes the same session#seq key.
            if (!running) recoverOpenLocked()
            requestFlush()
        }
    }

    /** Слепок для UI. */
    fun snapshot(): Map<String, Any?> {
        // Runs on the caller's thread and reads prefs without ledgerLock, so the figures can be
        // one write behind.
        val p = prefs
        val l = if (p != null) loadLedger(p) else JSONArray()
        val ledgerBytes: Long = (0 until l.length()).sumOf { idx ->
            val o = l.optJSONObject(idx)
            if (o != null) o.optLong("") + o.optLong("down") else 0L
        }
        // открытый период прошлой сессии учитывается, только пока сессия не идёт
        val returning = p?.getString(KEY_OPEN, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // While running, the open record mirrors the live pending totals, which are already
        // counted separately.
        val returningBytes = if (!running) returning?.let { o -> o.optLong("") + o.optLong("down") } ?: 0L else 0L
        val queued = ledgerBytes + returningBytes
        val server = p?.getString(KEY_SERVER, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // For unreported, a source with 1 000 pending bytes and 3 000 in the ledger shows 4 000; a
        // running non-source shows 0 because it reports nothing.
        return mapOf(
            "running" to running,
            "node_id" to nodeId,
            "is_source" to isSource,
            "session_up" to sessionUp,
            "session_down" to sessionDown,
            "speed_up" to speedUp,
            "speed_down" to speedDown,
            "unreported" to if (isSource || !running) pendingUp + pendingDown + queued else 0L,
            "queued" to queued,
            "pending_count" to l.length(),
            "server_remaining" to server?.optLong("remaining", -1L),
            "server_used" to server?.optLong("used", -1L),
            "server_limit" to server?.optLong("limit", -1L),
            "server_at" to server?.optLong("", 0L),
            "quota_reason" to p?.getString(KEY_QUOTA, null),
        )
    }

    /** Неотправленная очередь ledger. */
    fun pending(): List<Map<String, Any>> {
        // Gives a plain copy of the queue as stored at this moment, including entries a flush may
        // be about to remove.
        val p = prefs ?: return emptyList()
        val out = ArrayList<Map<String, Any>>()
        val l = loadLedger(p)
        for (i in 0 until l.length()) {
            val o = l.optJSONObject(i) ?: continue
            out.add(mapOf(
                "node_id" to o.optString("node_id"),
                "session_id" to o.optString("session_id"),
                "seq" to o.optInt("seq"),
                "" to o.optLong(""),
                "down" to o.optLong("down"),
            ))
        }
        return out
    }

    /** Удалить подтверждённые записи и, если передан, сохранить серверный слепок — одним коммитом. */
    fun ack(keys: List<String>, serverJson: String?) = executor.execute {
        // Queued on executor so it cannot interleave with a cut; keys must match the session#seq
        // form of keyOf, and unknown keys are ignored.
        val p = prefs ?: return@execute
        val set = keys.toHashSet()
        synchronized(ledgerLock) {
            val l = loadLedger(p)
            val next = JSONArray()
            for (idx in 0 until l.length()) {
                val o = l.optJSONObject(idx) ?: continue
                if (keyOf(o) !in set) next.put(o)
            }
            val e = p.edit().putString(KEY_LEDGER, next.toString())
            if (!serverJson.isNullOrBlank()) e.putString(KEY_SERVER, serverJson)
            e.commit()
        }
    }

    // ==================== внутреннее состояние: только на executor ====================

    // Выполнить шаг на executor и дождаться его (не дольше 3 с); ошибки только логируются.
    private fun runOn(block: () -> Unit) {
        // A timed-out block still runs later on executor. Calling this from the executor thread
        // itself would wait out the full 3 s, because the block cannot start until the current
        // task ends.
        try {
            executor.submit(Runnable { block() }).get(3, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "accounting step failed", e)
        }
    }

    /**
     * Exceptions are caught because an exception escaping a scheduleWithFixedDelay task suppresses
     * all later runs.
     */
    private fun safeTick() {
        try {
            if (!running) return
            readLocked()
            val now = System.currentTimeMillis()
            // Cutting is checked first. With lastCutAt 0, a tick at 60 000 cuts; with
            // lastOpenPersistAt 0, a tick at 5 000 only saves the open record.
            if (isSource && now - lastCutAt >= REPORT_INTERVAL_MS) {
                cutLocked(now)
                requestFlush()
            } else if (isSource && now - lastOpenPersistAt >= OPEN_PERSIST_MS) {
                persistOpenLocked(now)
            }
        } catch (e: Exception) {
            Log.w(TAG, "tick failed", e)
        }
    }

    /** Чтение дельты счётчика ядра с прошлого опроса; при ошибке — (0, 0). */
    private fun readLocked() {
        // A missing or failing reader counts as a zero delta, and the speed then reads 0.
        val (u, d) = try {
            reader?.invoke() ?: (0L to 0L)
        } catch (_: Exception) { 0L to 0L }
        speedUp = u; speedDown = d
        sessionUp += u; sessionDown += d
        pendingUp += u; pendingDown += d
    }

    /**
     * Pending is cleared even for non-sources, and the reader is dropped so that later reads add
     * nothing.
     */
    private fun finishLockedOnce() {
        readLocked()
        if (isSource) cutLocked(System.currentTimeMillis())
        pendingUp = 0; pendingDown = 0
        running = false
        speedUp = 0; speedDown = 0
        reader = null
    }

    private fun persistOpenLocked(now: Long) {
        lastOpenPersistAt = now
        val p = prefs ?: return
        // With nothing pending, a stale open record is removed instead of being saved with zeros.
        if (pendingUp + pendingDown <= 0) {
            p.edit().remove(KEY_OPEN).apply()
            return
        }
        // seq + 1 is the number the next cut will use, so a recovered record and a later cut share
        // a key and recoverOpenLocked can skip the duplicate.
        val o = JSONObject()
            .put("node_id", nodeId).put("session_id", sessionId)
            .put("seq", seq + 1)
            .put("", pendingUp).put("down", pendingDown)
        p.edit().putString(KEY_OPEN, o.toString()).apply()
    }

    /** Закрытие периода: запись в ledger и удаление open одним commit. */
    private fun cutLocked(now: Long) {
        // Both timers reset even when nothing is written, so an idle source waits a full interval
        // instead of trying to cut on every tick.
        lastCutAt = now
        lastOpenPersistAt = now
        val p = prefs ?: return
        if (!isSource || pendingUp + pendingDown <= 0) {
            p.edit().remove(KEY_OPEN).apply()
            return
        }
        // seq grows only when an entry is written, so a session's sequence numbers stay
        // contiguous.
        seq++
        val entry = JSONObject()
            .put("node_id", nodeId).put("session_id", sessionId).put("seq", seq)
            .put("", pendingUp).put("down", pendingDown)
        pendingUp = 0; pendingDown = 0
        synchronized(ledgerLock) {
            val l = loadLedger(p)
            l.put(entry)
            // commit writes synchronously, and the ledger update and the open-record removal land
            // in the same edit.
            p.edit().putString(KEY_LEDGER, trim(l).toString()).remove(KEY_OPEN).commit()
        }
    }

    /** Перенос сохранённого открытого периода в ledger (без дублей по ключу). */
    private fun recoverOpenLocked() {
        val p = prefs ?: return
        val raw = p.getString(KEY_OPEN, null) ?: return
        val o = runCatching { JSONObject(raw) }.getOrNull()
        synchronized(ledgerLock) {
            // The open record is removed even when it cannot be parsed, so a broken value is not
            // retried forever.
            val ed = p.edit().remove(KEY_OPEN)
            // Only records with a positive seq, a session id and some traffic move into the
            // ledger.
            if (o != null && o.optInt("seq") > 0) {
                val sid = o.optString("session_id")
                val up = o.optLong(""); val down = o.optLong("down")
                if (sid.isNotEmpty() && up + down > 0) {
                    val l = loadLedger(p)
                    val key = keyOf(o)
                    var dup = false
                    // A record already present under the same session#seq key is not added again.
                    for (i in 0 until l.length()) {
                        val x = l.optJSONObject(i)
                        if (x != null && keyOf(x) == key) dup = true
                    }
                    if (!dup) l.put(o)
                    ed.putString(KEY_LEDGER, trim(l).toString())
                }
            }
            ed.commit()
        }
    }

    // ==================== сеть + персист outbox ====================

    // Отправка строго с головы очереди: 200 — удалить и учесть ответ сервера,
    // 400/404 — удалить, прочие ошибки — прекратить до следующего вызова.
    private fun flushLocked() {
        val p = prefs ?: return
        // Returns without sending when prefs are missing, a flush is in progress, or the endpoint
        // or token is blank.
        if (flushing || apiBase.isBlank() || token.isBlank()) return
        flushing = true
        try {
            while (true) {
                // The ledger is reloaded on every pass, so cuts and acks that land between posts
                // are picked up.
                val ledger = loadLedger(p)
                if (ledger.length() == 0) break
                val entry = ledger.optJSONObject(0)
                // removeKey drops the first element that is not an object, which here is the head.
                if (entry == null) { removeKey(p, ""); continue }
                val (code, body) = post(entry)
                if (code == 200) {
                    removeKey(p, keyOf(entry))
                    val resp = runCatching { JSONObject(body) }.getOrNull()
                    // An unparsable 200 body still counts as an acknowledgement, and draining
                    // continues with the next entry.
                    if (resp == null) continue
                    saveServer(p, resp)
                    // On disconnect draining stops, leaving the rest of the queue for a later
                    // call.
                    if (resp.optBoolean("disconnect")) {
                        // квота исчерпана: сохранить причину до вызова обработчика
                        val reason = resp.optString("reason").ifEmpty { "exhausted" }
                        p.edit().putString(KEY_QUOTA, reason).apply()
                        // The handler is called only while a session runs; otherwise the saved
                        // reason is the only trace.
                        if (running) onQuota?.invoke(reason)
                        break
                    }
                } else {
                    // A 400 or 404 drops the entry for good. Any other status, including -1 for a
                    // network failure, leaves it at the head and stops until the next flush.
                    if (code == 400 || code == 404) {
                        removeKey(p, keyOf(entry))
                        continue
                    }
                    break
                }
            }
        } finally {
            flushing = false
        }
    }

    private fun saveServer(p: SharedPreferences, resp: JSONObject) {
        // Without traffic_remaining the stored snapshot is left unchanged; other missing fields
        // are stored as 0 by optLong.
        if (!resp.has("traffic_remaining")) return
        val srv = JSONObject()
            .put("remaining", resp.optLong("traffic_remaining"))
            .put("used", resp.optLong("traffic_used"))
            .put("limit", resp.optLong("traffic_limit"))
            .put("", System.currentTimeMillis())
        p.edit().putString(KEY_SERVER, srv.toString()).apply()
    }

    /** (код, тело). Код -1 — сетевой сбой. */
    private fun post(entry: JSONObject): Pair<Int, String> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(apiBase.trim().trimEnd(*CharArray(0)) + "/api/v1/traffic/report")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connecting and reading each wait up to 10 000 ms, so one stalled entry blocks
                // the network thread for up to about 20 s.
                connectTimeout = 10_000; readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            conn.outputStream.use { it.write(entry.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which may be null, and then the body is empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            code to body
        } catch (e: Exception) {
            // Any exception, including a malformed URL, becomes code -1, and flushLocked keeps the
            // entry.
            Log.d(TAG, "report deferred: ${e.message}")
            -1 to ""
        } finally {
            conn?.disconnect()
        }
    }

    // --- ledger: чтение-изменение-запись под [ledgerLock] ---
    /** Удалить первую запись с ключом [key] (или первую битую запись). */
    private fun removeKey(p: SharedPreferences, key: String): Boolean = synchronized(ledgerLock) {
        // Returns the result of commit; only the first match is removed, and every later element
        // is copied unchanged.
        val l = loadLedger(p)
        val next = JSONArray()
        var removed = false
        for (i in 0 until l.length()) {
            val o = l.optJSONObject(i)
            if (!removed && (o == null || keyOf(o) == key)) { removed = true; continue }
            next.put(o)
        }
        p.edit().putString(KEY_LEDGER, next.toString()).commit()
    }

    /**
     * A corrupt stored value reads as an empty array, and the next write that saves the loaded
     * array replaces it.
     */
    private fun loadLedger(p: SharedPreferences): JSONArray =
        runCatching { JSONArray(p.getString(KEY_LEDGER, "[]") ?: "[]") }.getOrDefault(JSONArray())

    /** Оставить только последние [MAX_LEDGER] записей. */
    private fun trim(ledger: JSONArray): JSONArray {
        // With 502 entries, indices 2 to 501 are kept and the two oldest are dropped.
        if (ledger.length() <= MAX_LEDGER) return ledger
        val next = JSONArray()
        for (i in ledger.length() - MAX_LEDGER until ledger.length()) next.put(ledger.get(i))
        return next
    }

    /**
     * Produces strings such as abc#3; a missing seq gives 0.
     */
    private fun keyOf(o: JSONObject) = "${o.optString("session_id")}#${o.optInt("seq")}"

    // ==================== разбор статистики прокси ====================

    /**
     * Разбор статистики ядра в (uplink, downlink) для outbound'а `proxy`.
     * Принимает JSON (`{...}`) или построчный текстовый формат. Пустая строка — (0, 0).
     */
    fun parseProxyStats(raw: String): Pair<Long, Long> =
        raw.trim().let { s ->
            if (s.isEmpty()) 0L to 0L
            else if (s.startsWith("{")) parseXrayJson(s)
            else parseAstraTsv(s)
        }

    /**
     * Uses a nested proxy object if there is one, otherwise the top level. Negative values clamp
     * to 0, and a parse failure yields (0, 0).
     */
    private fun parseXrayJson(s: String): Pair<Long, Long> = try {
        val stat = JSONObject(s)
        val proxy = stat.optJSONObject("proxy") ?: stat
        Math.max(0L, proxy.optLong("uplink", proxy.optLong("", 0L))) to
            Math.max(0L, proxy.optLong("downlink", proxy.optLong("down", 0L)))
    } catch (e: Exception) { 0L to 0L }

    // Строки с полями; учитываются только строки с тегом `proxy`, значение — последнее поле.
    private fun parseAstraTsv(s: String): Pair<Long, Long> {
        // Adds matching lines together. A line counts only if one of its tokens is proxy, and its
        // last token must parse as a Long; uplink wins when a line names both directions.
        var up = 0L; var down = 0L
        for (line in s.split(*CharArray(0))) {
            val p = line.trim().split(*CharArray(0)).map { it.trim() }.filter { it.isNotEmpty() }
            if (p.isEmpty() || "proxy" !in p) continue
            val value = p.last().toLongOrNull() ?: continue
            when {
                "uplink" in p -> up += Math.max(0L, value)
                "downlink" in p -> down += Math.max(0L, value)
            }
        }
        return up to down
    }
}
