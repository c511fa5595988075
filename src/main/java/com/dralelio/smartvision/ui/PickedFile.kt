package com.dralelio.smartvision.ui

/** Выбранный файл: содержимое, имя и MIME-тип. */
class PickedFile(val bytes: ByteArray, val name: String, val mime: String)
