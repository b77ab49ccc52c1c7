package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.TwBulkApproveReq
import com.torvavia.qa.data.TwVerifyApproveAllReq
import com.torvavia.qa.data.TwVerifyApproveReq
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.parseTwBulkResult
import com.torvavia.qa.data.parseTwVerifyResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun doBulkApprove(
    scope: CoroutineScope, selected: Set<Int>, busy: Boolean, note: String,
    setBusy: (Boolean) -> Unit, setMsg: (String?) -> Unit, setResultDlg: (TwResultDlg?) -> Unit,
    setNote: (String) -> Unit, reload: () -> Unit
) {
    // The ids are copied when the button is pressed, so later selection changes don't alter this
    // request.
    val ids = selected.toList()
    if (ids.isEmpty() || busy) return
    setBusy(true); setMsg("")
    scope.launch {
        // runCatching turns a thrown request error into null, so a transport failure shows
        // "Network error" while an unsuccessful response shows its error text.
        val res = runCatching { Net.api.twBulkApprove(TwBulkApproveReq(ids, note.trim())) }.getOrNull()
        // Busy is cleared before the result is checked, so the buttons re-enable on success and
        // failure alike.
        setBusy(false)
        if (res?.isSuccessful == true) {
            val r = parseTwBulkResult(res.body()!!)
            setMsg("Approved ${r.approvedCount} ✓" + if (r.failedCount > 0) " · ${r.failedCount} failed" else "")
            if (r.failed.isNotEmpty()) {
                // The dialog opens only when some reviews failed; the verify gate always opens its
                // dialog.
                setResultDlg(TwResultDlg(
                    "Bulk approve result",
                    "✔ Approved: ${r.approvedCount}   ✗ Failed: ${r.failedCount}",
                    r.failed.map { (tid, why) -> "Review #$tid — $why" }
                ))
            }
            // The note is cleared and the list reloaded only on success, so a failed call keeps
            // the typed note for a retry.
            setNote(""); reload()
        } else setMsg(res?.errorText() ?: "Network error")
    }
}

private fun doVerifyApprove(
    scope: CoroutineScope, busy: Boolean, selected: Set<Int>, days: Int, tester: String,
    setBusy: (Boolean) -> Unit, setMsg: (String?) -> Unit, setResultDlg: (TwResultDlg?) -> Unit,
    reload: () -> Unit
) {
    if (busy) return
    setBusy(true); setMsg("")
    scope.launch {
        // With no selection, the gate runs over everything matching the current days/tester filter
        val res = runCatching {
            if (selected.isNotEmpty())
                Net.api.twVerifyApprove(TwVerifyApproveReq(selected.toList()))
            else
                Net.api.twVerifyApproveAll(TwVerifyApproveAllReq(true, days, tester))
        }.getOrNull()
        setBusy(false)
        if (res?.isSuccessful == true) {
            val r = parseTwVerifyResult(res.body()!!)
            setMsg("Gate: ${r.approvedCount} approved · ${r.reassignedCount} bounced")
            setResultDlg(TwResultDlg(
                "🛡 Verify gate result",
                "✔ Auto-approved: ${r.approvedCount}   ↩ Bounced to retest: ${r.reassignedCount}",
                r.reassigned.map { (tid, why) -> "Review #$tid — $why" }
            ))
            reload()
        } else setMsg(res?.errorText() ?: "Network error")
    }
}
