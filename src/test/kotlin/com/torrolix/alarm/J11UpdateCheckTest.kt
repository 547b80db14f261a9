package com.torrolix.alarm

import android.view.View
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Test

/** J11: 업데이트 확인 — 서버 version.json 이 더 새 버전이면 안내 + 업데이트 버튼, 같으면 최신 버전. */
class J11UpdateCheckTest : StubHarness() {
    @Test
    fun checkShowsNewerVersionOrLatest() {
        launch()
        click(R.id.btnSettings)
        val mine = act.packageManager.getPackageInfo(act.packageName, 0)
        assertEquals("v${mine.versionName} (${mine.longVersionCode})", txt(R.id.tvVersion))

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
}
