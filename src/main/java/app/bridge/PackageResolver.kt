package app.bridge

import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.ObjectFactory

/**
 * Finds the wallet app and what handles an intent, and holds the connection to the wallet app.
 */
object PackageResolver {

    const val WALLET_APP_PACKAGE = "com.valdano.wallet"
    const val SIMULATOR_APP_PACKAGE = "com.valdano.wallet.simulator"

    private val appClients = HashMap<ObjectFactory, ContentProviderClient>()

    @JvmStatic
    fun isAppInstalled(context: Context?, packageName: String): Boolean = try {
        context?.packageManager?.getPackageInfo(packageName, 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** The simulator app in SANDBOX and STAGE_SIMULATOR, the wallet app otherwise. */
    @JvmStatic
    fun getPhonePePackageName(objectFactory: ObjectFactory): String =
        if (EventSenderProvider.isPpeSim(objectFactory)) SIMULATOR_APP_PACKAGE else WALLET_APP_PACKAGE

    @JvmStatic
    fun getIntentHandlers(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        objectFactory.context.packageManager.queryIntentActivities(intent, 0)

    /** The wallet app's SDK provider ("<package>.sdk"), kept until release; null when absent. */
    @Synchronized
    fun appClient(objectFactory: ObjectFactory): ContentProviderClient? = appClients[objectFactory]
        ?: objectFactory.context.contentResolver
            .acquireContentProviderClient("${getPhonePePackageName(objectFactory)}.sdk")
            ?.also { appClients[objectFactory] = it }

    @JvmStatic
    @Synchronized
    fun release(objectFactory: ObjectFactory) {
        appClients.remove(objectFactory)?.close()
    }
}
