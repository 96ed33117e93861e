package els

import uniffi.els.UniElsConnection

/**
 * Who connects where: the server's host:port and the app and device it identifies itself as.
 */
class ConnectionConfig private constructor(
    val host: String,
    val appKey: Long,
    val appVersion: String,
    val appSecret: String,
    val bundleId: String,
    val deviceId: String
) {
    class Builder {
        private var host = ""
        private var appKey = 0L
        private var appVersion = ""
        private var appSecret = ""
        private var bundleId = ""
        private var deviceId = ""

        fun host(host: String) = apply { this.host = host }
        fun appKey(appKey: Long) = apply { this.appKey = appKey }
        fun appVersion(appVersion: String) = apply { this.appVersion = appVersion }
        fun appSecret(appSecret: String) = apply { this.appSecret = appSecret }
        fun bundleId(bundleId: String) = apply { this.bundleId = bundleId }
        fun deviceId(deviceId: String) = apply { this.deviceId = deviceId }

        fun build() = ConnectionConfig(host, appKey, appVersion, appSecret, bundleId, deviceId)
    }

    companion object {
        fun builder() = Builder()
    }
}

/**
 * The native log level; value is the number the native library filters its logs by.
 */
enum class LogLevel(val value: Int) {
    NONE(0),
    WARN(1),
    INFO(2),
    DEBUG(3)
}

class ConnectionOptions(
    val logLevel: LogLevel,
    val connectTimeoutMs: UInt = 10_000u
)

private const val WRAPPER_VERSION = "1.0.0"

/**
 * Builds the native connection. The first connect to config.host happens here; a failure throws
 * UniElsException.
 */
internal fun createUniConnection(
    config: ConnectionConfig,
    sdkVersion: String,
    networkType: String,
    brand: String,
    deviceModel: String,
    options: ConnectionOptions
): UniElsConnection {
    return UniElsConnection.buildConnection(
        host = config.host,
        appKey = config.appKey,
        isIos = false,
        deviceId = config.deviceId,
        appVersion = config.appVersion,
        bundleId = config.bundleId,
        osVersion = sdkVersion,
        networkType = networkType,
        appSecret = config.appSecret,
        brand = brand,
        model = deviceModel,
        logLevel = options.logLevel.value,
        connectTimeout = options.connectTimeoutMs,
        wrapperVersion = WRAPPER_VERSION
    )
}
