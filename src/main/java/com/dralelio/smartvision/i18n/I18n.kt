@file:JvmName("I18nKt")

package com.dralelio.smartvision.i18n

import java.util.Calendar
import java.util.Locale

/**
 * Двуязычность SmartVision Android (en/ru).
 * Подстановка {name} после выбора формы; число {n} подставляется в trn автоматически.
 * Дефолт: есть аккаунт → ru; аккаунта нет → по системному языку.
 */
object I18n {
    const val RU = "ru"
    const val EN = "en"
    val RU_CODES = setOf("ru", "uk", "be", "kk")

    /**
     * Volatile so other threads see setLang immediately.
     */
    @Volatile
    var lang: String = RU
        private set
    val isEn: Boolean get() = lang == EN

    val locale: Locale
        get() = if (isEn) Locale.UK else Locale("ru", "RU")

    fun setLang(code: String?) {
        // Any code other than "en" becomes ru, including null and other CIS codes.
        lang = if (code == EN) EN else RU
    }

    /** Язык по коду системы: пусто или RU/CIS → ru, прочее → en. */
    fun langFromCode(code: String?): String {
        // Normalizes case and region, e.g. "pt_BR" becomes "pt", which maps to en. Null or blank
        // input becomes "" and maps to ru.
        val l = code?.trim()?.lowercase(Locale.ROOT)?.replace('_', '-')?.substringBefore('-').orEmpty()
        return if (l.isEmpty() || RU_CODES.contains(l)) RU else EN
    }

    /** Дефолт для ещё-не-сохранённого языка: с аккаунтом → ru, без → система. */
    fun defaultLang(hadSignIn: Boolean, systemCode: String?): String =
        if (hadSignIn) RU else langFromCode(systemCode)

    private val strings: Map<String, String> by lazy { I18nEn.strings() }
    private val plurals: Map<String, Array<String>> by lazy { I18nEn.plurals() }

    /**
     * Returns null in ru mode, so callers fall back to the key text itself.
     */
    internal fun look(key: String): String? = if (isEn) strings[key] else null
    internal fun lookPlural(key: String): Array<String>? = if (isEn) plurals[key] else null

    internal fun fill(s: String, p: Array<out Pair<String, Any?>>): String {
        if (p.isEmpty() || s.indexOf('{') < 0) return s
        var r = s
        // A null value leaves its {k} placeholder unreplaced.
        for ((k, v) in p) if (v != null) r = r.replace("{$k}", v.toString())
        return r
    }

    /** Русская форма мн.ч.: one/few/many по n. */
    fun ruForm(n: Long, one: String, few: String, many: String): String {
        val m10 = Math.abs(n) % 10
        val m100 = Math.abs(n) % 100
        // Teens always take the many form: 12 and 111 give many, 22 gives few, 21 gives one.
        if (m100 in 11..14) return many
        if (m10 == 1L) return one
        if (m10 in 2..4) return few
        return many
    }

    // ── локаль-зависимое форматирование ──
    private val sep get() = if (isEn) '/' else '.'

    /**
     * Uses the device's default time zone.
     */
    private fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }
    private fun d2(v: Int) = if (v < 10) "0$v" else "$v"

    /**
     * Calendar.MONTH is zero-based, hence the +1. Both languages put the day first.
     */
    fun date(ms: Long): String { val c = cal(ms); return d2(c.get(Calendar.DAY_OF_MONTH)) + sep + d2(c.get(Calendar.MONTH) + 1) + sep + c.get(Calendar.YEAR) }
    fun dm(ms: Long): String { val c = cal(ms); return d2(c.get(Calendar.DAY_OF_MONTH)) + sep + d2(c.get(Calendar.MONTH) + 1) }
    fun time(ms: Long, seconds: Boolean = false): String {
        val c = cal(ms); var s = d2(c.get(Calendar.HOUR_OF_DAY)) + ":" + d2(c.get(Calendar.MINUTE))
        if (seconds) s += ":" + d2(c.get(Calendar.SECOND))
        return s
    }
    fun dateTime(ms: Long, seconds: Boolean = false): String = "${date(ms)} ${time(ms, seconds)}"
    fun dmTime(ms: Long, seconds: Boolean = false): String = "${dm(ms)} ${time(ms, seconds)}"
    val decimal get() = if (isEn) '.' else ','
    fun num(v: Double, digits: Int = 1): String {
        // Locale.US guarantees '.' regardless of device locale, so the ru swap to ',' is reliable.
        // For example, 2.345 with one digit gives "2.3" or "2,3".
        val s = if (digits == 0) Math.round(v).toString() else String.format(Locale.US, "%.${digits}f", v)
        return if (isEn) s else s.replace('.', ',')
    }
}

/**
 * Untranslated keys and ru mode return msg unchanged.
 */
fun tr(msg: String, vararg p: Pair<String, Any?>): String = I18n.fill(I18n.look(msg) ?: msg, p)

/** Перевод с контекстом. */
fun trp(ctx: String, msg: String, vararg p: Pair<String, Any?>): String =
    I18n.fill(I18n.look("$ctx\u0004$msg") ?: msg, p)

/**
 * Мн.ч.: рус. формы — из (one|few|many);
 * EN-формы — из плюрал-карты по ключу one\u0000few; {n} = число (авто).
 */
fun trn(n: Long, one: String, few: String, many: String, vararg p: Pair<String, Any?>): String {
    // The plural key is one and few joined by U+0000.
    val en = I18n.lookPlural("$one\u0000$few")
    // EN-карта как источник правила (n==1→0) — для не-рус. языков; рус. — канон one/few/many.
    val s = if (en != null && en.size >= 2) { if (n == 1L) en[0] else en[1] } else I18n.ruForm(n, one, few, many)
    // "n" comes first, so {n} is already replaced before any caller pair named "n" is applied.
    return I18n.fill(s, arrayOf<Pair<String, Any?>>("n" to n, *p))
}

fun trn(n: Int, one: String, few: String, many: String, vararg p: Pair<String, Any?>): String =
    trn(n.toLong(), one, few, many, *p)

/** Маркеры для автоэкстракции строковых литералов. Идентичность. */
fun N_(msg: String): String = msg
/**
 * Ignores ctx at runtime.
 */
fun NP_(ctx: String, msg: String): String = msg
