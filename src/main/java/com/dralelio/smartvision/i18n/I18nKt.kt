@file:JvmName("I18nKt")

package com.dralelio.smartvision.i18n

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
