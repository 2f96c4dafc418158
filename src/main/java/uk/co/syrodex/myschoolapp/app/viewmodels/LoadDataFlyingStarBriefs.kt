/*
 * Stores a reply's data as the list held in schoolBriefLoadFS.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import com.mmaso.uitoolkit2.models.Reply
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief

suspend fun ApiViewModel.loadDataFlyingStarBriefs(reply: Reply) {
    // Throws ClassCastException if mData is not a List; element types go unchecked.
    schoolBriefLoadFS.value = reply.mData as List<SchoolBrief>
}
