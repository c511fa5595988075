package com.dralelio.smartvision.ui.retrans

// Тип содержимого элемента по умолчанию для items(): всегда null.
object ObjectItemsLambda : (Any?) -> Void? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(p1: Any?): java.lang.Void? {
        return null
    }
}
