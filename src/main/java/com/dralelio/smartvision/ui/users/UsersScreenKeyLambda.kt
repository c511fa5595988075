package com.dralelio.smartvision.ui.users

class UsersScreenKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override
    /**
     * Turns a row index into that item's key; the index must lie within items.
     */
    fun invoke(index: Int): Any = key(items[index])
}
