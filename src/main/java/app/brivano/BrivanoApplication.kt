/*
 * Installs the crash guard when the process starts, after the base Application setup runs.
 */
package app.brivano

import android.app.Application
import app.brivano.crash.CrashGuard

/**
 * Application 入口：启动时安装崩溃防护。
 */
class BrivanoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashGuard.install(this)
    }
}
