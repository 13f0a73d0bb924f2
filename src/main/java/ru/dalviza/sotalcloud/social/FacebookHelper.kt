package ru.dalviza.sotalcloud.social

import android.content.Context
import android.content.Intent

import ru.dalviza.sotalcloud.api.Asset

/**
 * Shares through an Android ACTION_SEND intent; the user picks the app (Facebook among them) in
 * the system chooser.
 */
object FacebookHelper {
    fun shareApp(context: Context, config: FacebookConfig) {
        send(context, null, config.getAppLink())
    }

    fun share(context: Context, config: FacebookConfig, asset: Asset) {
        send(context, asset.name, config.getAppLink() + "/asset/" + asset.id)
    }

    private fun send(context: Context, subject: String?, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
