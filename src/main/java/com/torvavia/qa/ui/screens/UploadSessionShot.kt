/*
 * Uploads a picked image with the busy flag set, then keeps its path as evidence.
 */
package com.torvavia.qa.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torvavia.qa.data.uploadShot

internal suspend fun uploadSessionShot(
  ctx: Context,
  uri: Uri,
  evidence: SnapshotStateList<String>,
  onBusy: (Boolean) -> Unit,
  onMsg: (String) -> Unit
) {
  onBusy(true)
  val path = uploadShot(ctx, uri)
  onBusy(false)
  // A null path means failure; evidence stays unchanged.
  if (path != null) evidence += path else onMsg("Upload failed.")
}
