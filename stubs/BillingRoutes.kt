// Billing part of the stand-in server (see StubServer.kt): the account's billing state, the
// offer, payer requisites and payment start, answered from seed.json's "billing", "tariffs",
// "billing_accounts", "invoices" and "payments". It takes no money: a payment it starts stays
// pending, so nothing here ever makes an account paid.
package com.dralelio.smartvision.stubs

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun money(v: Double) = String.format(Locale("ru", "RU"), "%,.2f ₽", v)

private fun StubServer.cfg(): JSONObject = db.getJSONObject("billing")

private fun StubServer.debtOf(inv: JSONObject) = inv.optDouble("amount_value") - inv.optDouble("paid_value")

private fun StubServer.invoiceJson(inv: JSONObject): JSONObject {
    val debt = debtOf(inv)
    val status = if (debt > 0) "open" else "paid"
    // In this stub vat_amount is always an empty string, whatever the invoice row holds.
    return JSONObject().put("id", inv.getLong("id")).put("number", inv.optString("number"))
        .put("period", inv.optString("period")).put("issued", inv.optString("issued"))
        .put("due", inv.optString("due")).put("suspend_at", inv.optString("suspend_at"))
        .put("amount", money(inv.optDouble("amount_value"))).put("vat_amount", "")
        .put("vat_title", inv.optString("vat_title")).put("paid", money(inv.optDouble("paid_value")))
        .put("debt", money(debt)).put("debt_value", debt).put("status", status)
        .put("status_title", cfg().getJSONObject("invoice_titles").optString(status)).put("is_open", debt > 0)
}

private fun StubServer.tariffJson(t: JSONObject) = JSONObject(t.toString()).put("price", money(t.optDouble("price_value")))

private fun StubServer.owned(table: String, acc: Long) = rows(table).filter { it.optLong("account_id") == acc }

/** The signed-in user's account billing row, or null when the user has no account. */
private fun StubServer.billingOf(c: Call): JSONObject? =
    c.user!!.optLong("account_id").takeIf { c.user.has("account_id") }?.let { row("billing_accounts", it) }

private fun StubServer.billingState(c: Call): JSONObject {
    val b = billingOf(c) ?: return JSONObject().put("no_account", true)
    val acc = b.getLong("id")
    val status = account(acc)!!.optString("billing_status")
    val invoices = owned("invoices", acc).sortedByDescending { it.getLong("id") }
    val open = invoices.filter { debtOf(it) > 0 }.reversed()
    val debt = open.sumOf { debtOf(it) }
    val first = open.firstOrNull()
    val overdue = first?.optString("due")?.takeIf { it.isNotEmpty() }
        ?.let { ChronoUnit.DAYS.between(LocalDate.parse(it), LocalDate.now()).coerceAtLeast(0) } ?: 0
    val tariff = row("tariffs", b.optLong("tariff_id"))
    fun usage(table: String, limitKey: String) = JSONObject()
        .put("used", owned(table, acc).size).put("limit", tariff?.optInt(limitKey) ?: 0)
    val titles = cfg().getJSONObject("payment_titles")
    val methods = cfg().getJSONArray("methods")
    val payments = owned("payments", acc).sortedByDescending { it.getLong("id") }.map { p ->
        val method = p.optString("method")
        // In this stub every payment carries an empty receipts list.
        JSONObject().put("id", p.getLong("id")).put("created_at", p.optString("created_at"))
            .put("amount", money(p.optDouble("amount_value"))).put("method", method)
            .put("method_title", (0 until methods.length()).map { methods.getJSONObject(it) }
                .firstOrNull { it.optString("code") == method }?.optString("title").orEmpty())
            .put("status", p.optString("status")).put("status_title", titles.optString(p.optString("status")))
            .put("receipts", JSONArray())
    }
    return JSONObject().put("no_account", false)
        .put("status", status).put("status_title", cfg().getJSONObject("status_titles").optString(status))
        .put("is_suspended", status == "suspended").put("is_trial", status == "trial")
        .put("trial_title", b.optString("trial_title")).put("trial_reason", b.optString("trial_reason"))
        .put("tariff", tariff?.let { tariffJson(it) } ?: JSONObject.NULL)
        .put("tariffs", JSONArray(rows("tariffs").map { tariffJson(it) }))
        .put("debt", money(debt)).put("debt_value", debt).put("has_debt", debt > 0)
        .put("balance", money(b.optDouble("balance")))
        .put("due", first?.optString("due").orEmpty()).put("suspend_at", first?.optString("suspend_at").orEmpty())
        .put("days_overdue", overdue)
        .put("open_invoices", JSONArray(open.map { invoiceJson(it) }))
        .put("invoices", JSONArray(invoices.map { invoiceJson(it) }))
        .put("payments", JSONArray(payments))
        .put("usage", JSONObject().put("camera", usage("cameras", "max_cameras")).put("tracker", usage("trackers", "max_trackers")))
        .put("can_pay", c.user!!.optString("role") == "owner")
        .put("provider_real", cfg().optBoolean("provider_real"))
        .put("offer_version", cfg().optString("offer_version"))
        .put("offer_accepted", b.optString("offer_accepted_at").isNotEmpty())
        .put("offer_accepted_at", b.optString("offer_accepted_at"))
        .put("offer_accepted_version", b.optString("offer_accepted_version"))
        .put("methods", methods)
        .put("requisites", b.getJSONObject("requisites"))
}

