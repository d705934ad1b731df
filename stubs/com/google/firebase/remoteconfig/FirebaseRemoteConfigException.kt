// Replacement for Firebase Remote Config (not served here): its error.
package com.google.firebase.remoteconfig

import com.google.firebase.FirebaseException

class FirebaseRemoteConfigException(message: String, val code: Code) : FirebaseException(message) {

    /**
     * Only UNKNOWN exists here; the Firebase enum has more codes.
     */
    enum class Code { UNKNOWN }
}
