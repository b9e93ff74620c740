package com.example.chatapp.ui.screens

// Default content type: every item maps to null.
private object MyPostsNoItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
