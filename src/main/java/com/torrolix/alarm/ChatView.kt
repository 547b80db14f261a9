/*
 * Drives a chat screen. It fetches recent messages over HTTP, keeps them current through a
 * WebSocket, and renders them in a RecyclerView. List and view state (items, ws, isAdmin) is
 * changed only on the main thread, because every network callback reposts its work through the
 * main Handler. start() sets wantConnected, loads the history and opens the socket, and stop()
 * clears the flag so the reconnect loop ends. Sending, reporting, deleting and banning all go
 * through the api helper, and id checks keep loaded, sent and pushed copies of a message from
 * appearing twice.
 */
package com.torrolix.alarm

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class ChatView(
    private val activity: Activity,
    root: View,
) {
    /**
     * One chat entry as built by parse; ts is in seconds (binding multiplies it by 1000), and id
     * is used both to skip duplicates and to find the entry a delete event removes.
     */
    data class Msg(
        val id: Long,
        val nick: String,
        val text: String,
        val ts: Double,
        val mineKey: String, // 서버가 준 device 끝6 (내 글 판별)
        val device: String?, // 차단용
    )

    /**
     * OkHttp delivers callbacks on background threads, so every result is posted through this
     * Handler and the list and views are touched only on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    // ping 으로 살려두고, 끊기면 자동 재연결.
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for the JSON bodies that api sends with POST.
     */
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * The live socket, or null when none is open; connectWs treats null as permission to connect,
     * and the listener compares against it to ignore events from a replaced socket.
     */
    private var ws: WebSocket? = null
    /**
     * Set by start and cleared by stop; the failure and close handlers read it to decide whether
     * to schedule a reconnect.
     */
    private var wantConnected = false

    private val list: RecyclerView = root.findViewById(R.id.chatList)
    private val et: EditText = root.findViewById(R.id.etChat)
    private val tvNotice: TextView = root.findViewById(R.id.tvNotice)
    private val tvStatus: TextView = root.findViewById(R.id.tvChatStatus)
    private val tvOnline: TextView = root.findViewById(R.id.tvOnline)

    /**
     * Backing list for Adapter, replaced by load and appended or trimmed by send and socket
     * events.
     */
    private val items = mutableListOf<Msg>()
    private val adapter = Adapter()
    /**
     * Taken from the last load response; when true, the long-press menu adds the delete and ban
     * entries.
     */
    private var isAdmin = false
    private val deviceId = ChatPrefs.deviceId(activity)
    /**
     * The last six characters of the device id, compared with each message's mineKey to tell the
     * user's own bubbles apart; an id shorter than six yields the whole id.
     */
    private val myKey get() = deviceId.takeLast(6)
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA)

    init {
        // stackFromEnd keeps the newest messages anchored at the bottom of the list.
        list.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
        list.adapter = adapter
        root.findViewById<Button>(R.id.btnSend).setOnClickListener { send() }
        // The keyboard's send action also triggers send, and returning true consumes that action.
        et.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEND) { send(); true } else false
        }
        root.findViewById<Button>(R.id.btnChatSettings).setOnClickListener { showSettings() }
    }

    /** 최근 대화 불러오고 실시간 연결 시작. */
    fun start() {
        // The flag has to be set first, because connectWs returns immediately while it is false.
        wantConnected = true
        load()
        connectWs()
    }

    /** 연결 닫음. */
    fun stop() {
        wantConnected = false
        // Code 1000 is the WebSocket normal-closure status; nulling ws lets a later start open a
        // fresh socket, and the listener's identity check then stops this socket's close event
        // from scheduling a retry.
        ws?.close(1000, null)
        ws = null
    }

    private fun load() {
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = "불러오는 중…"
        // Requests up to 200 recent messages; api runs the callback on the main thread.
        api("GET", "/chat/messages?limit=200") { body, err ->
            if (body == null) {
                tvStatus.text = "서버 연결 실패 — $err"
                return@api
            }
            // 성공 응답이라도 messages 가 든 JSON 이 아니면 실패로 보인다
            val o = runCatching { JSONObject(body).apply { getJSONArray("messages") } }
                .getOrElse { tvStatus.text = "서버 연결 실패 — 응답 형식 오류"; return@api }
            // The whole list is replaced rather than merged, so a reload after the settings change
            // shows exactly what the server returned.
            isAdmin = o.optBoolean("admin", false)
            tvNotice.text = o.optString("notice")
            items.clear()
            val arr = o.getJSONArray("messages")
            for (i in 0 until arr.length()) items.add(parse(arr.getJSONObject(i)))
            adapter.notifyDataSetChanged()
            list.scrollToPosition(items.size - 1)
            tvStatus.visibility = View.GONE
            // The label reads as operator only when the server reported admin as true, and is
            // blank otherwise.
            tvOnline.text = if (isAdmin) "운영자" else ""
        }
    }

    private fun connectWs() {
        // Prevents opening a second socket while one is live, and prevents reconnecting after
        // stop.
        if (!wantConnected || ws != null) return
        val base = ServerConfig.CHAT.replace("http://", "ws://").replace("https://", "wss://")
        val req = Request.Builder().url("$base/chat/ws?secret=YOUR_CHAT_SECRET").build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON are dropped before anything is posted to the UI.
                val o = runCatching { JSONObject(text) }.getOrNull() ?: return
                main.post {
                    when (o.optString("type")) {
                        "message" -> {
                            val m = parse(o.getJSONObject("message"))
                            // Skips a message that is already present from load or from send's own
                            // response.
                            if (items.none { it.id == m.id }) { // load 와 겹침 방지
                                items.add(m)
                                adapter.notifyItemInserted(items.size - 1)
                                list.scrollToPosition(items.size - 1)
                            }
                        }
                        "delete" -> {
                            // A delete for an id that isn't in the list gives -1 and is ignored.
                            val i = items.indexOfFirst { it.id == o.optLong("id") }
                            if (i >= 0) { items.removeAt(i); adapter.notifyItemRemoved(i) }
                        }
                        "notice" -> tvNotice.text = o.optString("text")
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only the current socket clears ws. The retry three seconds later calls connectWs
                // again, which re-checks both wantConnected and ws.
                main.post { if (ws === webSocket) { ws = null; if (wantConnected) main.postDelayed({ connectWs() }, 3000) } }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { if (ws === webSocket) { ws = null; if (wantConnected) main.postDelayed({ connectWs() }, 3000) } }
            }
        })
    }

    private fun send() {
        // Input that is only whitespace trims to empty and is not sent.
        val t = et.text.toString().trim()
        if (t.isEmpty()) return
        // Input stays disabled until the request finishes, which blocks double submits; the
        // callback re-enables it on both success and failure.
        et.isEnabled = false
        val body = JSONObject()
            .put("device", deviceId)
            .put("nick", ChatPrefs.nick(activity))
            .put("text", t)
        api("POST", "/chat/messages", body) { resp, err ->
            et.isEnabled = true
            if (resp == null) {
                Toast.makeText(activity, err ?: "전송 실패", Toast.LENGTH_SHORT).show()
                return@api
            }
            // The text is cleared only after a successful response, so a failed send keeps the
            // draft.
            et.setText("")
            // 내가 보낸 글은 즉시 반영(WS 중복은 id 체크로 차단). 글이 아닌 응답이면 웹소켓으로 올 때 보인다.
            val m = runCatching { parse(JSONObject(resp)) }.getOrElse { return@api }
            if (items.none { it.id == m.id }) {
                items.add(m)
                adapter.notifyItemInserted(items.size - 1)
                list.scrollToPosition(items.size - 1)
            }
        }
    }

    private fun onLongPress(m: Msg) {
        // The order matters: indices 0, 1 and 2 in the when below map to report, delete and ban,
        // and non-admins only ever see index 0.
        val opts = mutableListOf("신고하기")
        if (isAdmin) opts += listOf("삭제 (운영자)", "이 기기 차단 + 글 전체 삭제 (운영자)")
        MaterialAlertDialogBuilder(activity)
            .setTitle(m.nick)
            .setItems(opts.toTypedArray()) { _, which ->
                when (which) {
                    0 -> api("POST", "/chat/report",
                        JSONObject().put("message_id", m.id).put("device", deviceId)) { _, err ->
                        Toast.makeText(activity, if (err == null) "신고했어요" else "실패: $err",
                            Toast.LENGTH_SHORT).show()
                    }
                    // The list is not changed here; the entry disappears when the server pushes a
                    // delete event over the socket.
                    1 -> api("DELETE", "/chat/messages/${m.id}", null) { _, err ->
                        if (err != null) Toast.makeText(activity, "실패: $err", Toast.LENGTH_SHORT).show()
                    }
                    // Asks the server to ban the author's device and to delete all of its
                    // messages.
                    2 -> api("POST", "/chat/ban",
                        JSONObject().put("device", m.device ?: "").put("delete_all", true)) { _, err ->
                        Toast.makeText(activity, if (err == null) "차단했어요" else "실패: $err",
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    /** 별명 + 운영자 코드 설정. */
    private fun showSettings() {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        val etNick = EditText(activity).apply {
            hint = "닉네임 (비우면 익명)"
            setText(ChatPrefs.nick(activity))
            maxLines = 1
        }
        val etAdmin = EditText(activity).apply {
            hint = "운영자 코드 (운영자만)"
            setText(ChatPrefs.adminCode(activity))
            maxLines = 1
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        box.addView(etNick)
        box.addView(etAdmin)
        MaterialAlertDialogBuilder(activity)
            .setTitle("토론장 설정")
            .setView(box)
            .setNegativeButton("취소", null)
            .setPositiveButton("저장") { _, _ ->
                ChatPrefs.setNick(activity, etNick.text.toString().trim().take(20))
                ChatPrefs.setAdminCode(activity, etAdmin.text.toString().trim())
                load() // 운영자 코드 바뀌었을 수 있으니 다시 불러옴
            }
            .show()
    }

    /**
     * Builds and enqueues a request. cb receives (body, null) for a 2xx response and (null,
     * message) otherwise, and it is always called on the main thread.
     */
    private fun api(method: String, path: String, body: JSONObject? = null,
                    cb: (String?, String?) -> Unit) {
        val req = Request.Builder()
            .url(ServerConfig.CHAT + path)
            .header("X-Inder-Secret", "YOUR_CHAT_SECRET")
        // The admin header is attached only when an admin code has been saved.
        ChatPrefs.adminCode(activity).ifEmpty { null }?.let { req.header("X-Inder-Admin", it) }
        // A POST without a body sends an empty JSON object, and any method other than POST or
        // DELETE becomes a GET.
        when (method) {
            "POST" -> req.post((body ?: JSONObject()).toString().toRequestBody(json))
            "DELETE" -> req.delete()
            else -> req.get()
        }
        http.newCall(req.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { cb(null, e.message ?: "연결 실패") }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body on the OkHttp thread, before the result is posted
                // to the main thread.
                val text = response.body?.string() ?: ""
                val ok = response.isSuccessful
                // The error text is the server's error field when the body is JSON with a
                // non-blank value; otherwise it is the status, so a 500 gives 오류 500.
                val err = if (ok) null
                else runCatching { JSONObject(text).optString("error") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "오류 ${response.code}"
                // On success err is null; on failure the body is withheld and only the error is
                // passed on.
                main.post { cb(if (ok) text else null, err) }
            }
        })
    }

    /**
     * Only id is required, and getLong throws when it is missing. The other fields fall back to
     * optString and optDouble defaults (an empty string, or NaN for ts), and an empty device
     * becomes null.
     */
    private fun parse(o: JSONObject) = Msg(
        id = o.getLong("id"),
        nick = o.optString("nick"),
        text = o.optString("text"),
        ts = o.optDouble("ts"),
        mineKey = o.optString("mine_key"),
        device = o.optString("device").ifEmpty { null },
    )

    // ===== RecyclerView =====================================================
    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val root: LinearLayout = v.findViewById(R.id.root)
            val nick: TextView = v.findViewById(R.id.tvNick)
            val text: TextView = v.findViewById(R.id.tvText)
            val time: TextView = v.findViewById(R.id.tvTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val m = items[pos]
            // Ownership comes from the server-provided mineKey rather than from the nickname, so
            // two users who share a nick still render apart.
            val mine = m.mineKey == myKey
            h.root.gravity = if (mine) Gravity.END else Gravity.START
            h.nick.text = if (mine) "${m.nick} (나)" else m.nick
            h.text.text = m.text
            h.text.setBackgroundResource(
                if (mine) R.drawable.bubble_mine_bg else R.drawable.bubble_bg)
            // ts is in seconds, so for example 1.5 becomes 1500 ms before it is formatted with
            // fmt's pattern.
            h.time.text = fmt.format(Date((m.ts * 1000).toLong()))
            // The listener is set again on every bind, so a recycled view acts on the message it
            // currently shows.
            h.text.setOnLongClickListener { onLongPress(m); true }
        }
    }
}
