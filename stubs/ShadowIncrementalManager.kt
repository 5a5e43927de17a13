/*
 * Part of the phone stand-in. Android's APK signature check reads the file through memory
 * mapping, which Robolectric's JVM refuses (its DirectByteBuffer is not Android's). Answering that
 * each file is "incremental" makes the check read it with plain reads instead, so the platform's
 * own verifier runs on the update file as on a phone.
 */
package stubs

import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
    }
}
