// Stand-in for the native game engine: see Engine.
package standin;

import com.evtetec.common.BaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each method only appends its name and arguments to Engine.calls and returns, leaving no engine
 * state behind for later calls to read.
 */
@Implements(BaseActivity.class)
public class ShadowBaseActivity extends ShadowActivity {
    @Implementation
    protected void notifyAddFilePathToFileManager(String path) {
        Engine.record("notifyAddFilePathToFileManager", path);
    }

    @Implementation
    protected void notifyAMPSAvailability(boolean available) {
        Engine.record("notifyAMPSAvailability", available);
    }

    @Implementation
    protected void notifyAMPSMemoryNeeded() {
        Engine.record("notifyAMPSMemoryNeeded");
    }

    @Implementation
    protected void notifyAMPSDoofDownloadAvailable(long fileSize) {
        Engine.record("notifyAMPSDoofDownloadAvailable", fileSize);
    }

    @Implementation
    protected void notifyAMPSDoofDownloadProgress(float progress) {
        Engine.record("notifyAMPSDoofDownloadProgress", progress);
    }

    @Implementation
    protected void notifyAMPSDoofDownloadFinished() {
        Engine.record("notifyAMPSDoofDownloadFinished");
    }

    @Implementation
    protected void notifyAMPSDoofDownloadFailed(boolean isSocketException) {
        Engine.record("notifyAMPSDoofDownloadFailed", isSocketException);
    }

    @Implementation
    protected void notifyAMPSDoofInitFileSystem(String path, boolean downloaded) {
        Engine.record("notifyAMPSDoofInitFileSystem", path, downloaded);
    }

    @Implementation
    protected void notifyLoWAMPSInitFileSystem(String path) {
        Engine.record("notifyLoWAMPSInitFileSystem", path);
    }

    @Implementation
    protected void notifyLoWAMPSDownloadFinished(String path, String subDir, boolean success) {
        Engine.record("notifyLoWAMPSDownloadFinished", path, subDir, success);
    }

    @Implementation
    protected void notifyLoWAMPSDownloadFailed() {
        Engine.record("notifyLoWAMPSDownloadFailed");
    }
}
