package dev.qualatia.companion.app.ui

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import dev.qualatia.companion.app.data.QualaTiaAccountRepository

/**
 * 应用内打开一个网页（覆盖在当前界面之上，返回回到原处），而不是把 URL 甩给系统浏览器。
 * 用 Chrome Custom Tabs：有 Chrome 时是覆盖式的 Chrome 视图；没有则自动降级到系统浏览器。
 */
fun Context.openInAppBrowser(url: String) {
    // runCatching swallows launch failures, such as no app able to open the URL, so callers never
    // crash.
    runCatching {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, Uri.parse(url))
    }
}

/** 应用内打开官网下的某个页面（path 相对官网根，如 "/changelog"）。 */
fun Context.openSitePage(path: String) =
    openInAppBrowser(QualaTiaAccountRepository.SITE_BASE_URL + path)
