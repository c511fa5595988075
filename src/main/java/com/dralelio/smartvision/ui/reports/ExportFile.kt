package com.dralelio.smartvision.ui.reports

/** Файл для экспорта: имя, mime и байты. */
class ExportFile(val name: String, val mime: String, val bytes: ByteArray)
