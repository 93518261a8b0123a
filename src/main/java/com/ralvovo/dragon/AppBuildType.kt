/*
 * Holds per-build-type configuration for an Android app: which of seven product variants this
 * build is, and the store link, contact and web URLs, country code, storage folder suffix, tracker
 * configuration, colours and feature availability that follow from it. The variant comes from
 * AppProduct.product and is cached in the lazy type and in current. Most getters are a when over
 * type, evaluated on each access. SignUpConfig, ColorResolver and the enum's instance methods only
 * forward to companion members under other names, so changing a companion value changes every
 * alias of it. The tracker resource and two features also depend on RelengProperties' production
 * flag.
 */
package com.ralvovo.dragon

import android.app.Activity
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.ralvovo.model.Device
import com.ralvovo.utils.RelengProperties
import com.ralvovo.wwalarmdragon.R

// The build type is read from AppProduct.product.
enum class AppBuildType {
    /**
     * The when over type in code, storeUrl and pathSuffix has no else branch, so each compiles
     * only while it names every constant. A new constant needs a branch in each of them and a
     * check of every else default elsewhere.
     */
    GLOBAL, CHINA, WWALARM, SHARP, MIOTTA, CIAO, APTG;

    // Members of the current build type (AppBuildType.current) under the names the Java callers use.
    fun getCountryCode(): String = countryCode
    fun getDefaultCountry(): String = countryCode
    fun isPushSupported(): Boolean = isNotChina
    fun isColor(): Boolean = isWwAlarmOrMiotta
    fun getAppDirName(): String = pathSuffix
    fun getAppId(): String = code
    fun getStoreNameResId(): Int = websiteStringRes
    /**
     * Device-independent check: INTEGRATION_3RD_PARTY_DEVICE is true here for every type, even
     * where isFunctionEnabledForDevice can return false.
     */
    fun hasFeature(feature: ServiceItem): Boolean = isFunctionEnabled(feature)

    /**
     * Sign-up, push and branding switches under the names the callers use.
     */
    object SignUpConfig {
        // With @JvmStatic and the JvmName, Java sees a static isEnabled() beside the
        // isEnabled(ServiceItem) overload below.
        @JvmStatic @get:JvmName("isEnabled") val enabled: Boolean get() = isLegacyBuild
        @JvmStatic fun isEnabled(item: ServiceItem) = isFunctionEnabled(item)
        @JvmStatic fun isServiceEnabled(item: ServiceItem) = isFunctionEnabled(item)
        @JvmStatic fun isFeatureEnabled(item: ServiceItem) = isFunctionEnabled(item)
        @JvmStatic fun isCloudRecordingOn(item: ServiceItem) = isFunctionEnabled(item)
        @JvmStatic fun isSlaveReconnectEnabled() = enabled
        @JvmStatic fun useBaiduMap() = isChina
        // Push and FCM follow the inverse of isChina. In a CHINA build isPushEnabled and
        // isFcmEnabled are false, while isFcmDisabled and useBaiduMap are true. Every other type
        // gets the reverse.
        @JvmStatic fun isPushEnabled() = isNotChina
        @JvmStatic fun isFcmEnabled() = isNotChina
        @JvmStatic fun isFcmDisabled() = isChina
        @JvmStatic fun getPlaceholderUrl() = Companion.getPlaceholderUrl(false)
        @JvmStatic fun getLinkTemplate() = githubLinkFormat
        @JvmStatic fun getAnalyticsId() = trackerXmlRes
        @JvmStatic fun getDefaultCountry() = countryCode
        @JvmStatic fun getDefaultRegion() = countryCode
        // The three powered-by switches share one rule: true for WWALARM, MIOTTA and APTG.
        @JvmStatic fun isPoweredByShown() = isWwAlarmMiottaOrAptg
        @JvmStatic fun showPoweredByOnPhoneStep() = isWwAlarmMiottaOrAptg
        @JvmStatic fun showPoweredByOnVerifyStep() = isWwAlarmMiottaOrAptg
        // Service info and promotion are hidden for CIAO, SHARP and APTG, the same set that gets
        // the generic tile style.
        @JvmStatic fun isServiceInfoHidden() = isCiaoSharpOrAptg
        @JvmStatic fun isPromoteDisabled() = isCiaoSharpOrAptg
        @JvmStatic fun isVersionHidden() = isInternalOnly
        // Broadcast is off only in the MIOTTA build.
        @JvmStatic fun isBroadcastEnabled() = isNotMiotta
        /** One tile background for every tile, for the white-label builds. */
        @JvmStatic fun isGenericStyle() = isCiaoSharpOrAptg
    }

