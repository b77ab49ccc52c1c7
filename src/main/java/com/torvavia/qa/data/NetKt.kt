package com.torvavia.qa.data

/**
 * Same host as the baseUrl hard-coded in Net; keep both in step.
 */
const val BASE_URL = "https://qa-testing.example/"
