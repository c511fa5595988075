/*
 * An Exception subclass with no message or cause; its type alone carries meaning.
 */
package com.dralelio.smartvision.data.api

class NotAuthorized : Exception()
