package com.dralelio.smartvision.ui.users

class UsersScreenContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override
    /**
     * Gives the content type of the item at index; the index must lie within items.
     */
    fun invoke(index: Int): Any? = contentType(items[index])
}
