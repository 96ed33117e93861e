/*
 * Keeps a process-wide registry of native-backed connections keyed by name. connect builds each
 * connection while holding the manager lock, passes device details and the current network type to
 * the native layer, then stores the connection and starts it listening. disconnect removes an
 * entry under the same lock and closes it afterwards.
 */
package els

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import els.ElsException.Companion.toElsException
import kotlinx.coroutines.runBlocking

internal class ConnectionManager private constructor() {
    private val connections = mutableMapOf<String, ElsConnectionImpl>()

    /**
     * Closing happens outside the lock, so a slow native close does not hold up other callers. An
     * unknown name removes nothing, and nothing is closed.
     */
    fun disconnect(connectionName: String) {
        val conn = synchronized(this) {
            connections.remove(connectionName)
        }

        conn?.close(connectionName)
    }

    fun connect(
        context: Context,
        connectionName: String,
        config: ConnectionConfig,
        options: ConnectionOptions,
        listener: ConnectionListener?,
        callbacks: Map<Int, MessageCallback>?
    ): ElsConnection {
        synchronized(this) {
            // A duplicate name is rejected before any work is done. This exception is thrown
            // outside the try below, so it is not converted again.
            if (connections.containsKey(connectionName)) {
                throw ElsException(
                    ErrorCode.CONNECTION_ALREADY_EXISTED,
                    "Connection '$connectionName' already exists."
                )
            }

            val networkType = getNetworkType(context)
            val sdkVersion = Build.VERSION.SDK_INT.toString()
            val brand = Build.BRAND
            val deviceModel = Build.MODEL

            return try {
                Logger.init()

                // This blocks the calling thread, with the manager lock still held, until the
                // native connection is created.
                val uniConnection = runBlocking {
                    createUniConnection(
                        config = config,
                        sdkVersion = sdkVersion,
                        networkType = networkType,
                        brand = brand,
                        deviceModel = deviceModel,
                        options = options
                    )
                }

                val connection = ElsConnectionImpl(
                    tag = connectionName,
                    connection = uniConnection,
                    config = config,
                    listener = listener
                )

                callbacks?.forEach { (bizId, callback) ->
                    connection.setCallback(bizId, callback)
                }

                // The entry is stored before listening starts, so a close event from the native
                // side can find it and remove it through disconnect.
                connections[connectionName] = connection
                connection.startListening()

                connection
            } catch (e: Exception) {
                throw e.toElsException()
            }
        }
    }

    fun getConnection(connectionName: String): ElsConnection? {
        return synchronized(this) {
            connections[connectionName]
        }
    }

    private fun getNetworkType(context: Context): String {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return "unknown"
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "unknown"

            when {
                // The checks run in this order, so a network that reports both Wi-Fi and cellular
                // transports yields "wifi". Any failure also yields "unknown".
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }

    companion object {
        @Volatile
        private var instance: ConnectionManager? = null

        fun getInstance(): ConnectionManager {
            // This is double-checked creation: the volatile field is read without locking, and
            // only the first creation takes the lock.
            return instance ?: synchronized(this) {
                instance ?: ConnectionManager().also {
                    instance = it
                }
            }
        }
    }
}
