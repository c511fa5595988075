package com.dralelio.smartvision.ui.billing

// Запрос на открытие веб-страницы: онлайн-платёжка или печатная форма.

data class WebReq(val url: String, val title: String, val printable: Boolean = false, val payment: Boolean = false)
