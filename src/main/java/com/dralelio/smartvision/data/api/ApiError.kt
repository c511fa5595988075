package com.dralelio.smartvision.data.api

/** Ошибка REST: HTTP-статус и машинный код ошибки. */
open class ApiError(message: String, val status: Int = 0, val code: String = "") :
    Exception(message)
