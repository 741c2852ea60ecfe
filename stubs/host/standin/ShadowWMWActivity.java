// Stand-in for the native game engine: see Engine. With no text tables, a localized text is its key.
package standin;

import com.evtetec.common.WMWActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WMWActivity.class)
public class ShadowWMWActivity extends ShadowBaseActivity {
    @Implementation
    protected String getLocalizedText(String key) {
        Engine.record("getLocalizedText", key);
        return key;
    }

    @Implementation
    protected void pauseAudio() {
        Engine.record("pauseAudio");
    }

    @Implementation
    protected void resumeAudio() {
        Engine.record("resumeAudio");
    }
}
