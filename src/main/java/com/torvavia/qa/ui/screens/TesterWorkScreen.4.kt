package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.TwWorkItem
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

// Approving closes the dialog before the gate runs.
@Composable
private fun ApproveGateDialog(
    subject: String,
    showGate: MutableState<Boolean>,
    onApprove: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { showGate.value = false },
        title = { Text("Verify-bundle gate") },
        text = {
            Text(
                "Runs the strict approval gate on $subject.\n\nIt approves only honest, current, evidenced work \u2014 the rest is bounced back to the tester's retest queue with a reason."
            )
        },
        confirmButton = {
            Button(onClick = {
                showGate.value = false
                onApprove()
            }) { Text("Run gate") }
        },
        dismissButton = {
            TextButton(onClick = { showGate.value = false }) { Text("Cancel") }
        },
    )
}

@Composable
private fun TesterChip(name: String, verified: String, evidence: String, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown only by the tint on the chip and the name, so an unselected chip keeps
    // the default surface colour.
    Surface(
        modifier = Modifier.clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        color = if (selected) QaColors.accent.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(
                text = name,
                color = if (selected) QaColors.accent else MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = verified,
                color = QaColors.muted,
                fontSize = 10.5.sp,
                maxLines = 1,
            )
            Text(
                text = evidence,
                color = QaColors.muted,
                fontSize = 10.5.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun WorkItemCard(
    item: TwWorkItem,
    checked: Boolean,
    expanded: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    QaCard(modifier = Modifier.clickable { onClick() }) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (item.canRetest) {
                    // The checkbox handles its own taps, so ticking it does not also fire the
                    // card's onClick.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { onCheckedChange(it) },
                    )
                } else {
                    // Reserves the width a Checkbox occupies, so the id and status stay aligned
                    // with cards that can be retested.
                    Spacer(modifier = Modifier.width(48.dp))
                }
                Text(
                    text = "#${item.id}",
                    color = QaColors.muted,
                    fontSize = 11.sp,
                )
                // Any item that cannot be retested is shown as "verified", whatever its stored
                // status holds.
                StatusPill(status = if (item.canRetest) item.status else "verified")
            }
            Column(modifier = Modifier.padding(start = 4.dp)) {
                Text(
                    text = item.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Empty notes are skipped entirely, so no blank line takes up a slot in the column
                // spacing.
                if (item.testingNotes.isNotEmpty()) {
                    Text(
                        text = item.testingNotes,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Keeps the first ten characters, which is the date part of an ISO-style timestamp
                // such as yyyy-MM-ddTHH:mm. A shorter string is shown whole, and an empty one
                // leaves just "created ".
                val dateText = item.createdAt.take(10)
                Text(
                    text = "created $dateText",
                    color = QaColors.muted,
                    fontSize = 10.sp,
                    fontStyle = FontStyle.Italic,
                )
                // A bounce reason is shown only while the item is still retestable; once it is
                // verified, a leftover reason stays hidden.
                if (item.canRetest && item.bounceReason.isNotEmpty()) {
                    Text(
                        text = "Bounced: ${item.bounceReason}",
                        color = QaColors.warn,
                        fontSize = 10.5.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
