/*
 * Passes the found news to onResult, ignoring its Boolean, then calls showProgress(false).
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import uk.co.syrodex.myschoolapp.app.news.News

suspend fun NewsViewModel.findNewsByIdResult(onResult: (News?) -> Boolean, news: News) {
    onResult(news)
    showProgress(false)
}
