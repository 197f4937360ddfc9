/*
 * STAND-IN for the androidx.startup provider that an app's merged manifest brings with
 * lifecycle-process: at the app's process start it starts the process lifecycle. Robolectric reads
 * only the SDK's own manifest and has no R of the library's resources, so this starts
 * ProcessLifecycleOwner as that provider's ProcessLifecycleInitializer does; the activities' lifecycles then move it, as on a
 * device. Tests and the example only.
 */
package host

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner

object AppStartup {
    fun start(application: Application) {
        // ProcessLifecycleOwner.init is internal to lifecycle-process, as the initializer calls it.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, application)
    }
}
