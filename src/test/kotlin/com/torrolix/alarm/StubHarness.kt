/*
 * Shared base for the Robolectric screen tests: before each test it makes StubServers own the
 * ports and resets their state. It offers helpers to launch MainActivity, click, pick, read text
 * and save dialogs. Network answers come on background threads, so waitUntil idles the main looper
 * and polls in real time, while advance moves only the looper's fake clock. Helpers idle the
 * looper after acting so the UI is settled. act is set only by launch, which must come first.
 */
package com.torrolix.alarm

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrolix.alarm.stub.StubServers
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** 스텁 서버를 상대로 앱 화면을 움직이는 테스트의 공용 부분. */
@RunWith(RobolectricTestRunner::class)
abstract class StubHarness {
    lateinit var act: MainActivity

    @Before
    fun stubUp() {
        StubServers.start()
        // reset puts back the starting state, so one test's alerts never reach the next.
        StubServers.reset()
        Device.id = "" // 새 프로세스처럼: 기기ID는 이 테스트의 앱 저장소에서 다시 읽는다
    }

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { act = it }

    /** 백그라운드 HTTP 결과가 메인 루퍼로 올 때까지 돌린다. */
    fun waitUntil(what: String, ms: Long = 8_000, cond: () -> Boolean) {
        // The deadline uses wall-clock time because results come from real threads, not from the
        // paused looper.
        val end = System.currentTimeMillis() + ms
        while (true) {
            ShadowLooper.idleMainLooper()
            // A condition that throws, such as one reading a missing view, counts as false.
            if (runCatching(cond).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) fail("시간 초과: $what")
            Thread.sleep(20)
        }
    }

    /** 가짜 시계를 ms 만큼 앞으로 (디바운스 등) */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun tab(id: Int) {
        act.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
        ShadowLooper.idleMainLooper()
    }

    fun click(id: Int, root: View = act.window.decorView) {
        root.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun save(d: AlertDialog = dialog()) {
        // The dialog is not dismissed here; tests read isShowing to tell a refused save from an
        // accepted one.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }
    /**
     * Newest toast text, or null when none was shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** 서버에서 사라진 알람의 스위치: 거절 알림 한 번, 스위치는 제자리, 다시 보내지 않는다 */
    fun flipRejected(sw: CompoundButton) {
        val was = sw.isChecked; val toasts = ShadowToast.shownToastCount()
        sw.performClick()
        waitUntil("되돌림") { ShadowToast.shownToastCount() > toasts && sw.isChecked == was }
        // Idles half a second longer so that a late second toast or a flip back would fail the
        // check below.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals(listOf(toasts + 1, was), listOf(ShadowToast.shownToastCount(), sw.isChecked))
        assertTrue(toast()!!.endsWith("없는 알람"))
    }

    fun rows(id: Int, root: View = act.window.decorView): List<View> =
        root.findViewById<LinearLayout>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    fun View.txt(id: Int): String = findViewById<TextView>(id).text.toString()
    fun txt(id: Int): String = act.findViewById<TextView>(id).text.toString()

    /** 토글 그룹 안에서 글자로 버튼 찾아 누르기 */
    fun pick(group: ViewGroup, label: String) {
        (0 until group.childCount).map { group.getChildAt(it) as Button }.first { it.text == label }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** 뷰 트리에서 처음 나오는 cls 뷰 */
    fun <T : View> View.first(cls: Class<T>): T? =
        if (cls.isInstance(this)) cls.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(cls) } }
}
