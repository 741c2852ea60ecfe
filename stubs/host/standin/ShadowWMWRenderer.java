// Stand-in for the native game engine: see Engine.
package standin;

import android.content.Context;

import com.evtetec.common.WMWRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(WMWRenderer.class)
public class ShadowWMWRenderer {
    @Implementation
    protected void rendererInit(String expansionFile, String dataDir, Context context, String skuId, float density) {
        // The Context argument is not part of the record.
        Engine.record("rendererInit", expansionFile, dataDir, skuId, density);
    }

    @Implementation
    protected void rendererReloadContextData(boolean doNotShowLoadingScreen) {
        Engine.record("rendererReloadContextData", doNotShowLoadingScreen);
    }

    @Implementation
    protected void rendererResized(int width, int height) {
        Engine.record("rendererResized", width, height);
    }

    @Implementation
    protected void notifyScreenResized(int width, int height) {
        Engine.record("notifyScreenResized", width, height);
    }

    @Implementation
    protected void rendererDrawFrame() {
        Engine.record("rendererDrawFrame");
    }

    @Implementation
    protected void rendererTouchBegan(int count, float[] x, float[] y, int[] ids) {
        // Each array is cut to its first count entries before recording, so any slots past count
        // never appear in the recorded text.
        Engine.record("rendererTouchBegan", count, Arrays.copyOf(x, count), Arrays.copyOf(y, count), Arrays.copyOf(ids, count));
    }

    @Implementation
    protected void rendererTouchMoved(int count, float[] x, float[] y, float[] xLast, float[] yLast, int[] ids) {
        Engine.record("rendererTouchMoved", count, Arrays.copyOf(x, count), Arrays.copyOf(y, count),
                Arrays.copyOf(xLast, count), Arrays.copyOf(yLast, count), Arrays.copyOf(ids, count));
    }

    @Implementation
    protected void rendererTouchEnded(int count, float[] x, float[] y, int[] ids) {
        Engine.record("rendererTouchEnded", count, Arrays.copyOf(x, count), Arrays.copyOf(y, count), Arrays.copyOf(ids, count));
    }
}
