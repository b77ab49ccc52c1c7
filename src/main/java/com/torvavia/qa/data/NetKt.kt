package com.torvavia.qa.data

/**
 * The server Net uses when the qa.server system property is not set.
 */
const val BASE_URL = "https://qa-testing.example/"