    /**
     * Links, colours and map choice under the names the callers use.
     */
    object ColorResolver {
        @JvmStatic fun useBaiduMap() = isChina
        @JvmStatic fun isEnabled(item: ServiceItem) = isFunctionEnabled(item)
        /**
         * Looks at the device only for INTEGRATION_3RD_PARTY_DEVICE in MIOTTA and APTG builds.
         * Other items give true whatever the build type.
         */
        @JvmStatic fun isEnabled(item: ServiceItem, device: Device?) = isFunctionEnabledForDevice(item, device)
        @JvmStatic fun getHomeUrl() = websiteUrl
        @JvmStatic fun getShopUrlOverride() = productInfoUrl
        @JvmStatic fun getContactPath() = contactPath
        @JvmStatic fun getDefaultContactUrl() = contactUrl
        /**
         * Privacy and terms resolve to the same URL. With care false, that is the APTG
         * service-policy page, and null for other types.
         */
        @JvmStatic fun getPrivacyUrlOverride(care: Boolean) = getPolicyUrl(care)
        @JvmStatic fun getTermsUrlOverride(care: Boolean) = getPolicyUrl(care)
        /**
         * The theme colour is the event colour: a blue resource for WWALARM, MIOTTA and APTG, and
         * Color.RED otherwise.
         */
        @JvmStatic fun getThemeColor(activity: Activity) = getEventColor(activity)
    }

