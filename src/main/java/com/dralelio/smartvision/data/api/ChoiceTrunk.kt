package com.dralelio.smartvision.data.api

/** Пункт списка выбора магистрали. */
data class ChoiceTrunk(val id: Long, val name: String, val state: String)
