package com.dralelio.smartvision.ui.users

/**
 * Supplies null for every item, whatever is passed in.
 */
class UsersScreenDefaultLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
