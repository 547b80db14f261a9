/*
 * Covers the discussion tab against stub HTTP and websocket servers: the first load of two
 * messages and a notice, sending, live messages and notices, reporting, admin delete and ban, and
 * a response that is not chat data. shown() forces a layout before reading a row. openChat waits
 * for both the HTTP load and one websocket client, so later pushes have a connected client.
 */
package com.torrolix.alarm

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrolix.alarm.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** 토론장 — 최근 글·공지 불러오기, 보내기, 웹소켓으로 온 글·공지, 길게 눌러 신고. */
class ChatTest : StubHarness() {
    private lateinit var list: RecyclerView

    /** i 번째 글의 (별명, 본문) — 화면에 그린 그대로 */
    private fun shown(i: Int): Pair<String, String> {
        // RecyclerView binds view holders only after layout, so measuring and laying out at a
        // fixed size makes findViewHolderForAdapterPosition return the row instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val v = list.findViewHolderForAdapterPosition(i)!!.itemView
        return v.txt(R.id.tvNick) to v.txt(R.id.tvText)
    }

    /** 토론장 탭을 열고 처음 두 글과 웹소켓 연결까지 기다린다 */
    private fun openChat() {
        launch()
        tab(R.id.nav_chat)
        list = act.findViewById(R.id.chatList)
        waitUntil("글 불러오기") { list.adapter!!.itemCount == 2 && StubServers.chatClients() == 1 }
    }

    @Test
    fun loadSendLiveMessageAndReport() {
        openChat()
        assertEquals("서로 존중해 주세요 · 투자 권유 금지", txt(R.id.tvNotice))
        assertEquals("고래" to "비트 6만5천 지지 중", shown(0))
        assertEquals("익명" to "김프 3% 넘었네요", shown(1))

        act.findViewById<EditText>(R.id.etChat).setText("   ")
        // Whitespace-only text sends nothing, so only the next message raises the count to three.
        click(R.id.btnSend)
        ChatPrefs.setNick(act, "개미")
        act.findViewById<EditText>(R.id.etChat).setText("숏 청산 구간 가까워요")
        click(R.id.btnSend)
        waitUntil("보낸 글") { list.adapter!!.itemCount == 3 && txt(R.id.etChat).isEmpty() }
        // Your own messages get ' (나)' after the nickname, and the server stores this device's ID
        // with the message.
        assertEquals("개미 (나)" to "숏 청산 구간 가까워요", shown(2))
        assertEquals(ChatPrefs.deviceId(act), StubServers.read { messages.last().device })

        StubServers.pushChat("고래", "롱 물량 들어옵니다")
        StubServers.pushNotice("오늘 밤 점검")
        waitUntil("웹소켓 글·공지") { list.adapter!!.itemCount == 4 && txt(R.id.tvNotice) == "오늘 밤 점검" }
        assertEquals("고래" to "롱 물량 들어옵니다", shown(3))

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvText).performLongClick()
        val menu = dialog()
        assertEquals(1, menu.listView.adapter.count) // 운영자가 아니면 신고만
        shadowOf(menu.listView).performItemClick(0)
        waitUntil("신고") { toast() == "신고했어요" }
        val firstId = StubServers.read { messages.first().id }
        // The report carries the first message's server ID.
        assertEquals(listOf(firstId), StubServers.read { reports.map { it.getLong("message_id") } })
    }

    /** 설정에서 운영자 코드를 넣으면 운영자 메뉴: 글 삭제, 기기 차단 + 글 전체 삭제 */
    @Test
    fun adminCodeFromSettingsDeletesAndBans() {
        openChat()
        assertEquals("", txt(R.id.tvOnline))

        click(R.id.btnChatSettings)
        val d = dialog()
        val nick = d.window!!.decorView.first(EditText::class.java)!!   // 별명, 그 다음 칸이 운영자 코드
        nick.setText("운영자")
        ((nick.parent as android.view.ViewGroup).getChildAt(1) as EditText).setText(StubServers.ADMIN_CODE)
        // Saving the admin code turns the online label into the admin marker.
        save(d)
        waitUntil("운영자 표시") { txt(R.id.tvOnline) == "운영자" }
        assertEquals("운영자", ChatPrefs.nick(act))

        fun menu(pos: Int): androidx.appcompat.app.AlertDialog {
            list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(R.id.tvText).performLongClick()
            return dialog()
        }
        // Lays out the list before the long press, which needs a bound row.
        shown(0)
        val m = menu(0)
        assertEquals(3, m.listView.adapter.count)
        // For an admin, item 1 deletes the message.
        shadowOf(m.listView).performItemClick(1)
        waitUntil("삭제 반영") { list.adapter!!.itemCount == 1 }
        assertEquals("익명" to "김프 3% 넘었네요", shown(0))

        // Item 2 bans the author's device and removes all of its messages, which empties the list.
        shadowOf(menu(0).listView).performItemClick(2)
        waitUntil("차단") { toast() == "차단했어요" && list.adapter!!.itemCount == 0 }
        assertEquals(setOf("ee55ff66aa77bb88"), StubServers.read { bans.toSet() })
    }

    /** 성공 코드지만 대화가 아닌 본문(중간 프록시의 안내 페이지)이면 앱이 죽지 않고 실패를 보인다 */
    @Test
    fun pageThatIsNotChatShowsFailure() {
        // An HTTP success that carries an HTML page instead of chat data must show a format-error
        // status.
        StubServers.edit { chatPage = "<html>와이파이 로그인이 필요해요</html>" }
        launch()
        tab(R.id.nav_chat)
        waitUntil("실패 표시") { txt(R.id.tvChatStatus) == "서버 연결 실패 — 응답 형식 오류" }
    }
}
