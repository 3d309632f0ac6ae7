package app.bridge

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import network.ApiConfig.ApiHost
import com.valdano.intent.sdk.core.ObjectFactory

/**
 * Builds API URLs based on environment.
 */
object ApiUrlBuilder {

    /**
     * Build complete API URL based on merchant environment.
     *
     * @param objectFactory SDK object factory to get environment
     * @param apiPath Path appended to the host for release and stage environments
     * @param endpoint The endpoint path
     * @return Complete URL
     */
    @JvmStatic
    fun buildApiUrl(objectFactory: ObjectFactory, apiPath: String, endpoint: String): String {
        // A missing environment falls back to RELEASE, which targets the production host.
        val environment = objectFactory.get<PhonePeEnvironment>("merchantSdkEnv")
            ?: PhonePeEnvironment.RELEASE
        val baseUrl = when (environment) {
            // Sandbox environments ignore apiPath and always use the fixed /apis/pg-sandbox path.
            PhonePeEnvironment.SANDBOX -> "${ApiHost.SIMULATOR_UAT.url}/apis/pg-sandbox"
            PhonePeEnvironment.STAGE_SIMULATOR -> "${ApiHost.SIMULATOR_STAGE.url}/apis/pg-sandbox"
            PhonePeEnvironment.RELEASE -> "${ApiHost.API_PRODUCTION.url}${apiPath}"
            PhonePeEnvironment.STAGE -> "${ApiHost.API_STAGE.url}${apiPath}"
        }
        // Joined with no separator, so apiPath "/v1" and endpoint "/pay" give host + "/v1/pay".
        return "$baseUrl$endpoint"
    }
}
