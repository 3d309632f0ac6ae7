package com.valdano.intent.sdk.api.models

/**
 * The backend a merchant integrates against. SANDBOX and STAGE_SIMULATOR talk to the simulator
 * app instead of the wallet app.
 */
enum class PhonePeEnvironment {
    SANDBOX,
    STAGE_SIMULATOR,
    RELEASE,
    STAGE
}
