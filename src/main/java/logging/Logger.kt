package logging

import android.util.Log

object Logger {
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun errorWithCause(tag: String, msg: String, cause: Throwable) {
        Log.e(tag, msg, cause)
    }
}
