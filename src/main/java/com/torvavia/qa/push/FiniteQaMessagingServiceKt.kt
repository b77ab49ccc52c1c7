@file:JvmName("FiniteQaMessagingServiceKt")

package com.torvavia.qa.push

/**
 * Changing this ID makes a new channel, and user settings on the old one don't carry over.
 */
const val QA_CHANNEL_ID = "qa"
