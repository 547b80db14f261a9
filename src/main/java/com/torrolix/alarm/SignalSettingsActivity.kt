/*
 * Builds one settings card for each signal in the group named by the intent extra, in the order of
 * Signals.ALL. There is no save step: every switch and button listener writes its choice to Prefs
 * as soon as it changes. A signal without timeframes gets one on/off switch. Any other signal gets
 * one switch per Timeframe entry. Every card also gets a toggle group with one button per
 * AlarmMode.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * 그룹(스톱캐스트 / 일기예보)별 시그널 설정 화면. 들어온 그룹의 시그널만 카드로 보여주며
 * 수신·타임프레임·알람 방식을 조정한다. 표시하는 시그널은 Signals.ALL 에서만 온다.
 */
class SignalSettingsActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_GROUP = "group"
        fun intent(ctx: Context, group: String) =
            Intent(ctx, SignalSettingsActivity::class.java).putExtra(EXTRA_GROUP, group)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signal_settings)

        // A missing extra falls back to GROUP_TV. An unknown group value still gets the stopcast
        // title, but the filter below then matches no signals, so no cards appear.
        val group = intent.getStringExtra(EXTRA_GROUP) ?: Signals.GROUP_TV
        title = if (group == Signals.GROUP_WEATHER) "일기예보 설정" else "스톱캐스트 설정"
        findViewById<TextView>(R.id.tvTitle).text = title
        // The safe call allows for the layout having no tvHeader view.
        findViewById<TextView>(R.id.tvHeader)?.text = if (group == Signals.GROUP_WEATHER) {
            "일기예보 시그널은 상단 배너로 와요 (무음·진동과 동일 = 배너 소리·진동, 🔥 무조건 알림 = 전체화면 알람)."
        } else {
            "스톱캐스트 시그널은 항상 전체화면 알람. 시그널마다 받을 타임프레임과 알람 방식을 정하세요."
        }

        val container = findViewById<LinearLayout>(R.id.signalCards)
        val inflater = layoutInflater

        for (signal in Signals.ALL.filter { it.group == group }) {
            val card = inflater.inflate(R.layout.item_signal_card, container, false)
            card.findViewById<TextView>(R.id.tvSignalName).text = signal.label

            val tfRow = card.findViewById<LinearLayout>(R.id.tfRow)
            // Hides the timeframe title and row. The single switch reads and writes the same
            // isSignalOn preference that the push handler checks.
            if (!signal.hasTimeframes) {
                // 타임프레임 없는 신호: 타임프레임 토글 대신 단일 ON/OFF 스위치
                tfRow.visibility = View.GONE
                card.findViewById<View>(R.id.tvTfTitle).visibility = View.GONE
                card.findViewById<MaterialSwitch>(R.id.swSignalOn).apply {
                    visibility = View.VISIBLE
                    isChecked = Prefs.isSignalOn(this@SignalSettingsActivity, signal.id)
                    setOnCheckedChangeListener { _, on ->
                        Prefs.setSignalOn(this@SignalSettingsActivity, signal.id, on)
                    }
                }
            }
            // For signals without timeframes this loop runs zero times, so the hidden row stays
            // empty.
            for (tf in (if (signal.hasTimeframes) Timeframe.entries else emptyList())) {
                val sw = inflater.inflate(R.layout.item_tf_switch, tfRow, false) as MaterialSwitch
                sw.text = tf.label
                sw.isChecked = Prefs.isEnabled(this, signal.id, tf)
                sw.setOnCheckedChangeListener { _, on -> Prefs.setEnabled(this, signal.id, tf, on) }
                tfRow.addView(sw)
            }

            val modeGroup = card.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
            val tvModeName = card.findViewById<TextView>(R.id.tvModeName)
            // Button ids are generated at runtime, so this map is the only way back from a checked
            // id to its AlarmMode.
            val btnIds = mutableMapOf<Int, AlarmMode>()
            for (m in AlarmMode.entries) {
                val b = inflater.inflate(R.layout.item_mode_button, modeGroup, false) as MaterialButton
                // Each button needs a unique id so that the toggle group can check it and report
                // it by id.
                b.id = View.generateViewId()
                b.text = m.emoji
                b.contentDescription = m.label  // 스크린리더용 라벨
                btnIds[b.id] = m
                modeGroup.addView(b)
            }
            // 현재 모드 복원 + 카드에 항상 모드 이름/효과 표시 (선택 즉시 반영)
            val cur = Prefs.mode(this, signal.id)
            tvModeName.text = cur.display
            // Every AlarmMode entry got a button, so first always finds a match. The group is
            // checked before the listener is attached, so restoring the saved mode does not write
            // it back.
            modeGroup.check(btnIds.entries.first { it.value == cur }.key)
            // Each selection also fires an unchecked event for the previous button. The checked
            // guard skips that event, so only the new mode is saved.
            modeGroup.addOnButtonCheckedListener { _, id, checked ->
                if (checked) btnIds[id]?.let {
                    Prefs.setMode(this, signal.id, it)
                    tvModeName.text = it.display
                }
            }

            container.addView(card)
        }
    }
}
