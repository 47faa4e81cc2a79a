package dev.qualatia.companion.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the stand-ins of stubs/, then MainActivity under Robolectric (the app's host here),
 * with a screenshot of the screen at the end.
 * `mvn -q test -Dtest=AppLauncher [-Dpair=true] [-Dintent=<uri>] [-Dseconds=5] [-Dout=target/launch.png]`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val app = AppHarness()

    @Test
    fun launch() {
        val intent = Intent(app.app, MainActivity::class.java)
        if (System.getProperty("pair") == "true") intent.putExtra("pairing_invitation", app.host.createInvitation().text)
        System.getProperty("intent")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val scenario = app.launch(intent)
        app.run((System.getProperty("seconds") ?: "5").toLong() * 1000)
        val out = File(System.getProperty("out") ?: "target/launch.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val state = app.model.state.value
        println("route=${state.route} connection=${state.connection} screenshot=${out.absolutePath}")
    }
}
