package com.dralelio.smartvision.data.api

/** Строка журнала проезда. */
data class Passage(val plate: String, val tone: String, val title: String, val whenText: String, val ts: Double?)
