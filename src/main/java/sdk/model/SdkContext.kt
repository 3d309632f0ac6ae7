package sdk.model

import android.os.Parcelable
import androidx.core.content.pm.PackageInfoCompat
import com.valdano.intent.sdk.core.ObjectFactory
import kotlinx.parcelize.Parcelize
import sdk.init.AppInfo

/**
 * The merchant app the SDK runs in, sent with API calls and shown to the web pay page.
 */
@Parcelize
class SdkContext(private val factory: ObjectFactory) : JsonModel(factory), Parcelable {
    init {
        val context = factory.context
        val packageManager = context.packageManager
        val appInfo = AppInfo(
            context.packageName,
            context.applicationInfo.loadLabel(packageManager).toString(),
            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(context.packageName, 0))
        )
        put("packageName", appInfo.packageName)
        put("applicationName", appInfo.applicationName)
        put("versionCode", appInfo.versionCode)
    }
}
