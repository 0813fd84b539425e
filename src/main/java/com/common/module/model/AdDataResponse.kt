/*
 * Gson target for the stored ad data JSON; SplashActivity reads only its consent part.
 */
package com.common.module.model

/**
 * The stored ad data file (AppConfig.adDataFileName), filled by Gson.
 */
class AdDataResponse {
    var changeStatus: ChangeStatus? = null
    var consent: Consent? = null

    class ChangeStatus {
        var appLogo: String? = null
        var description: String? = null
        var buttonText: String? = null
        var playStoreUrl: String? = null
    }
}
