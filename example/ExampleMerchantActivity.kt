/*
 * Merchant checkout screen that drives the SDK's account flow. onCreate builds the
 * PhonePeUserAccount, onStart asks for instruments with the token, and the SDK answers through the
 * PhonePeUserAccountProvider callbacks. showLinkButton starts linking at once, and
 * onInstrumentsReady pays with the first available instrument. onSuccess and onError set finished.
 * The account must exist before onStart or onSaveInstanceState touch it, which onCreate's order
 * guarantees.
 */
package example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.ErrorResponse
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.contract.SuccessResponse
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import java.lang.ref.WeakReference

/**
 * A merchant's checkout screen: it shows the user's saved instruments, links the wallet account
 * when the SDK asks for it, and pays the order with the first instrument it got. The token (from
 * the merchant's server) comes in the "token" extra.
 */
class ExampleMerchantActivity : AppCompatActivity(), PhonePeUserAccountProvider {

    private lateinit var account: PhonePeUserAccount
    private lateinit var token: String
    /**
     * Set by onSuccess or onError; ExampleRun polls it to know the flow ended.
     */
    var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, since token is a non-null lateinit.
        token = intent.getStringExtra("token").orEmpty()
        // Built in onCreate: the account registers for the consent screen's result.
        account = PhonePeUserAccount(this, WeakReference(this), MERCHANT_ID, PhonePeEnvironment.RELEASE)
        // This runs only after account exists; on a first launch the bundle is null and nothing is
        // restored.
        savedInstanceState?.let { account.onRestoreInstanceState(it) }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so instruments are requested again each
        // time, for example after the consent screen closes.
        account.getUserInstruments(token)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        account.onSaveInstanceState(outState)
    }

    override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
        println("onInstrumentsReady: $resultCode, ${instruments?.map { "${it.type} ${it.title}" }}, $additionalInfo")
        // A null list, an empty list or a list with no available instrument returns without
        // paying. A list holding one available UPI_ACCOUNT pays with that one.
        val instrument = instruments?.firstOrNull { it.isAvailable } ?: return
        val paymentMode = PhonePeInstrumentHelper.getPaymentMode(instrument.type, instrument.accountId)
        account.startTransaction(this, TransactionRequest("order-1", token, paymentMode), 1)
    }

    override fun showLinkButton() {
        println("showLinkButton: linking the account")
        // Linking starts at once instead of showing a button for the user to press.
        account.linkPhonePe()
    }

    override fun hideLinkButton(reason: LinkButtonHideReason) = println("hideLinkButton: $reason")

    override fun onConsentGiven() = println("onConsentGiven")

    override fun onConsentNotGiven() = println("onConsentNotGiven")

    override fun onSuccess(response: SuccessResponse) {
        println("onSuccess: open ${response.url} in ${response.packageName}")
        finished = true
    }

    override fun onError(response: ErrorResponse) {
        println("onError: ${response.code}, ${response.message}")
        finished = true
    }

    companion object {
        const val MERCHANT_ID = "MERCHANT1"
    }
}
