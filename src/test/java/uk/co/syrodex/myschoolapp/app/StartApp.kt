package uk.co.syrodex.myschoolapp.app

import android.app.Activity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way its users do, in its host Robolectric, against the school service stand-in:
 * `mvn -q test -Dtest=StartApp`. Follows each screen that a screen starts and prints it. Left out of the test run.
 */
class StartApp : AppTestBase() {
    @Test
    fun run() {
        var activity: Activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        println("screen: ${activity.javaClass.simpleName}")
        while (true) {
            idleFor(1_500)
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = launch(next)
            println("screen: ${activity.javaClass.simpleName}")
        }
        println("shown: ${activity.title}")
    }
}
