/*
 * Stores a reply's data as the list held in schoolBrief.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import com.mmaso.uitoolkit2.models.Reply
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief

suspend fun ApiViewModel.loadDataGroupsBriefs(reply: Reply) {
    // Throws ClassCastException if mData is not a List; elements go unchecked.
    schoolBrief.value = reply.mData as List<SchoolBrief>
}
