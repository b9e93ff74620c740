package com.example.chatapp.ui.screens

// Default content type: every item gets null
object SelectMemberForRemoveScreenNullKey : (Any?) -> Any? {
    /**
     * Maps every item to null, so no item is told apart.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
