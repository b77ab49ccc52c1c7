package com.torvavia.qa.data

import kotlinx.serialization.Serializable

// ─── Models ──────────────────────────────────────────────────────────────────

@Serializable
data class TestStep(
    val title: String = "",
    val action: String = "",
    val expected: String = ""
)
