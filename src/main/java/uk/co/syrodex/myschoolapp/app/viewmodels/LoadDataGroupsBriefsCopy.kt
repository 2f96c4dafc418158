/*
 * Writes to schoolBrief exactly as loadDataGroupsBriefs does, with the same cast.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import com.mmaso.uitoolkit2.models.Reply
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief

suspend fun ApiViewModel.loadDataGroupsBriefsCopy(reply: Reply) {
    // A non-List mData throws here; list elements are not checked.
    schoolBrief.value = reply.mData as List<SchoolBrief>
}
