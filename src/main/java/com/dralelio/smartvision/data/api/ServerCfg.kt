package com.dralelio.smartvision.data.api

/** Конфигурация подключения к серверу одним объектом. */
data class ServerCfg(val url: String, val user: String, val password: String)
