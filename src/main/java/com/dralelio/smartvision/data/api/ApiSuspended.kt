package com.dralelio.smartvision.data.api

/** Аккаунт приостановлен (HTTP 402). */
class ApiSuspended(msg: String) : ApiError(msg, 402, "suspended")
