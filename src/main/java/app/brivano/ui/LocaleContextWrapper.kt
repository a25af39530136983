/*
 * Wraps a base Context but serves resources and assets from a second, localized Context. Every
 * other call still goes to the base.
 */
package app.brivano.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources

/**
 * 包装 base Context，资源与 assets 改由本地化后的 Context 提供。
 */
internal class LocaleContextWrapper(base: Context, private val localized: Context) : ContextWrapper(base) {
    override fun getResources(): Resources = localized.resources
    override fun getAssets(): AssetManager = localized.assets
}
