package sdk.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import sdk.event.WebViewEvent

/** Carries what the SDK asks the web pay page to run. */
class WebViewModel : ViewModel() {
    val events = MutableLiveData<WebViewEvent>()
}