private fun page(title: String, body: String) = Reply(
    json = null, contentType = "text/html; charset=utf-8",
    bytes = "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray(),
)

internal fun StubServer.billingRoutes() {
    route("GET", "/api/billing/state/") { c, _ -> ok(billingState(c)) }
    route("POST", "/api/billing/offer/accept/") { c, _ ->
        val b = billingOf(c) ?: return@route error(400, "No client account", "no_account")
        if (c.user!!.optString("role") != "owner") return@route error(403, "Only the account owner can accept the offer", "forbidden")
        b.put("offer_accepted_at", nowIso()).put("offer_accepted_version", cfg().optString("offer_version"))
        ok()
    }
    route("POST", "/api/billing/pay/") { c, _ ->
        val b = billingOf(c) ?: return@route error(400, "No client account", "no_account")
        if (c.user!!.optString("role") != "owner") return@route error(403, "Only the account owner can pay", "forbidden")
        if (b.optString("offer_accepted_at").isEmpty()) return@route error(400, "Accept the offer first", "offer")
        val open = owned("invoices", b.getLong("id")).filter { debtOf(it) > 0 }
        val inv = (c.param("invoice_id")?.toLongOrNull()?.let { id -> open.firstOrNull { it.getLong("id") == id } } ?: open.firstOrNull())
            ?: return@route error(400, "Nothing to pay", "nothing")
        val p = insert("payments", JSONObject().put("account_id", b.getLong("id")).put("invoice_id", inv.getLong("id"))
            .put("amount_value", debtOf(inv)).put("method", b.getJSONObject("requisites").optString("payment_method", "card"))
            .put("status", "pending").put("created_at", nowIso()))
        ok(JSONObject().put("confirmation_url", "/billing/pay/${p.getLong("id")}/"))
    }
    route("POST", "/api/billing/requisites/") { c, _ ->
        val b = billingOf(c) ?: return@route error(400, "No client account", "no_account")
        val fields = listOf("legal_name", "inn", "kpp", "legal_address", "doc_email", "payment_method")
        val errors = JSONObject()
        for (f in listOf("legal_name", "inn", "legal_address")) {
            if (c.param(f).isNullOrBlank()) errors.put(f, JSONArray().put("This field is required."))
        }
        val codes = cfg().getJSONArray("methods").let { m -> (0 until m.length()).map { m.getJSONObject(it).optString("code") } }
        if (c.param("payment_method") !in codes) errors.put("payment_method", JSONArray().put("Unknown payment method."))
        if (errors.length() > 0) return@route Reply(400, JSONObject().put("errors", errors))
        val r = b.getJSONObject("requisites")
        fields.forEach { r.put(it, c.param(it).orEmpty()) }
        ok()
    }
    // Pages the app opens in its web view with the Authorization header.
    route("GET", "/billing/") { c, _ ->
        val s = billingState(c)
        page("Billing", "<p>${s.optString("status_title")}: ${s.optString("debt")}</p>")
    }
    route("GET", "/offer/") { _, _ ->
        page("Public offer", "<p>Edition ${cfg().optString("offer_version")}.</p><p>${cfg().optString("offer_text")}</p>")
    }
    route("GET", "/billing/invoice/(\\d+)/print/") { c, g ->
        val inv = row("invoices", g[0].toLong())?.takeIf { it.optLong("account_id") == c.user!!.optLong("account_id") }
            ?: return@route notFound()
        val j = invoiceJson(inv)
        page("Invoice ${j.optString("number")}", "<p>${j.optString("period")}: ${j.optString("amount")}, ${j.optString("vat_title")}</p>" +
            "<p>Due ${j.optString("due")}</p><button onclick=\"window.print()\">Print</button>")
    }
    route("GET", "/billing/pay/(\\d+)/") { c, g ->
        val p = row("payments", g[0].toLong())?.takeIf { it.optLong("account_id") == c.user!!.optLong("account_id") }
            ?: return@route notFound()
        page("Payment ${p.getLong("id")}", "<p>${money(p.optDouble("amount_value"))}. Test page: no money is taken.</p>" +
            "<a href=\"/billing/\">Back to billing</a>")
    }
}
