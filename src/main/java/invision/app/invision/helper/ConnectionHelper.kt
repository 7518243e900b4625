/*
 * Reports whether the device has any active network and shows a centered "No internet access"
 * toast when it has none; the network type is not checked.
 */
package invision.app.invision.helper

import android.content.Context
import android.net.ConnectivityManager
import android.view.Gravity
import android.widget.Toast

class ConnectionHelper {
    companion object {
        fun isWiFiConnected(context: Context?): Boolean {
            // A null context returns false and shows no toast.
            context ?: return false
            var isConnected = false
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only the presence of network info is tested.
            val info = manager.activeNetworkInfo
            if (info != null) {
                isConnected = true
            } else {
                val toast = Toast.makeText(context, "No internet access", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
            return isConnected
        }
    }
}
