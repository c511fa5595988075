package com.dralelio.smartvision.data.api

/** Выданный токен вместе с профилем пользователя. */
data class TokenGrant(
    val token: String,
    val expiresAtSec: Long,
    val refreshBeforeSec: Long,
    val me: Me,
)
