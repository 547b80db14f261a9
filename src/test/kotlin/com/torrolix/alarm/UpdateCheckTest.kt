/*
 * Tests the settings update check and install path against the version StubServers reports. One
 * test expects a notice with an update button for a higher versionCode, and the latest-version
 * text for an equal one. The other walks the install: a request for the unknown-sources
 * permission, a download refused for a different signer, and finally the installer opened through
 * a content URI once package and signer match.
 */
package com.torrolix.alarm

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import java.io.File
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** 업데이트 확인 — 서버 version.json 이 더 새 버전이면 안내 + 업데이트 버튼, 같으면 최신 버전. */
class UpdateCheckTest : StubHarness() {
    @Test
    fun checkShowsNewerVersionOrLatest() {
        launch()
        click(R.id.btnSettings)
        val mine = act.packageManager.getPackageInfo(act.packageName, 0)
        assertEquals("v${mine.versionName} (${mine.longVersionCode})", txt(R.id.tvVersion))

        // One above the installed code is enough for the update to be offered.
        StubServers.edit { versionCode = mine.longVersionCode + 1; versionName = "9.1"; versionNotes = "김프 알람 추가" }
        click(R.id.btnCheckUpdate)
        waitUntil("새 버전 안내") { txt(R.id.tvUpdateNote).startsWith("새 버전") }
        assertEquals("새 버전 v9.1 있음\n김프 알람 추가", txt(R.id.tvUpdateNote))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.btnUpdate).visibility)
        assertEquals("v9.1 업데이트", txt(R.id.btnUpdate))

        StubServers.edit { versionCode = mine.longVersionCode; versionName = mine.versionName!! }
        click(R.id.btnCheckUpdate)
        waitUntil("최신 버전") { txt(R.id.tvUpdateNote) == "최신 버전이에요" }
        assertEquals(View.GONE, act.findViewById<View>(R.id.btnUpdate).visibility)
    }

    @Test
    fun updateDownloadsChecksSignerAndOpensInstaller() {
        launch()
        click(R.id.btnSettings)
        StubServers.edit { versionCode = 99; versionName = "9.9" }
        click(R.id.btnCheckUpdate)
        waitUntil("업데이트 버튼") { act.findViewById<View>(R.id.btnUpdate).visibility == View.VISIBLE }

        click(R.id.btnUpdate)
        assertEquals("'이 앱에서 설치 허용'을 켜고 돌아와서 다시 누르세요", toast())
        // Without install permission, the click only toasts and opens the system setting for
        // unknown sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).nextStartedActivity.action)

        val pm = shadowOf(act.packageManager)
        pm.setCanRequestPackageInstalls(true)
        click(R.id.btnUpdate)
        waitUntil("서명 거절") { toast() == "다운로드 실패: APK 서명이 현재 앱과 달라요" }
        val apk = File(act.cacheDir, "update/inder.apk")
        // The refused download must not stay in the cache.
        assertEquals(false, apk.exists())

        // 같은 패키지·같은 서명의 APK 면 FileProvider 로 설치 화면을 연다
        val signed = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("c0ffee"))) }
        pm.getInternalMutablePackageInfo(act.packageName).signingInfo = signed
        // The installed app and the archive at the download path get the same signing info, so the
        // signer check passes.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = act.packageName; signingInfo = signed })
        click(R.id.btnUpdate)
        // peek leaves the intent in place for the read below.
        waitUntil("설치 화면") { shadowOf(act).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val i = shadowOf(act).nextStartedActivity
        // The installer receives a content URI from the app's FileProvider, not a file path.
        assertEquals("content://com.torrolix.alarm.files/update/inder.apk", i.data.toString())
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(apk.length() > 0)
    }
}
