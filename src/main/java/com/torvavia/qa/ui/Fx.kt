/*
 * Shows celebration bursts and plays tones, with the on/off choices for effects and sound saved in
 * SharedPreferences. `fire` (or `fireReaction`) checks the effects flag and a per-tier throttle,
 * then publishes a `FxBurst` into Compose state for the UI to draw. It then hands the tier's tone
 * list to `playSeq`, which plays it on a background coroutine. `init` must run before the setters
 * can persist anything; until then they only change the in-memory flags.
 */
package com.torvavia.qa.ui

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torvavia.qa.data.Reaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Cricket-commentary celebrations: on-screen animation + sound. Per-tier particle
 * count; effects and sound on/off are persisted in SharedPreferences.
 */
object Fx {
    /**
     * Compose state, so readers recompose when `fire` replaces it or `clear` nulls it.
     */
    var current: FxBurst? by mutableStateOf(null)
        private set
    private var enabledFlag by mutableStateOf(true)
    private var soundFlag by mutableStateOf(true)
    private var prefs: SharedPreferences? = null
    /**
     * Created on the first played tone and reused for every later one.
     */
    internal var toneGen: ToneGenerator? = null

    private val toneScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun init(context: Context) {
        // Any failure is swallowed and both flags keep their default of true.
        runCatching {
            prefs = context.applicationContext.getSharedPreferences("finiteqa_user", Context.MODE_PRIVATE)
            // The stored keys are negated: `fx_off` true means effects are off, and the default
            // false leaves them on.
            enabledFlag = !prefs!!.getBoolean("fx_off", false)
            soundFlag = !prefs!!.getBoolean("fx_mute", false)
        }
    }
    fun enabled(): Boolean = enabledFlag
    fun soundOn(): Boolean = soundFlag
    /**
     * The flag changes even when `prefs` is null; the value is then not saved.
     */
    fun setEnabled(on: Boolean) { enabledFlag = on; runCatching { prefs?.edit()?.putBoolean("fx_off", !on)?.apply() } }
    fun setSoundOn(on: Boolean) { soundFlag = on; runCatching { prefs?.edit()?.putBoolean("fx_mute", !on)?.apply() } }

    private val SPECS = mapOf(
        "mini"  to Spec(listOf("Nice!", "Good one!", "Keep going!"),        listOf("👍", "✨", "⚡"), 6),
        "good"  to Spec(listOf("FOUR!", "Boundary!", "Well played!"),       listOf("🏏", "🔥", "🙌"), 16),
        "great" to Spec(listOf("SIX!", "Maximum!", "What a shot!"),         listOf("🚀", "🏏", "🎉"), 30),
        "epic"  to Spec(listOf("CENTURY!", "On fire!", "Player of the day!"), listOf("💯", "🏆", "🎆"), 52),
        "catch" to Spec(listOf("GREAT CATCH!", "Wicket!", "Sharp eye!"),   listOf("🎯", "🧤", "🐛"), 20),
    )
    private data class Spec(val labels: List<String>, val emojis: List<String>, val particles: Int)

    /** Fire celebration — no-op when celebrations are off or it's spammy. */
    fun fire(tier: String, blurb: String = "", today: Int = 0, streak: Int = 0) {
        runCatching {
            // `runCatching` is inline, so this `return` leaves `fire` itself.
            if (!enabled()) return
            val spec = SPECS[tier] ?: return
            val now = SystemClock.uptimeMillis()
            // `lastFire` is shared by all tiers: after a burst at t=1000 ms, a "mini" at 1300 is
            // dropped (300<350) and a "good" at 1500 is dropped (500<1100).
            val minGap = if (tier == "mini") 350L else 1100L
            if (now - lastFire < minGap) return
            // Unknown tiers and throttled calls return before this line, so they never reset the
            // gap.
            lastFire = now
            // The fire time doubles as the burst's nonce for `clear`.
            current = FxBurst(tier, spec.labels.random(), spec.emojis.random(), blurb, today, streak, spec.particles, now)
            playSeq(tonesFor(tier))
        }
    }
    /** Convenience: from a Reaction. */
    fun fireReaction(r: Reaction?) {
        if (r == null) return
        fire(r.tier, r.blurb, r.stat.today, r.stat.streak)
    }
    /**
     * Matching on the nonce keeps a late clear of an older burst from removing a newer one.
     */
    internal fun clear(nonce: Long) { if (current?.nonce == nonce) current = null }
    internal fun chime() { playSeq(listOf(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_5)) }

    private var lastFire = 0L

    private fun tonesFor(tier: String): List<Int> = when (tier) {
        "mini" -> listOf(ToneGenerator.TONE_PROP_BEEP)
        "good" -> listOf(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_5)
        "catch" -> listOf(ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_PROP_ACK)
        "great" -> listOf(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_9)
        "epic" -> listOf(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_PROP_ACK)
        else -> listOf(ToneGenerator.TONE_PROP_BEEP)
    }
    private fun playSeq(seq: List<Int>) {
        if (!soundOn() || seq.isEmpty()) return
        toneScope.launch {
            runCatching {
                val tg = toneGen ?: ToneGenerator(AudioManager.STREAM_MUSIC, 78).also { toneGen = it }
                // Each tone lasts 130 ms and the next starts 160 ms later, so five "epic" tones
                // span about 800 ms without blocking the caller.
                for (t in seq) { tg.startTone(t, 130); delay(160) }
            }
        }
    }
}
