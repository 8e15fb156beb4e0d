// Stand-in for Firebase's library-version component: reads a version string from a context.
package com.google.firebase.platforminfo

class LibraryVersionComponent {
    interface VersionExtractor<T> {
        fun extract(context: T): String?
    }
}
