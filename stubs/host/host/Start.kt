// The start command's host (see README): boots MainActivity under Robolectric and, through Host, sends
// the calls of the file named by -Dcalls, one a line (method name, then its arguments as JSON), and
// prints each call with its reply.
package host

import android.app.ActivityManager
import android.os.Environment
import com.sun.management.OperatingSystemMXBean
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.lang.management.ManagementFactory

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Runtime.getRuntime().addShutdownHook(Thread { println("(the app's process has ended)") })
        val host = Host()
        // The device's memory and data disk are this machine's.
        val am = host.activity.getSystemService(ActivityManager::class.java)
        val memory = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = memory.totalMemorySize })
        val data = Environment.getDataDirectory().apply { mkdirs() }
        ShadowStatFs.registerStats(data, (data.totalSpace / 4096).toInt(), (data.freeSpace / 4096).toInt(), (data.usableSpace / 4096).toInt())
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            println("> $line")
            val replies = host.call(method, if (json.isEmpty()) null else plain(JSONTokener(json).nextValue())) { println("< $it") }
            if (replies.isEmpty()) println("< (no reply)")
        }
    }

    /** JSON as the values that Flutter's codec gives: maps, lists, strings, numbers, null. */
    private fun plain(v: Any?): Any? =
        when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> ArrayList((0 until v.length()).map { plain(v.get(it)) })
            JSONObject.NULL -> null
            else -> v
        }
}
