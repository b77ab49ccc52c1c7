/*
 * Checks the tolerant JSON parsers behind the credits and tester-work screens and the refusals of
 * the admin routes. Each parser test builds a JSON value inline and compares the parsed fields.
 * The route test calls the API directly under two logins, one after the other.
 */
package com.torvavia.qa

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NoteReq
import com.torvavia.qa.data.TwBulkApproveReq
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.parseCreditRows
import com.torvavia.qa.data.parseTwBulkResult
import com.torvavia.qa.data.parseTwItems
import com.torvavia.qa.data.parseTwVerifyResult
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test

/** The tolerant parsers the credits and tester-work screens rest on, and the admin routes' refusals. */
class ReportRulesTest : AppTest() {
    /**
     * Casts straight to JsonObject, so a fixture that is not a JSON object fails the test with a
     * cast error.
     */
    private fun obj(s: String) = Json.parseToJsonElement(s) as JsonObject

    @Test fun creditRowsAreReadFromAnyArrayWithLooseNumbers() {
        // The rows array is found without a fixed key. The string element "junk" is skipped. The
        // {"name": "Bo"} row is kept, with empty and zero defaults for its missing fields.
        val rows = parseCreditRows(Json.parseToJsonElement(
            """{"total": 2, "rows": [{"email": "a@x", "total_credits": "12.9", "cases_approved": 1}, "junk", {"name": "Bo"}]}"""))
        // "12.9" given as a string becomes 12, so the number is parsed and the fraction dropped.
        // Bo's row has no email or credits, so it reads as "" and 0.
        assertEquals(listOf("a@x" to 12, "" to 0), rows.map { it.agent_email to it.total_credits })
        assertEquals("Bo", rows[1].agent_name)
        // A top-level value that is not an object, here a bare string, yields an empty list rather
        // than an error.
        assertEquals(emptyList<Any>(), parseCreditRows(Json.parseToJsonElement("\"none\"")))
    }

    @Test fun testerWorkItemsTakeStepsAndEvidenceInEitherForm() {
        val item = parseTwItems(obj("""{"items": [{"id": 7, "feature_id": 42, "feature_name": "Pay",
            "step_results": [{"name": "Open", "status": "fail", "note": "broken", "evidence": " /a.png  /b.png "}]}]}""")).single()
        // The case number is built from feature_id zero-padded to four digits, so 42 becomes
        // "TC-0042". The name comes from feature_name.
        assertEquals("TC-0042" to "Pay", item.tcNo to item.name)
        // The evidence string is trimmed and split on whitespace, so " /a.png  /b.png " gives two
        // paths.
        assertEquals(listOf("/a.png", "/b.png"), item.steps.single().evidence)
        assertEquals("Open", item.steps.single().title)
    }

    @Test fun bulkAndVerifyResultsPreferTheirIdKeysAndCountTheLists() {
        // For failed entries, review_id wins over id, so the first entry reads as 3. An entry
        // without a reason gets "failed". The approved array holds 1 and 2.0, and both count.
        val bulk = parseTwBulkResult(obj("""{"approved": [1, 2.0], "failed": [{"review_id": 3, "id": 9}, {"id": 4, "reason": "gone"}]}"""))
        assertEquals(listOf(3 to "failed", 4 to "gone"), bulk.failed)
        assertEquals(2 to 2, bulk.approvedCount to bulk.failedCount)
        // In verify results id wins over review_id (5, not 8). An entry with no reason gets the
        // default "bounced to retest queue".
        val gate = parseTwVerifyResult(obj("""{"reassigned": [{"id": 5, "review_id": 8}], "approved_count": 6}"""))
        assertEquals(listOf(5 to "bounced to retest queue"), gate.reassigned)
        // approvedCount comes from the explicit approved_count field (6). reassignedCount is the
        // length of the reassigned list (1).
        assertEquals(6 to 1, gate.approvedCount to gate.reassignedCount)
    }

    @Test fun adminRoutesRefuseWhatTheRulesForbid() = runBlocking {
        // As a tester, the bulk approve call is refused with "Admins only". The probe of an
        // outside URL returns HTTP 400.
        loginAs(TESTER, TESTER_PASS)
        assertEquals("Admins only", Net.api.twBulkApprove(TwBulkApproveReq(listOf(1))).errorText())
        assertEquals(400, Net.api.toolProbe(buildJsonObject { put("url", "http://example.com/") }).code())
        // As admin, change 1 cannot be approved before sign-off, and signing off change 3 answers
        // 409.
        loginAs(ADMIN, ADMIN_PASS)
        assertEquals("Sign off before approving", Net.api.approveChange(1, NoteReq()).errorText())
        assertEquals(409, Net.api.signoffChange(3, NoteReq()).code())
    }
}
