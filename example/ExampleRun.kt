package example

import android.content.Intent
import android.os.Looper
import app.bridge.PackageResolver
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PaymentBackendStandIn
import stubs.WalletAppStandIn

/**
 * Runs the example under Robolectric as the device: the wallet app stand-in installed, with a
 * signed-in user who has not linked the merchant yet, and the backend stand-in on 127.0.0.1.
 * `mvn -B -ntp test -Dtest=ExampleRun` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val backend = PaymentBackendStandIn().start()
        WalletAppStandIn.install(PackageResolver.WALLET_APP_PACKAGE)
        WalletAppStandIn.mappingIds[ExampleMerchantActivity.MERCHANT_ID] = "user-1"
        backend.addUser("user-1", JSONArray("""[{"type":"UPI_ACCOUNT","title":"Savings account","logoUrl":"",
            "accountId":"acc-1","isAvailable":true,"priority":1}]"""))
        val intent = Intent().putExtra("token", backend.issueToken())
        val activity = Robolectric.buildActivity(ExampleMerchantActivity::class.java, intent).setup().get()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        println("wallet app: the user agrees to link")
        WalletAppStandIn.finishConsent(activity, backend, "user-1", agree = true)
        idleUntil { activity.finished }
        backend.stop()
    }

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
