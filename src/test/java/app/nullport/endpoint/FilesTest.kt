/*
 * Tests LAN file sharing in two ways: end to end between two MainActivity screens under
 * Robolectric, and directly against LanFileHost over raw sockets. Each screen gets its own
 * temporary Downloads folder from activity(), so the host shares one folder and the guest saves
 * into another. The token read from the host screen is typed into the guest's join dialog, and
 * rows, tap and toastUntil then drive and observe the guest's remote list. TestStub.idleUntil
 * pumps the main looper until results that do not arrive within a click have landed.
 */
package app.nullport.endpoint

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.LanFileHost
import java.io.File
import java.io.IOException
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * Every activity() call takes a new subfolder of this rule's directory, so host and guest
     * never share a Downloads folder; each name may be used once per test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Controllers are kept so a screen's lifecycle can be driven later; the host is built first,
     * so it is screens[0].
     */
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    /** Builds a MainActivity whose Downloads folder lies under its own directory; returns it and that folder. */
    private fun activity(name: String): Pair<MainActivity, File> {
        // Set before the activity is built so it resolves Downloads from this folder; the exact
        // path it uses is read back from the screen at the return line, not assumed.
        ShadowEnvironment.setExternalStoragePublicDirectory(tmp.newFolder(name).toPath())
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { screens += it }.setup().get()
        activity.findViewById<Button>(R.id.tab_btn_files).performClick()
        return activity to File(activity.findViewById<TextView>(R.id.file_host_folder_path).text.toString())
    }

    /**
     * Every child is cast to TextView, and error messages also show up here as a single row, as
     * the 403 check relies on.
     */
    private fun rows(a: MainActivity): List<String> {
        val list = a.findViewById<LinearLayout>(R.id.remote_file_list_container)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun join(guest: MainActivity, token: String) {
        guest.findViewById<Button>(R.id.btn_join_file_share).performClick()
        // Relies on the join dialog being the latest AlertDialog and on its content view being an
        // EditText.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(token)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun tap(guest: MainActivity, name: String) {
        // first() throws NoSuchElementException when no row has that text, which fails the test.
        val list = guest.findViewById<LinearLayout>(R.id.remote_file_list_container)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == name }.performClick()
    }

    /**
     * Only the latest toast is checked, so the prefix must match the newest one; the prefix
     * doubles as the failure message.
     */
    private fun toastUntil(prefix: String) =
        assertTrue(prefix, TestStub.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true })

    @Test
    fun hostSharesDownloadsAndGuestListsRefreshesAndDownloads() {
        // A stored session is in place before any screen is built.
        TestStub.signIn(RuntimeEnvironment.getApplication())
        val (host, hostDir) = activity("host")
        File(hostDir, "a.txt").writeText("alpha")
        // 200,000 bytes, each the index times 31 cut to a byte, compared byte for byte after
        // download.
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        File(hostDir, "b.bin").writeBytes(bytes)
        host.findViewById<Button>(R.id.btn_start_file_host).performClick()
        assertEquals("File sharing started", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.file_host_invitation_card).visibility)
        val token = host.findViewById<TextView>(R.id.file_host_token).text.toString()

        val (guest, guestDir) = activity("guest")
        join(guest, token)
        // The listing arrives after the click, so it is polled; the expected order is a.txt then
        // b.bin.
        assertTrue(TestStub.idleUntil { rows(guest) == listOf("a.txt", "b.bin") })
        // Joining is disabled while connected and enabled again after disconnecting.
        assertFalse(guest.findViewById<Button>(R.id.btn_join_file_share).isEnabled)
        // A file added after the first listing shows only after Refresh, so the list is fetched
        // anew each time.
        File(hostDir, "c.txt").writeText("gamma")
        guest.findViewById<Button>(R.id.btn_refresh_remote_files).performClick()
        assertTrue(TestStub.idleUntil { rows(guest) == listOf("a.txt", "b.bin", "c.txt") })

        tap(guest, "b.bin")
        toastUntil("Saved to Downloads: b.bin")
        assertArrayEquals(bytes, File(guestDir, "b.bin").readBytes())
        // A file gone from the host since the listing: the host refuses it.
        File(hostDir, "a.txt").delete()
        tap(guest, "a.txt")
        // The port is left out of the expected text because the host picks it.
        toastUntil("Download failed for http://127.0.0.1:")
        // A refused download leaves no file behind in the guest's folder.
        assertFalse(File(guestDir, "a.txt").exists())

        // Pressing the button again stops sharing; the stopped placeholder is never copied.
        host.findViewById<Button>(R.id.btn_start_file_host).performClick()
        // Stopping hides the invitation card again.
        assertEquals(View.GONE, host.findViewById<View>(R.id.file_host_invitation_card).visibility)
        host.findViewById<Button>(R.id.btn_copy_file_token).performClick()
        // With sharing stopped, Copy puts nothing on the clipboard.
        assertFalse((host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).hasPrimaryClip())
        // The guest still lists c.txt from before; with the host stopped the toast starts
        // "Download error: ", unlike the refusal above.
        tap(guest, "c.txt")
        toastUntil("Download error: ")

        guest.findViewById<Button>(R.id.btn_disconnect_file_guest).performClick()
        // Disconnecting hides the list and enables Join again.
        assertEquals(View.GONE, guest.findViewById<View>(R.id.remote_file_list_container).visibility)
        assertTrue(guest.findViewById<Button>(R.id.btn_join_file_share).isEnabled)

        // Sharing again gives a new key; a token with another key is refused.
        host.findViewById<Button>(R.id.btn_start_file_host).performClick()
        val fresh = host.findViewById<TextView>(R.id.file_host_token).text.toString()
        assertFalse(fresh == token)
        // Keeps everything before the last colon and swaps only the key, so the host and port are
        // right and only the key is refused.
        join(guest, fresh.substringBeforeLast(':') + ":0123")
        assertTrue(TestStub.idleUntil { rows(guest) == listOf("Failed to load remote files: HTTP 403 Forbidden") })
        // The host screen going away, as on rotation, closes the server socket with it.
        screens[0].pause().stop().destroy()
        assertThrows(IOException::class.java) { request(fresh, "/files") }
    }

    /**
     * The port is the second colon-separated field of the token and the key defaults to its last
     * field; for a token "h:5000:k" that is port 5000 and key "k". readBytes reads until the
     * server closes the connection, and ISO-8859-1 maps each byte to one character, so bodies
     * compare exactly.
     */
    private fun request(token: String, path: String, key: String = token.substringAfterLast(':')): String {
        val port = token.split(":")[1].toInt()
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\nx-share-key: $key\r\n\r\n".toByteArray())
            return s.getInputStream().readBytes().toString(Charsets.ISO_8859_1)
        }
    }

    @Test
    fun fileServerAnswersListFileAndMissingFile() {
        val dir = tmp.newFolder("shared")
        File(dir, "notes one.txt").writeText("hello")
        File(dir, "sub").mkdir()
        File(dir, "sub/inner.txt").writeText("inner")
        // LanFileHost is run directly on a folder, with no screen involved.
        val host = LanFileHost(dir)
        host.start()
        try {
            val list = request(host.token, "/files")
            assertTrue(list, list.startsWith("HTTP/1.1 200 OK\r\n"))
            // Only the top-level regular file is listed, one name per line with a trailing
            // newline; the folder "sub" is left out.
            assertEquals("notes one.txt\n", list.substringAfter("\r\n\r\n"))

            // The percent-encoded space is decoded to find "notes one.txt"; Content-Length 5 is
            // the length of "hello".
            val file = request(host.token, "/files/notes%20one.txt")
            assertTrue(file, file.startsWith("HTTP/1.1 200 OK\r\n") && file.contains("Content-Length: 5\r\n"))
            assertEquals("hello", file.substringAfter("\r\n\r\n"))

            // A missing file, a folder, an encoded slash into a subfolder and an unknown path all
            // get 404, so nested files cannot be reached.
            for (path in listOf("/files/missing.txt", "/files/sub", "/files/sub%2Finner.txt", "/other")) {
                assertTrue(path, request(host.token, path).startsWith("HTTP/1.1 404 Not Found\r\n"))
            }
            // The same request with a wrong key gets 403.
            assertTrue(request(host.token, "/files", key = "wrong").startsWith("HTTP/1.1 403 Forbidden\r\n"))
        } finally {
            // In finally, so the host stops and its port is freed even when an assertion fails.
            host.running.set(false)
            host.serverSocket?.close()
        }
    }
}
