/*
 * Carries an hls string together with an integer ch value.
 */
package com.dralelio.smartvision.data.api

data class VideoStart(val hls: String, val ch: Int)
