// Stand-in for the device vendor's OAID service (T0.a_2, T0.b_2), which can't be had: it reads the
// OAID that the device keeps in Settings.Global under "pps_oaid".
@file:Suppress("ClassName")

package T0

import android.content.Context
import android.provider.Settings

object a_2 {
    fun a(context: Context, callback: b_2) {
        val oaid = Settings.Global.getString(context.contentResolver, "pps_oaid")
        if (oaid == null) callback.b(Exception("this device keeps no OAID")) else callback.a(oaid)
    }
}

interface b_2 {
    fun a(oaid: String?)

    fun b(exception: Exception?)
}
