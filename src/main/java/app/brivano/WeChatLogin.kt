/*
 * Holds two fixed strings for a WeChat login screen: a developer guide URL and a Chinese notice
 * shown because login cannot be completed here.
 */
package app.brivano

object WeChatLogin {
    // WeChat Open Platform guide for mobile app login.
    const val DOC =
        "https://developers.weixin.qq.com/doc/oplatform/Mobile_App/WeChat_Login/Development_Guide.html"

    // Explains why WeChat login cannot be completed.
    const val EXPLANATION =
        "微信登录需要你在微信开放平台申请并审核通过的移动应用，拿到 AppID。" +
            "AppSecret 只放在中继的环境变量 WECHAT_OPEN_APP_ID 和 WECHAT_OPEN_APP_SECRET，" +
            "不能写进这个 App。当前没有这些凭证，所以这里不能完成登录。"
}
