/*
 * Builds one model lazily on first request using double-checked locking; later calls return that
 * instance and ignore their app argument.
 */
package app.brivano

import android.app.Application

// Process-wide holder of the single model instance.
object BrivanoRuntime {
    @Volatile private var instance: BrivanoModel? = null
    fun model(app: Application): BrivanoModel = instance ?: synchronized(this) {
        instance ?: BrivanoModel(app).also { instance = it }
    }
}
