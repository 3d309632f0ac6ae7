/*
 * Runs one payment on a screen. onCreate picks the V2 or V1 view model from the intent, starts its
 * API call on first creation only and observes resultLiveData. The first PendingResult is acted on
 * once, guarded by handled, which is saved across recreation: the screen launches an app, shows
 * the pay page in a WebFragment, starts collect or finishes with an error. Any ScreenResult
 * finishes the screen with it. openIntent lets the web bridge start an app and get its result back
 * through bridgeResult.
 */
package ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.callback.BridgeCallback
import com.valdano.intent.sdk.core.ObjectFactory
import payment.viewmodel.BasePaymentViewModel
import payment.viewmodel.PaymentRequestViewModel
import payment.viewmodel.PgV2ViewModel
import sdk.web.WebFragment
import state.B2BApiResponse
import state.B2BScreenState

/**
 * The pay screen. Its intent carries the ObjectFactory under "data_factory" and either a V1
 * request (an SdkConfig under "request", optionally an SdkContext under "sdk_context") or, with
 * "KEY_B2B_PG_FLOW" "V2", a B2bPgV2Request under "request" and "openIntentWithApp". The payment's
 * outcome is the screen's result: "key_txn_result", or RESULT_CANCELED with "key_error_code" and
 * "key_error_result".
 */
class B2BPgActivity : AppCompatActivity(), BridgeCallback {

    private lateinit var objectFactory: ObjectFactory
    private lateinit var viewModel: BasePaymentViewModel

    /** Whether the pay call's answer was acted on; it comes again after a recreation. */
    private var handled = false
    private var bridgeResult: ((Int, Intent?) -> Unit)? = null

    /** The app's outcome: its "response" extra is the result, its extras are passed on. */
    private val appLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any result code other than RESULT_OK counts as canceled; a null data intent gives a null
        // result and no extras.
        finishWith(B2BScreenState.ScreenResult(it.data?.getStringExtra("response"), it.resultCode != RESULT_OK, it.data?.extras))
    }
    private val bridgeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The callback is cleared after one use. A result arriving after a recreation finds it
        // null and is dropped, because the field is not saved.
        bridgeResult?.invoke(it.resultCode, it.data)
        bridgeResult = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "data_factory" extra throws here, so every caller must supply it.
        objectFactory = intent.getParcelableExtra("data_factory")!!
        val factory = if (intent.getStringExtra("KEY_B2B_PG_FLOW") == "V2") {
            PgV2ViewModel.PgV2ViewModelFactory(objectFactory, intent.extras)
        } else {
            PaymentRequestViewModel.PaymentRequestViewModelFactory(objectFactory, intent.extras)
        }
        // Both factories are asked for BasePaymentViewModel, and which subclass comes back depends
        // on the factory chosen above. ViewModelProvider keeps it across configuration changes.
        viewModel = ViewModelProvider(this, factory).get(BasePaymentViewModel::class.java)
        // Restored before observing, because LiveData replays its last value to a new observer and
        // a PendingResult that was already acted on must not launch again.
        handled = savedInstanceState?.getBoolean("handled") ?: false
        viewModel.resultLiveData.observe(this) { onState(it) }
        // Only on first creation; after a recreation the retained view model's earlier call is not
        // repeated.
        if (savedInstanceState == null) {
            viewModel.startApiCall()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("handled", handled)
    }

    override fun openIntent(intentUri: String, onResult: (resultCode: Int, data: Intent?) -> Unit) {
        runOnUiThread {
            // Posted to the UI thread, where the result callback also reads bridgeResult. The
            // field is set only when launch succeeds; when no app takes the URI the caller gets
            // RESULT_CANCELED with no data at once.
            if (launch(bridgeLauncher, intentUri, null)) bridgeResult = onResult else onResult(RESULT_CANCELED, null)
        }
    }

    private fun onState(state: B2BScreenState) {
        when (state) {
            is B2BScreenState.ScreenResult -> finishWith(state)
            is B2BScreenState.PendingResult -> if (!handled) {
                handled = true
                onApiResponse(state.apiResponse)
            }
        }
    }

    private fun onApiResponse(response: B2BApiResponse) {
        when (response) {
            is B2BApiResponse.OpenIntentAction -> if (!launch(appLauncher, response.intentUrl, response.appPackage)) {
                BasePaymentViewModel.sendOpenAppFailedEvent(response.intentUrl, response.appPackage, "NO_APP_TAKES_INTENT")
                setResult(RESULT_CANCELED)
                finish()
            }
            is B2BApiResponse.RedirectAction -> {
                // Stored in ObjectFactory's static store before the fragment is created.
                ObjectFactory.put("payPageContext", response.payPageContext)
                val fragment = WebFragment()
                fragment.arguments = Bundle().apply {
                    putString("URL", response.url)
                    putParcelable("data_factory", objectFactory)
                }
                // Replaces the whole screen content. After a recreation the fragment manager
                // restores this fragment by itself, and handled keeps a second transaction from
                // being made.
                supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
            }
            // Collect is left to the view model, and the screen stays open.
            B2BApiResponse.UpiCollectAction -> viewModel.handleCollect()
            is B2BApiResponse.FailureAction -> finishWithError("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", response.message)
            is B2BApiResponse.HttpErrorAction -> finishWithError("ERROR_B2B_API_RETURNED_ERROR", response.message)
        }
    }

    /** Starts ACTION_VIEW for uri, in appPackage when it is not empty; false when no app takes it. */
    private fun launch(launcher: ActivityResultLauncher<Intent>, uri: String, appPackage: String?): Boolean = try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // A null or empty package leaves the intent implicit, so any app that handles the URI may
        // take it.
        if (!appPackage.isNullOrEmpty()) intent.setPackage(appPackage)
        launcher.launch(intent)
        true
    } catch (e: ActivityNotFoundException) {
        // A launch that finds no matching activity throws ActivityNotFoundException, which callers
        // treat as "no app takes it".
        false
    }

    private fun finishWith(result: B2BScreenState.ScreenResult) {
        val data = Intent()
        // Extras are copied first, so the result's own "key_txn_result" wins over an extra of the
        // same name.
        result.intentExtraBundle?.let { data.putExtras(it) }
        data.putExtra("key_txn_result", result.result)
        // A null isCanceled counts as success.
        setResult(if (result.isCanceled == true) RESULT_CANCELED else RESULT_OK, data)
        finish()
    }

    private fun finishWithError(code: String, message: String?) {
        // A null message is put as a null extra, so readers get null for "key_error_result".
        setResult(RESULT_CANCELED, Intent().putExtra("key_error_code", code).putExtra("key_error_result", message))
        finish()
    }
}
