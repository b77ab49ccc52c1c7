/*
 * Shows the user's notifications as a list of cards, filled by notificationsScreenLoad and
 * reloaded every 60 seconds while the screen stays composed. One MutableState holds the list and
 * is handed to the reload loop, to the header's markAllRead call and to each card's click handler,
 * so each of these paths works against the same list. A null value means the first load has not
 * finished and shows a loading indicator. An empty list shows a caught-up message instead of
 * cards.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Notification
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(onOpen: (String) -> Unit, onBack: () -> Unit) {
    // The state object itself, not only its value, is passed to the loading and click code so they
    // can write into it from coroutines; null stands for "not loaded yet".
    val listState = remember { mutableStateOf<List<Notification>?>(null) }
    // Reading through the delegate makes the screen recompose whenever the state's value is
    // replaced.
    val list by listState
    // Coroutines launched from the click handlers use this scope, which is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Load, then refresh every 60s.
    // Keyed on Unit, so the loop starts once and is cancelled at delay when the screen leaves
    // composition.
    LaunchedEffect(Unit) { while (true) { notificationsScreenLoad(listState); delay(60_000) } }

    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // SpaceBetween puts Back at the start of the row and the optional mark-all button at the
        // end.
        Row(
            Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("‹ Back") }
            // The safe call yields a nullable Boolean, so "== true" hides the button both before
            // loading and when nothing is unread.
            if (list?.any { it.unread } == true) {
                TextButton(onClick = {
                    scope.launch { markAllRead(listState) }
                }) { Text("Mark all read") }
            }
        }
        Text("Notifications", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        // Copied into a local val so the when branches can smart-cast it; the delegated property
        // cannot be smart-cast.
        val items = list
        when {
            items == null -> Loading()
            items.isEmpty() -> Text("You're all caught up. 🎉", color = QaColors.muted)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A mark-read failure is ignored; without a route the tap only reloads the list.
                items(items) { n: Notification ->
                    // mark read then navigate the deep link
                    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = OpenNotificationClick(scope, n, onOpen, listState))) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Only unread items get the accent dot.
                                if (n.unread) Box(Modifier.size(8.dp).background(QaColors.accent, shape = CircleShape))
                                Spacer(Modifier.width(8.dp))
                                // weight(1f) lets the title take the row's remaining width.
                                Text(n.title, fontWeight = if (n.unread) FontWeight.Bold else FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            }
                            // Blank text is dropped entirely rather than drawn as an empty line,
                            // and longer text is cut to three lines.
                            n.text.takeIf { it.isNotBlank() }?.let { Text(it, color = QaColors.muted, maxLines = 3, modifier = Modifier.padding(top = 2.dp)) }
                            // take(16) keeps a "YYYY-MM-DDTHH:MM" prefix and swaps the T for a
                            // space to show date and minute; a null timestamp shows empty text.
                            Text(n.created_at?.take(16)?.replace("T", " ").orEmpty(), fontSize = 12.sp, color = QaColors.muted, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
                // Adds space after the last card so it does not end flush with the bottom edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

/** Loads the list. Any exception or missing body becomes an empty list, so a failed fetch shows
 *  "all caught up" instead of an error and replaces the previous list. */
internal suspend fun notificationsScreenLoad(list: MutableState<List<Notification>?>) {
    // runCatching turns an exception thrown by the request into an empty list, and a null body or
    // null list also becomes empty.
    val raw = runCatching { Net.api.notifications().body()?.list ?: emptyList() }.getOrDefault(emptyList())
    // Unread items come first, then newest first by created_at compared as text.
    list.value = raw.sortedWith(compareByDescending<Notification> { it.unread }.thenByDescending { it.created_at })
}
