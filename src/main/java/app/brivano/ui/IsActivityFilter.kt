package app.brivano.ui

import android.app.Activity

/** 判定对象是否为 Activity（筛选 Activity 实例时使用）。 */
internal val IsActivityFilter: (Any?) -> Boolean = { it is Activity }
