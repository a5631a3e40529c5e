package com.altatix.debugger.runtime

/** What a runtime told us about itself while starting. */
sealed interface Announcement {

    /** A DAP server is up; we can attach here. */
    data class Attach(val address: String) : Announcement

    /** Something to say out loud, in the UI's own words. */
    data class Note(val text: String) : Announcement
}
