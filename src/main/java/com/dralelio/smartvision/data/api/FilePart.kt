package com.dralelio.smartvision.data.api

/** A file part of a multipart request body. */
class FilePart(val field: String, val name: String, val mime: String, val bytes: ByteArray)
