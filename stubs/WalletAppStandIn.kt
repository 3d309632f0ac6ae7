/*
 * Stand-in for the wallet app on the device (the real app can't be had here): its content
 * provider answers the SDK's requests as the app would, for its signed-in user: the user's
 * mapping id for a merchant, and whether one-click pay is possible, which it is while the amount is
 * within the user's limit. install() puts the app into Robolectric's package manager, with an
 * activity for ppe://linkinstruments and ppesim://linkinstruments (the consent screen), and
 * registers the provider; finishConsent() plays that screen's answer.
 */
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WalletAppStandIn : ContentProvider() {

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val request = JSONObject(arg.orEmpty())
        val response = JSONObject()
        when (request.getString("type")) {
            "MAPPING_ID" -> response.putOpt("mappingId", mappingIds[request.optString("merchantId")])
            "OCP_ELIGIBILITY" -> response.put("isOcpPossible", request.getInt("amountToCheck") <= oneClickLimit)
        }
        return Bundle().apply { putString("response", response.toString()) }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /** The signed-in user's mapping id for each merchant id. */
        val mappingIds = HashMap<String, String>()

        /** The largest amount the user may pay in one click. */
        var oneClickLimit = 0

        /** Installs the app as packageName, with its consent screen and its provider. */
        fun install(packageName: String) {
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            packageManager.installPackage(PackageInfo().apply { this.packageName = packageName })
            val consentScreen = ComponentName(packageName, "$packageName.LinkInstrumentsActivity")
            packageManager.addActivityIfNotPresent(consentScreen)
            packageManager.addIntentFilterForActivity(consentScreen, IntentFilter(Intent.ACTION_VIEW).apply {
                addDataScheme("ppe")
                addDataScheme("ppesim")
                addDataAuthority("linkinstruments", null)
            })
            Robolectric.setupContentProvider(WalletAppStandIn::class.java, "$packageName.sdk")
        }

        /**
         * Answers the consent screen that merchantActivity launched: consent recorded with the
         * backend and RESULT_OK with Status SUCCESS, or RESULT_CANCELED.
         */
        fun finishConsent(merchantActivity: Activity, backend: PaymentBackendStandIn, mappingId: String, agree: Boolean) {
            val launched = shadowOf(merchantActivity).nextStartedActivityForResult
            if (agree) backend.recordConsent(mappingId)
            val result = Intent().putExtra("Status", if (agree) "SUCCESS" else "CANCELLED")
            shadowOf(merchantActivity).receiveResult(launched.intent, if (agree) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        }
    }
}
