/*
 * Holds one trunk's id, name, title, state text and online flag.
 */
package com.dralelio.smartvision.data.api

data class EqTrunk(val id: Long, val name: String, val title: String, val state: String, val online: Boolean)
