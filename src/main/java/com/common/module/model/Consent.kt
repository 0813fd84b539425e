/*
 * Nested Gson model of the consent dialog's texts; absent JSON keys stay null.
 */
package com.common.module.model

/**
 * The consent texts read from the stored ad data, filled by Gson.
 */
class Consent {
    var data: Data? = null

    class Data {
        var account: Account? = null
    }

    class Account {
        var title: String? = null
        var careData: String? = null
        var askContinueData: String? = null
        var description: String? = null
        var learnMore: String? = null
        var privacyPolicyUrl: String? = null
        /**
         * button1 labels Continue, button2 the non-personalized option and button3 the in-app
         * option; an empty button2 or button3 hides its card.
         */
        var button1: String? = null
        var button2: String? = null
        var button3: String? = null
    }
}
