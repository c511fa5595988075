package com.dralelio.smartvision.data.api

/** HTTP 401: the token is unknown, expired or revoked; [code] says which. */
class ApiUnauthorized(msg: String, code: String) : ApiError(msg, 401, code)
