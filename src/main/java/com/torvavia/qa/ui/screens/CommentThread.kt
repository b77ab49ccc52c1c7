/*
 * Shows the comments attached to one entity and lets the user post new ones or delete existing
 * ones through Net.api. The composable keeps the list, a loaded flag, the draft text, a busy flag
 * and an error message in remembered state. A local reload fetches on the composition's coroutine
 * scope and replaces the whole list. Successful posts and deletes both call reload instead of
 * editing the list locally, and failures put a message above the list.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Comment
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.errorText
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Small comment thread for one entity: lists its comments, lets the user add one and
 * delete their own (admins any).
 */
@Composable
fun CommentThread(me: WhoAmI, entityType: String, entityId: Int) {
    // A snapshot state list, so the clear and addAll in reload trigger recomposition of the rows.
    val comments = remember { mutableStateListOf<Comment>() }
    var loaded by remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    fun reload() {
        scope.launch {
            // An exception or a null body both become an empty list, so a failed fetch shows an
            // empty thread with a count of (0) rather than an error.
            val list = runCatching {
                Net.api.comments(entityType, entityId).body()?.comments
            }.getOrNull().orEmpty()
            comments.clear(); comments.addAll(list); loaded = true
        }
    }
    // Keyed on both values, so switching to another entity fetches again; the fetch runs in the
    // remembered scope, not in the effect's own coroutine, so a key change does not cancel it.
    LaunchedEffect(entityType, entityId) { reload() }

    Column(Modifier.fillMaxWidth()) {
        // The count appears only after the first load finishes, for example "Comments (3)"; before
        // that the header has no number.
        SectionTitle("\uD83D\uDCAC Comments" + if (loaded) " (${comments.size})" else "")
        if (err.value.isNotEmpty()) Text(err.value, color = QaColors.accent, fontSize = 12.sp)
        for (c in comments) {
            QaCard(modifier = Modifier.padding(top = 6.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(c.who.ifBlank { "—" }, color = QaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    if (c.created_at.isNotEmpty()) Text(c.created_at, color = QaColors.muted, fontSize = 11.sp)
                }
                Text(c.message, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
                // Delete own (or any, if admin).
                val mine = c.who.equals(me.name, true) || c.who.equals(me.email, true)
                // Rows with an id of zero or less get no Delete button.
                if ((mine || me.isAdmin) && c.id > 0) {
                    TextButton(onClick = {
                        scope.launch {
                            val r = runCatching { Net.api.deleteComment(c.id) }
                                .getOrElse { err.value = "Could not delete the comment."; return@launch }
                            if (r.isSuccessful) reload() else err.value = errorText(r)
                        }
                    }) { Text("Delete", color = QaColors.muted, fontSize = 11.sp) }
                }
            }
        }
        OutlinedTextField(
            value = draft.value, onValueChange = { draft.value = it },
            modifier = Modifier.fillMaxWidth().height(80.dp).padding(top = 8.dp),
            label = { Text("Add a comment") },
        )
        // The busy flag disables this button while a post is in flight, which blocks a second
        // submit of the same draft.
        Button(
            onClick = {
                if (draft.value.isBlank()) return@Button
                busy.value = true; err.value = ""
                scope.launch {
                    val r = runCatching { Net.api.addComment(buildJsonObject {
                        put("entity_type", entityType); put("entity_id", entityId)
                        // The draft is read and trimmed when the request is built, so "  hi " is
                        // sent as "hi".
                        put("body", draft.value.trim())
                    }) }.getOrNull()
                    // Cleared before the result is checked, so the button is enabled again after
                    // both success and failure.
                    busy.value = false
                    if (r == null) { err.value = "Could not post the comment."; return@launch }
                    // The draft is cleared only on success, which keeps the text for a retry after
                    // a failed post.
                    if (r.isSuccessful) { draft.value = ""; reload() } else err.value = errorText(r)
                }
            },
            modifier = Modifier.padding(top = 6.dp),
            enabled = !busy.value,
        ) { Text("Add comment", fontSize = 13.sp) }
        Spacer(Modifier.height(4.dp))
    }
}
