/*
 * Renders one activity headless under Robolectric with native graphics so the drawn screen can be
 * saved and viewed. The run seeds a "general" room on TestStub's server, optionally signs a user
 * in, builds the activity and lets the main looper run before laying the window out at a fixed
 * size.
 */
package app.nullport.endpoint

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): launches an activity (-Dactivity=ui.LoginActivity, default MainActivity)
 * under Robolectric with the coordinator stand-in running, prints the texts on screen and saves
 * a PNG to target/screen.png. -Duser=alice signs that user in first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        TestStub.start().chat.room("general", "General")
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // An empty -Duser is treated as unset.
        System.getProperty("user")?.takeIf { it.isNotEmpty() }?.let { TestStub.signIn(context, it) }
        // -Dactivity is relative to the app package, e.g. "ui.LoginActivity".
        val name = "app.nullport.endpoint." + (System.getProperty("activity") ?: "MainActivity")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().visible().get()
        // The check is always false, so the looper runs the full 1.5 seconds for delayed work to
        // land; the false result is ignored.
        TestStub.idleUntil(1500) { false }
        val root = activity.window.decorView
        // Exact measure specs give a fixed 480 by 1600 layout whatever the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 1600)
        printTexts(root)
        val bitmap = Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.parentFile!!.mkdirs()
        // PNG is lossless, so the quality value has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${out.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Invisible and gone views are skipped along with all their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("[${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