    companion object {

        /** The build type of this build, for the Java callers. */
        @JvmField val current: AppBuildType = AppProduct.product

        /**
         * Read once on first access and cached. trackerXmlRes and the VOICE_CONTROL branch query
         * RelengProperties on every call instead, so only they reflect the production flag at call
         * time.
         */
        val isReleaseBuildType: Boolean by lazy {
            RelengProperties.getInstance().isProduction
        }

        /**
         * Lazily cached copy of AppProduct.product that every when in this companion switches on.
         * current reads the same source eagerly, when the companion is initialised.
         */
        val type: AppBuildType by lazy {
            AppProduct.product
        }

        val isLegacyBuild: Boolean
            get() = false

        val isInternalOnly: Boolean
            get() = false

        /**
         * Short numeric string per build type, exposed as getAppId. The values do not follow
         * declaration order, e.g. SHARP is "3" and CIAO is "1".
         */
        val code: String
            get() = when (type) {
                GLOBAL -> "0"
                CHINA -> "2"
                WWALARM -> "5"
                SHARP -> "3"
                MIOTTA -> "8"
                CIAO -> "1"
                APTG -> "9"
            }
        /**
         * Play Store market: links for most types, but CHINA gets an http page on another store,
         * so the result is not always a market: URI.
         */
        val storeUrl: String
            get() = when (type) {
                GLOBAL -> "market://details?id=com.ralvovo.dragon"
                CHINA -> "http://a.app.qq.com/o/simple.jsp?pkgname=com.ralvovo.cndragon"
                WWALARM -> "market://details?id=com.ralvovo.wwalarmddragon"
                SHARP -> "market://details?id=com.ralvovo.sharpdragon"
                CIAO -> "market://details?id=com.ralvovo.ciaoteledragon"
                MIOTTA -> "market://details?id=com.miotta.dragon"
                APTG -> "market://details?id=tw.com.aptg.gt_care"
            }
        /**
         * Null for SHARP, CIAO and APTG. CHINA's value is a query string rather than a path, so
         * callers cannot assume a leading slash.
         */
        val contactPath: String?
            get() = when (type) {
                GLOBAL -> "/contact-home8/"
                WWALARM, MIOTTA -> "/contact/"
                CHINA -> "?route=information/agentservice"
                else -> null
            }
        /**
         * Never null: GLOBAL, SHARP and CIAO fall to the vendor-a default.
         */
        val contactUrl: String
            get() = when (type) {
                CHINA -> "https://www.vendor-b.example/alarm/contact"
                WWALARM -> "https://www.vendor-c.example/contact"
                MIOTTA -> "https://www.vendor-d.example/contact"
                APTG -> "https://www.vendor-e.example/home/SmartHome/health/SmartCare/service/"
                else -> "https://www.vendor-a.example/contact"
            }
        /**
         * Two-letter code: CN for CHINA, TW for APTG, US for the other five.
         */
        val countryCode: String
            get() = when (type) {
                CHINA -> "CN"
                APTG -> "TW"
                else -> "US"
            }
        val numericCode: Int
            get() = when (type) {
                else -> 0
            }

        /**
         * Storage folder suffix returned by getAppDirName. GLOBAL, CHINA and CIAO share /Home8, so
         * those builds resolve to the same folder name.
         */
        val pathSuffix: String
            get() = when (type) {
                GLOBAL -> "/Home8"
                CHINA -> "/Home8"
                WWALARM -> "/WWAlarm"
                SHARP -> "/Sharp"
                CIAO -> "/Home8"
                MIOTTA -> "/Miotta"
                APTG -> "/APTG"
            }

        /**
         * Outside production the dev tracker configuration is used.
         */
        val trackerXmlRes: Int
            get() = if (RelengProperties.getInstance().isProduction) {
                // In production, WWALARM and MIOTTA fall to the else branch and use the same
                // app_tracker file as GLOBAL.
                when (type) {
                    GLOBAL -> R.xml.app_tracker
                    CHINA -> R.xml.app_tracker_cn
                    SHARP -> R.xml.app_tracker_sharp
                    CIAO -> R.xml.app_tracker_ciao
                    APTG -> R.xml.app_tracker_aptg
                    else -> R.xml.app_tracker
                }
            } else {
                R.xml.app_tracker_dev
            }
        /**
         * HTML anchor template in which %1$s takes the link text as the first format argument; the
         * backslash only stops Kotlin from reading $s as a string template. CHINA, SHARP and CIAO
         * share the vendor-a link.
         */
        val githubLinkFormat: String
            get() = when (type) {
                GLOBAL -> "<a href=\"https://github.com/vendor-a\">%1\$s</a>"
                WWALARM -> "<a href=\"https://github.com/vendor-c\">%1\$s</a>"
                MIOTTA -> "<a href=\"https://github.com/vendor-d\">%1\$s</a>"
                APTG -> "<a href=\"https://github.com/vendor-e\">%1\$s</a>"
                else -> "<a href=\"https://github.com/vendor-a\">%1\$s</a>"
            }
        /**
         * Null for GLOBAL, CHINA, SHARP and CIAO, so getHomeUrl callers must handle a missing home
         * page.
         */
        val websiteUrl: String?
            get() = when (type) {
                WWALARM -> "https://www.vendor-c.example"
                MIOTTA -> "https://www.vendor-d.example"
                APTG -> "https://www.vendor-e.example/home/"
                else -> null
            }
        /**
         * WWALARM and MIOTTA share the vendor-c product page, and APTG reuses its home page.
         */
        val productInfoUrl: String?
            get() = when (type) {
                WWALARM, MIOTTA -> "https://www.vendor-c.example/product-info/"
                APTG -> "https://www.vendor-e.example/home/"
                else -> null
            }
        /**
         * String resource for the store name: SHARP gets its own website string, and every other
         * type gets R.string.webstore.
         */
        val websiteStringRes: Int
            get() = when (type) {
                SHARP -> R.string.aetoscloud_website
                else -> R.string.webstore
            }
        val isChina: Boolean
            get() = type == CHINA
        val isNotChina: Boolean
            get() = type != CHINA
        val isWwAlarmMiottaOrAptg: Boolean
            get() = when (type) {
                WWALARM, MIOTTA, APTG -> true
                else -> false
            }
        val isCiaoSharpOrAptg: Boolean
            get() = when (type) {
                CIAO, SHARP, APTG -> true
                else -> false
            }
        val isWwAlarmOrMiotta: Boolean
            get() = type == WWALARM || type == MIOTTA
        val isNotMiottaOrAptg: Boolean
            get() = when (type) {
                MIOTTA, APTG -> false
                else -> true
            }
        val isNotMiotta: Boolean
            get() = type != MIOTTA

        /**
         * Resolves a colour resource through ContextCompat for GLOBAL, CHINA, WWALARM and MIOTTA.
         * SHARP, CIAO and APTG get 0, which as a colour int is fully transparent.
         */
        fun getTitleBarColor(activity: Activity): Int {
            return when (type) {
                GLOBAL, CHINA -> ContextCompat.getColor(activity, R.color.title_bar_orange)
                WWALARM, MIOTTA -> ContextCompat.getColor(activity, R.color.login_status_bar_color)
                else -> 0
            }
        }

        /**
         * Returns the policies and terms URL, null if no link allowed
         */
        fun getPolicyUrl(isChinaGaPolicyUrl: Boolean = false): String? {
            if (isChinaGaPolicyUrl) {
                return when (type) {
                    else -> null
                }
            }
            // On the non-care path, only APTG has a policy page.
            return when (type) {
                APTG -> "https://www.vendor-e.example/home/SmartHome/health/care/servicepolicy/index.html?type=M"
                else -> null
            }
        }

        /**
         * Returns the placeholder URL; currently always null.
         */
        fun getPlaceholderUrl(isChinaGaPlaceHolderUrl: Boolean): String? {
            if (isChinaGaPlaceHolderUrl) {
                return when (type) {
                    else -> null
                }
            }
            return when (type) {
                GLOBAL -> null
                else -> null
            }
        }

        fun getEventColor(activity: Activity): Int {
            return when (type) {
                WWALARM, MIOTTA, APTG -> ContextCompat.getColor(activity, R.color.event_file_wwAlarm_blue)
                else -> Color.RED
            }
        }

        /**
         * Tells whether the given service item is available in this build type.
         */
        fun isFunctionEnabled(function: ServiceItem): Boolean {
            // The when has no else branch, so it compiles only while it covers every ServiceItem
            // value, and a new value needs its own branch here. Each branch decides from the build
            // type alone, except VOICE_CONTROL and COMGO, which read the production flag.
            return when (function) {
                ServiceItem.NETWORK_LOG -> when {
                    type === CIAO -> false
                    type === SHARP -> false
                    else -> true
                }
                // Off for SHARP in every build. For other types it is on only outside production,
                // e.g. GLOBAL is true in a dev build and false in production.
                ServiceItem.VOICE_CONTROL -> when {
                    type === SHARP -> false
                    RelengProperties.getInstance().isProduction -> false // false for production
                    else -> true // dev setting test only
                }
                // An opt-in list, unlike the opt-out branches around it: only GLOBAL and MIOTTA
                // get it.
                ServiceItem.GOOGLE_ASSISTANT -> when {
                    type === GLOBAL -> true
                    type === MIOTTA -> true
                    else -> false
                }
                ServiceItem.DROPBOX -> when {
                    type === CHINA -> false
                    type === CIAO -> false
                    type === APTG -> false
                    else -> true
                }
                ServiceItem.AMAZON_ECHO -> {
                    when {
                        type === APTG -> false
                        type === SHARP -> false
                        else -> true
                    }
                }
                ServiceItem.FAQ -> {
                    when {
                        type !== APTG && type !== SHARP -> true
                        else -> false
                    }
                }
                ServiceItem.CONTACT_US -> {
                    when {
                        type !== SHARP -> true
                        else -> false
                    }
                }
                ServiceItem.CALL_CENTER_SERVICE -> {
                    when {
                        type !== APTG && type !== SHARP -> true
                        else -> false
                    }
                }
                // Depends only on the cached isReleaseBuildType, not on the build type, so it is
                // off in production for every type.
                ServiceItem.COMGO -> {
                    when {
                        isReleaseBuildType -> false
                        else -> true
                    }
                }
                ServiceItem.INTEGRATION_ITEM_LOCKSTATE -> when {
                    type !== MIOTTA && type !== APTG -> true
                    else -> false
                }
                ServiceItem.INTEGRATION_ITEM_HONEYWELL -> when {
                    type !== MIOTTA && type !== APTG -> true
                    else -> false
                }
                // True for every type here, because virtual devices are filtered per device in
                // isFunctionEnabledForDevice.
                ServiceItem.INTEGRATION_3RD_PARTY_DEVICE -> when {
                    else -> true
                }
                // This branch and the three after it share one rule: true for every type except
                // APTG.
                ServiceItem.HOME_PAGE_DEMO_TILE -> {
                    when {
                        type !== APTG -> {
                            true
                        } else -> {
                            false
                        }
                    }
                }
                ServiceItem.OPU_DETAIL_PAGE_SERVICE_PLAN_DETAIL -> {
                    when {
                        type !== APTG -> {
                            true
                        } else -> {
                            false
                        }
                    }
                }
                ServiceItem.IPCAM_DETAIL_PAGE_CONSTANT_CLOUD_RECORDING -> {
                    when {
                        type !== APTG -> {
                            true
                        } else -> {
                            false
                        }
                    }
                }
                ServiceItem.EVENT_NOTIFY_EMAIL_UPGRADE_SERVICE -> {
                    when {
                        type !== APTG -> {
                            true
                        } else -> {
                            false
                        }
                    }
                }
            }
        }

        /**
         * Checks the device only for INTEGRATION_3RD_PARTY_DEVICE. It does not call
         * isFunctionEnabled, so any other item returns true even where isFunctionEnabled returns
         * false.
         */
        fun isFunctionEnabledForDevice(
            function: ServiceItem,
            device: Device?
        ): Boolean {
            if (function === ServiceItem.INTEGRATION_3RD_PARTY_DEVICE) {
                return when (type) {
                    // A null device gives a null category, which is not VIRTUAL, so null yields
                    // true. A VIRTUAL device in an APTG build yields false.
                    MIOTTA, APTG -> {
                        // virtual devices are excluded for these build types
                        device?.category != Device.Category.VIRTUAL
                    }
                    else -> true
                }
            }
            return true
        }
    }
}
