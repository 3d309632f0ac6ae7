package network

object ApiConfig {

    /** Points every host at another base URL, such as a backend on this machine. */
    const val HOST_PROPERTY = "valdano.api.host"

    /**
     * The payment backend's hosts; each url is the base URL given by the HOST_PROPERTY system
     * property, when it is set.
     */
    enum class ApiHost(private val defaultUrl: String) {
        SIMULATOR_UAT("https://api-preprod.valdano.com"),
        SIMULATOR_STAGE("https://api-stage-simulator.valdano.com"),
        API_PRODUCTION("https://api.valdano.com"),
        API_STAGE("https://api-stage.valdano.com");

        val url: String
            get() = System.getProperty(HOST_PROPERTY) ?: defaultUrl
    }
}
