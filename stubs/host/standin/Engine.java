// Stand-in for the native game engine under Robolectric. The app's classes are instrumented
// (robolectric.properties), so their native methods do nothing; the shadows beside this class take
// those calls instead and record each one here, as "name(arg, ...)", in the order they came.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine {
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            call.append(i == 0 ? "" : ", ");
            call.append(arg instanceof float[] ? Arrays.toString((float[]) arg)
                    : arg instanceof int[] ? Arrays.toString((int[]) arg) : String.valueOf(arg));
        }
        calls.add(call.append(')').toString());
    }

    /** Calls whose text starts with the given name. */
    public static List<String> named(String name) {
        List<String> found = new CopyOnWriteArrayList<String>();
        for (String call : calls) {
            if (call.startsWith(name + "(")) {
                found.add(call);
            }
        }
        return found;
    }
}
