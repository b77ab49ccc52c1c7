package com.torvavia.qa.stub

// The stand-in backend's seed (see StubServer.kt): what a fresh Store holds.
//
// Users (email / password):
//   admin@torvavia.test  / admin-pass   role admin
//   tester@torvavia.test / tester-pass  role tester
//   mfa@torvavia.test    / mfa-pass     role tester, MFA: code 246810, recovery codes RC-1111-AAAA, RC-2222-BBBB
//   lead@torvavia.test   / lead-pass    role tester (a second tester, e.g. a call peer)

import com.torvavia.qa.data.CatApp
import com.torvavia.qa.data.CatGroup
import com.torvavia.qa.data.Feature
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.Plan
import com.torvavia.qa.data.Suite
import com.torvavia.qa.data.TestStep

object Seed {
    const val ADMIN = "admin@torvavia.test"; const val ADMIN_PASS = "admin-pass"
    const val TESTER = "tester@torvavia.test"; const val TESTER_PASS = "tester-pass"
    const val MFA = "mfa@torvavia.test"; const val MFA_PASS = "mfa-pass"
    const val MFA_CODE = "246810"; val MFA_RECOVERY = listOf("RC-1111-AAAA", "RC-2222-BBBB")
    const val LEAD = "lead@torvavia.test"; const val LEAD_PASS = "lead-pass"
}

private fun steps(vararg s: String) = s.map { TestStep(it, "Do: ${it.lowercase()}", "${it} works") }

internal fun Store.seed() {
    users += User(Seed.ADMIN, "Ada Admin", "admin", Seed.ADMIN_PASS, "QA Lead", "Torvavia")
    users += User(Seed.TESTER, "Tom Tester", "tester", Seed.TESTER_PASS, "QA Engineer", "Torvavia")
    users += User(Seed.MFA, "Mia Secure", "tester", Seed.MFA_PASS, "QA Engineer", "Torvavia",
        mfaCode = Seed.MFA_CODE, recoveryCodes = Seed.MFA_RECOVERY.toMutableList())
    users += User(Seed.LEAD, "Leo Lead", "tester", Seed.LEAD_PASS, "Senior QA", "Torvavia")

    catalog += CatGroup("Web", listOf(
        CatApp("shop", "Shop", "https://shop.torvavia.test", "shop.torvavia.test"),
        CatApp("admin", "Admin Console", "https://admin.torvavia.test", "admin.torvavia.test"),
    ))
    catalog += CatGroup("Mobile", listOf(CatApp("wallet", "Wallet", "https://wallet.torvavia.test", "wallet.torvavia.test")))

    features += Feature(1, "shop", "Checkout", "Guest checkout", "Buy as a guest", "P1", "functional", "smoke,checkout",
        test_steps = steps("Open the shop", "Add an item to the cart", "Pay as a guest"), est_minutes = 6.0, platform = "web")
    features += Feature(2, "shop", "Search", "Search by name", "Find a product by its name", "P2", "functional", "search",
        test_steps = steps("Open the shop", "Search for a product"), est_minutes = 3.0, platform = "web")
    features += Feature(3, "admin", "Users", "Invite a user", "Admins invite a colleague", "P2", "functional", "users",
        test_steps = steps("Open the users page", "Send an invitation", "Accept the invitation"), est_minutes = 5.0,
        platform = "web", assignee = Seed.TESTER)
    features += Feature(4, "wallet", "Payments", "Send money", "Transfer to a contact", "P1", "regression", "smoke,payments",
        test_steps = steps("Log in", "Pick a contact", "Send 10 EUR"), est_minutes = 4.0, platform = "android")
    features += Feature(5, "wallet", "Profile", "Change avatar", "Upload a new avatar", "P3", "ui", "profile",
        test_steps = steps("Open the profile", "Upload a picture"), est_minutes = 2.0, platform = "ios")

    suites += Suite("shop-smoke", "shop", "Shop smoke", "smoke", 8, steps = steps("Open the shop", "Search for a product", "Check out"))
    suites += Suite("wallet-regression", "wallet", "Wallet regression", "regression", 12,
        steps = steps("Log in", "Send money", "Check the balance", "Log out"))

    issues += Issue(1, "shop", "web", "high", "Checkout", "Pay button does nothing", "1. Add item\n2. Pay",
        "Payment page opens", "Nothing happens", reporter = Seed.TESTER, created_at = now())
    issues += Issue(2, "wallet", "android", "medium", "Profile", "Avatar upload is blurry", "Upload a photo",
        "Sharp avatar", "Blurry avatar", status = "in_progress", reporter = Seed.LEAD, assignee = Seed.TESTER, created_at = now())
    issues += Issue(3, "admin", "web", "low", "Users", "Typo on invite page", "Open invite page", "No typos", "A typo",
        status = "resolved", reporter = Seed.ADMIN, created_at = now())

    plans += Plan(1, "Release 1.5 regression", "Everything before the release", apps = listOf("shop", "wallet"),
        priorities = listOf("P1", "P2"), assignee = Seed.TESTER, due_date = "2027-01-15")
    plans += Plan(2, "Wallet smoke", "Quick check", apps = listOf("wallet"), status = "closed", closed_by = Seed.ADMIN)
}
