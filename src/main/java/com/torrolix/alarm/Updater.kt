/*
 * Compares the installed version code with a version.json fetched from the server and, on request,
 * downloads the APK it names, verifies it and opens the system installer. check runs the request
 * on a background executor and posts the result to the main thread, where it stores the JSON in
 * latest and shows or hides the update button. startUpdate relies on latest from an earlier
 * successful check. It downloads on the same executor, keeps the verified file in pendingFile and
 * reuses it on later presses. Views and both mutable fields are only changed on the main looper.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 새 버전 확인 + 설치. 버전 정보는 자체 서버의 version.json으로 확인하고,
 * APK 다운로드 후 설치 인텐트를 연다.
 *
 * version.json 필드: versionCode, versionName, notes, url
 */
class Updater(private val act: Activity, root: View) {

    /**
     * One worker thread, so checks and downloads run one at a time in submission order.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private val tvVersion: TextView = root.findViewById(R.id.tvVersion)
    private val tvNote: TextView = root.findViewById(R.id.tvUpdateNote)
    private val btnCheck: Button = root.findViewById(R.id.btnCheckUpdate)
    private val btnUpdate: Button = root.findViewById(R.id.btnUpdate)
    private val pb: ProgressBar = root.findViewById(R.id.pbUpdate)

    private val myCode: Long
    private val myName: String

    /**
     * Set only by a successful check. startUpdate reads its url and does nothing while this is
     * null.
     */
    private var latest: JSONObject? = null
    /**
     * Holds the last verified download, so pressing again after a trip to the installer installs
     * without downloading again.
     */
    private var pendingFile: File? = null

    init {
        val pi = act.packageManager.getPackageInfo(act.packageName, 0)
        // From API 28 longVersionCode is used; older devices only expose the int code. check
        // compares the server's versionCode against this value.
        myCode = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        myName = pi.versionName ?: "?"
        tvVersion.text = "v$myName ($myCode)"

        btnCheck.setOnClickListener { check(false) }
        btnUpdate.setOnClickListener { startUpdate() }
    }

    /** silent = true면: 버전 업이 있을 때만 토스트로 알림 */
    fun check(silent: Boolean) {
        if (!silent) tvNote.text = "확인 중…"
        exec.execute {
            // A connection error, an HTTP error status (getInputStream throws) or malformed JSON
            // all become a failed Result, which reads as null below.
            val result = runCatching {
                val conn = (URL(ServerConfig.BASE + "/apk/version.json").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 6000
                }
                conn.inputStream.bufferedReader().use { JSONObject(it.readText()) }
            }
            main.post {
                val j = result.getOrNull()
                if (j == null) {
                    // Silent checks suppress only the progress and error texts. A successful
                    // silent check still updates the note and button.
                    if (!silent) tvNote.text = "서버에서 버전 정보를 못 받았어요"
                    return@post
                }
                latest = j
                // optLong yields 0 when versionCode is missing or unparsable, so no update is
                // offered. Installed 12 and server 13 shows the button; server 12 hides it.
                val lc = j.optLong("versionCode")
                if (lc > myCode) {
                    // Blank notes add nothing; otherwise the notes go on their own line under the
                    // headline.
                    val ln = j.optString("notes").ifBlank { null }?.let { "\n$it" } ?: ""
                    tvNote.text = "새 버전 v${j.optString("versionName")} 있음$ln"
                    btnUpdate.text = "v${j.optString("versionName")} 업데이트"
                    btnUpdate.visibility = View.VISIBLE
                    if (silent) Toast.makeText(act, "인더 새 버전 v${j.optString("versionName")} — 설정 탭에서 업데이트", Toast.LENGTH_LONG).show()
                } else {
                    tvNote.text = "최신 버전이에요"
                    btnUpdate.visibility = View.GONE
                }
            }
        }
    }

    private fun startUpdate() {
        // 이 앱으로 설치가 허용돼 있어야 설치를 진행할 수 있다.
        if (!act.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(act, "'이 앱에서 설치 허용'을 켜고 돌아와서 다시 누르세요", Toast.LENGTH_LONG).show()
            // Opens this package's install-permission settings and stops; the user must press the
            // button again after returning.
            act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}")))
            return
        }
        val f = pendingFile
        if (f != null && f.exists()) { install(f); return }
        // Without a usable url nothing happens and the button stays enabled.
        val url = latest?.optString("url")?.takeIf { it.isNotBlank() } ?: return

        // Blocks a second concurrent download. The posted block below re-enables the button on
        // success and failure alike.
        btnUpdate.isEnabled = false
        pb.visibility = View.VISIBLE
        pb.progress = 0
        exec.execute {
            val result = runCatching {
                val dir = File(act.cacheDir, "update").apply { mkdirs() }
                // Empties the folder first, so only the current download remains.
                dir.listFiles()?.forEach { it.delete() }   // 이전 다운로드 찌꺼기 정리
                val out = File(dir, "inder.apk")
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 30000
                }
                // This is -1 when the server sends no length, and the bar then stays at 0.
                val total = conn.contentLength.toLong()
                conn.inputStream.use { inp ->
                    out.outputStream().use { o ->
                        val buf = ByteArray(65536); var got = 0L
                        while (true) {
                            val n = inp.read(buf); if (n < 0) break
                            o.write(buf, 0, n); got += n
                            // A download that has 3,000,000 of 12,000,000 bytes shows 25.
                            if (total > 0) main.post { pb.progress = (got * 100 / total).toInt() }
                        }
                    }
                }
                // The check runs before the file is returned, so pendingFile only receives files
                // that passed. A failing file is deleted and its message reaches the failure
                // toast.
                if (!signedLikeThisApp(out)) {
                    out.delete()
                    throw IllegalStateException("APK 서명이 현재 앱과 달라요")
                }
                out
            }
            main.post {
                btnUpdate.isEnabled = true
                pb.visibility = View.GONE
                result.onSuccess { pendingFile = it; install(it) }
                result.onFailure { Toast.makeText(act, "다운로드 실패: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** 받은 APK가 이 앱과 같은 패키지이고 같은 인증서로 서명됐는지 확인한다. */
    private fun signedLikeThisApp(apk: File): Boolean {
        val pm = act.packageManager
        return if (Build.VERSION.SDK_INT >= 28) {
            val mine = pm.getPackageInfo(act.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            val info = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            val theirs = info?.signingInfo?.apkContentsSigners
            // The package name must match, and both signer sets must be non-empty and equal. An
            // unreadable archive gives null info and fails.
            info?.packageName == act.packageName && !mine.isNullOrEmpty() && !theirs.isNullOrEmpty() &&
                mine.toSet() == theirs.toSet()
        } else {
            @Suppress("DEPRECATION")
            val mine = pm.getPackageInfo(act.packageName, PackageManager.GET_SIGNATURES).signatures
            @Suppress("DEPRECATION")
            val info = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val theirs = info?.signatures
            info?.packageName == act.packageName && !mine.isNullOrEmpty() && !theirs.isNullOrEmpty() &&
                mine.toSet() == theirs.toSet()
        }
    }

    /** FileProvider URI로 안드로이드 기본 설치 화면을 연다. */
    private fun install(apk: File) {
        // getUriForFile throws if the provider's configured paths do not cover the cache update
        // folder.
        val uri = FileProvider.getUriForFile(act, "com.torrolix.alarm.files", apk)
        act.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
