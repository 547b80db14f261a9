/*
 * Checks that launching registers exactly one device on the stub data server. The record must hold
 * the stored push token, a device header equal to the device ID, and the app's installed version
 * name.
 */
package com.torrolix.alarm

import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Test

/** 앱이 시작하면 받은 푸시 토큰과 기기ID를 데이터 서버에 등록한다. */
class DeviceRegisterTest : StubHarness() {
    @Test
    fun deviceRegisteredWithItsToken() {
        launch()
        val device = ChatPrefs.deviceId(act)
        waitUntil("기기 등록") { StubServers.read { devices.containsKey(device) } }
        val reg = StubServers.read { devices.getValue(device) }
        val token = Prefs.token(act)!!
        assertEquals(token, reg.getString("token"))
        assertEquals(device, reg.getString("device_header")) // X-Inder-Device 헤더도 같은 기기
        assertEquals(act.packageManager.getPackageInfo(act.packageName, 0).versionName, reg.getString("app"))
        assertEquals(1, StubServers.read { devices.size })
    }
}
