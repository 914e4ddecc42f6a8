// Stand-in for the device vendor's OAID service, which can't be had: it reads the OAID that the
// device keeps in Settings.Global under "pps_oaid".
package oaid

import android.content.Context
import android.provider.Settings

object OaidClient {
    fun getOaid(context: Context, callback: OaidCallback) {
        val oaid = Settings.Global.getString(context.contentResolver, "pps_oaid")
        if (oaid == null) callback.onError(Exception("this device keeps no OAID")) else callback.onOaid(oaid)
    }
}

interface OaidCallback {
    fun onOaid(oaid: String?)

    fun onError(exception: Exception?)
}
