/*
 * Reports a failed news lookup: passes null to onResult, then calls showProgress(false).
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import uk.co.syrodex.myschoolapp.app.news.News

suspend fun NewsViewModel.findNewsByIdNullResult(onResult: (News?) -> Boolean) {
    onResult(null)
    showProgress(false)
}
