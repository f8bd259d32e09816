/*
 * Compile-time strings for the app version, the production and test home pages, the agreement
 * pages, and SharedPreferences keys.
 */
package com.zenveren.transaction

object Constant {
    const val APP_VERSION = "1.0.4"
    const val homePageUrl = "https://m.sample-store.example"
    const val homePageUrlTest = "https://test-m.sample-store.example"
    const val userAgreementPage = "https://m.sample-store.example/agreement/app-service.html"
    const val privacyPolicyPage = "https://m.sample-store.example/agreement/app-privacy.html"


    const val KEY_IS_AGREE = "is_agree"
    const val KEY_IS_LOGIN = "is_login"

    /**
     * When true, SplashActivity opens the test home page instead.
     */
    const val KEY_IS_DEBUG = "is_debug"
}
