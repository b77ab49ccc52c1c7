/*
 * Holds the next-task suggestion as Compose state, fetched from the backend and parsed from
 * loosely typed JSON. init must run first to open shared preferences. Without it, snoozed always
 * returns false and dismiss stores nothing. refresh skips the fetch while snoozed unless it is
 * celebrating, and dismiss clears the card and snoozes it for twenty minutes.
 */
package com.torvavia.qa.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torvavia.qa.data.Net
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Coach — holds the "what to do next" suggestion, with a snooze kept in shared preferences.
object Coach {
    /**
     * These are Compose state with private setters, so only refresh and dismiss change what the UI
     * shows.
     */
    var data by mutableStateOf<CoachData?>(null); private set
    var celebrateMode by mutableStateOf(false); private set

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        runCatching {
            prefs = context.applicationContext.getSharedPreferences("finiteqa_user", Context.MODE_PRIVATE)
        }
    }

    suspend fun refresh(celebrate: Boolean) {
        runCatching {
            // This return leaves refresh itself. A celebrate refresh ignores the snooze and then
            // clears it below.
            if (!celebrate && snoozed()) return
            val r = Net.api.myWorkNext()
            val parsed = parse(r.body() ?: return)
            if (celebrate) {
                runCatching { prefs?.edit()?.remove("coach_snooze")?.apply() }
                celebrateMode = true
                data = parsed
            } else {
                // A normal refresh with no queued task keeps the previous data and mode unchanged.
                if (parsed.next == null) return // nothing queued next
                celebrateMode = false
                data = parsed
            }
        }
    }

    fun dismiss() {
        runCatching {
            // 20L * 60_000 = 1,200,000 ms, which puts the snooze end twenty minutes from now.
            prefs?.edit()?.putLong("coach_snooze", System.currentTimeMillis() + 20L * 60_000)?.apply()
        }
        data = null
        celebrateMode = false
    }

    fun snoozed(): Boolean {
        val p = prefs ?: return false
        return System.currentTimeMillis() < (runCatching { p.getLong("coach_snooze", 0) }.getOrDefault(0L))
    }

    private fun parse(o: JsonObject) = CoachData(
        next = (o["next"] as? JsonObject)?.let {
            CoachNext(s(it, "feature_id").toIntOrNull() ?: 0, s(it, "tc_no"),
                s(it, "name"), s(it, "app"), s(it, "reason"))
        },
        retest = (o["counts"] as? JsonObject)?.let { s(it, "retest").toIntOrNull() ?: 0 } ?: 0,
        assigned = (o["counts"] as? JsonObject)?.let { s(it, "assigned").toIntOrNull() ?: 0 } ?: 0,
        doneToday = s(o, "done_today").toIntOrNull() ?: 0,
        message = s(o, "message"),
        cheer = s(o, "cheer")
    )

    /**
     * Missing, non-primitive or JSON-null values become "", so the numeric fields in parse fall
     * back to 0 through toIntOrNull.
     */
    private fun s(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.contentOrNull ?: ""
}
