package ru.dalviza.sotalcloud.social

import android.content.Context

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Net.AuthorizationRequest
import ru.dalviza.sotalcloud.Net.OperatorInfoRequest

/**
 * What the Facebook button shares, from AppDecisionConfig.facebookShareMode ("app", "content", or
 * null to hide the button), and the link it shares.
 */
class FacebookConfig(context: Context) {
    enum class ShareMode {
        APP,
        CONTENT
    }

    private val context = context.applicationContext

    fun getShareMode(): ShareMode? = AppDecisionConfig.facebookShareMode?.let { ShareMode.valueOf(it.uppercase()) }

    /**
     * The same page the Twitter button links to: the platform's app URL when one was saved,
     * otherwise the operator's portal.
     */
    fun getAppLink(): String {
        val appUrl = OperatorInfoRequest.getSavedPlatformInfo()?.app_url
        return if (!appUrl.isNullOrEmpty()) appUrl
        else "http://" + AuthorizationRequest.getOperatorExtId(context) + ".media-portal.example"
    }
}
