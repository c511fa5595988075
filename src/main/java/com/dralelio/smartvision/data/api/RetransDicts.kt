package com.dralelio.smartvision.data.api

import org.json.JSONObject

/**
 * Справочники для экранов ретрансляции: названия протоколов, подсказки
 * и тип учётных данных. Строится из объекта `retrans`; любое отсутствующее
 * поле берёт резервное значение.
 */
data class RetransDicts(
    val protocols: List<Pair<String, String>>,
    /** Подсказки по протоколам (`protocol_hints`). */
    val hints: Map<String, String>,
    /** Какую пару учётных данных просит протокол (`auth_kinds`). */
    val authKinds: Map<String, String>,
    /** Версии IPS; разделитель " — " в подписи заменён на ": ". */
    val ipsVersions: List<Pair<String, String>>,
    /** Протоколы со строковым идентификатором. */
    val stringIdent: Set<String>,
    val maxJobDays: Int,
) {
    /** Читаемое название протокола для бейджей и шапки. */
    fun protocolTitle(p: String): String = protocols.firstOrNull { it.first == p }?.second ?: p

    /** Тип учётных данных протокола или "" (если протокол неизвестен). */
    fun authKind(p: String): String = authKinds[p] ?: ""

    /** Просит ли протокол строковый идентификатор (а не IMEI). */
    fun usesIdent(p: String): Boolean = p in stringIdent

    companion object {
        /**
         * A null argument gives every field its fallback: the three built-in protocols,
         * "wialon_ips" as the only string-ident protocol, 31 job days, and empty hints, auth kinds
         * and IPS versions.
         */
        fun from(raw: JSONObject?): RetransDicts {
            val r = raw?.obj("retrans") ?: JSONObject()
            val hintsObj = r.obj("protocol_hints")
            val authObj = r.obj("auth_kinds")
            // A non-empty list replaces the defaults entirely; nothing is merged.
            val protocols = r.arr("protocols").pairs().ifEmpty {
                listOf(
                    "egts" to "EGTS",
                    "egts_oid" to "EGTS OID",
                    "wialon_ips" to "Wialon IPS",
                )
            }
            // IPS versions have no fallback and stay empty. A label "2.0 — new" becomes "2.0:
            // new".
            return RetransDicts(
                protocols = protocols,
                hints = hintsObj?.let { o -> o.keys().asSequence().associateWith { o.str(it) } }
                    ?: emptyMap(),
                authKinds = authObj?.let { o -> o.keys().asSequence().associateWith { o.str(it) } }
                    ?: emptyMap(),
                ipsVersions = r.arr("ips_versions").pairs()
                    .map { (k, v) -> k to v.replace(" — ", ": ") },
                stringIdent = r.arr("string_ident").strings().toSet().ifEmpty { setOf("wialon_ips") },
                maxJobDays = r.int("max_job_days") ?: 31,
            )
        }
    }
}
