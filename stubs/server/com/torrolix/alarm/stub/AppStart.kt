// 앱 시작기(stand-in for the phone): Robolectric 안에서 MainActivity 를 사용자가 켜듯 띄우고,
// stubs/ 서버를 켠 채 탭을 차례로 열어 각 탭에 보이는 글자를 순서대로 찍는다. 테스트가 아니다.
// 실행: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.torrolix.alarm.stub

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrolix.alarm.MainActivity
import com.torrolix.alarm.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        StubServers.start()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = act.findViewById<BottomNavigationView>(R.id.bottomNav)
        val tabs = listOf("알람" to R.id.nav_alarm, "김프" to R.id.nav_kimchi, "데이터" to R.id.nav_data,
            "토론장" to R.id.nav_chat, "포트폴리오" to R.id.nav_portfolio)
        for ((name, id) in tabs) {
            nav.selectedItemId = id
            show(name, act.findViewById(R.id.bottomNav), act)
        }
        act.findViewById<View>(R.id.btnSettings).performClick()
        show("설정", act.findViewById(R.id.bottomNav), act)
    }

    // 서버 응답이 메인 스레드에 닿도록 잠깐 돌린 뒤, 보이는 글자를 모은다.
    private fun show(name: String, nav: View, act: MainActivity) {
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown || v === nav) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString().replace("\n", " ")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(act.window.decorView)
        println("── $name 탭 ──")
        out.forEach { println("  $it") }
    }
}
