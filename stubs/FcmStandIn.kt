// Stand-in for FCM, which these machines lack (no Google Play services, no Firebase server).
// A Firebase ComponentRegistrar giving the FirebaseInstanceIdInternal component that
// FirebaseMessaging.getToken() hands over to: it issues a token for this app instance and keeps it
// until it is deleted. The app's manifest doesn't name it; install() adds its entry to
// ComponentDiscoveryService's meta-data before Firebase starts, as Android would list a registrar.
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FcmStandIn : ComponentRegistrar {

    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(FirebaseInstanceIdInternal::class.java).factory { InstanceId() }.build()
    )

    class InstanceId : FirebaseInstanceIdInternal {
        private val id = UUID.randomUUID().toString()
        private val listeners = CopyOnWriteArrayList<FirebaseInstanceIdInternal.NewTokenListener>()
        private var token: String? = null

        override fun getId(): String = id

        @Synchronized
        override fun getToken(): String? = token

        // Makes the token locally and calls the listeners at once, whereas the real instance ID
        // gets its token from Firebase's servers.
        override fun getTokenTask(): Task<String> = Tasks.forResult(issueToken())

        @Synchronized
        override fun deleteToken(senderId: String, scope: String) {
            // senderId and scope are ignored here, whereas the real call deletes the token for
            // that sender and scope.
            token = null
        }

        override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {
            listeners += listener
        }

        private fun issueToken(): String {
            val issued = synchronized(this) {
                token?.let { return it }
                "$id:${UUID.randomUUID()}".also { token = it }
            }
            listeners.forEach { it.onNewToken(issued) }
            return issued
        }
    }

    companion object {
        /** Lists this registrar on ComponentDiscoveryService, in Robolectric's package manager. */
        fun install(context: Context) {
            val service = ComponentName(context, ComponentDiscoveryService::class.java)
            val info = context.packageManager.getServiceInfo(service, PackageManager.GET_META_DATA)
            info.metaData = (info.metaData ?: Bundle()).apply {
                putString("com.google.firebase.components:${FcmStandIn::class.java.name}",
                    ComponentRegistrar::class.java.name)
            }
            shadowOf(context.packageManager).addOrUpdateService(info)
        }
    }
}
