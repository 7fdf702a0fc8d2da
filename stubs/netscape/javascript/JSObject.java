// Stand-in for the browser's Java-to-JavaScript bridge, which only a browser's Java plug-in had:
// a page (such as stubs/AppletPage) registers itself as an applet's window and answers its calls.
package netscape.javascript;

import java.applet.Applet;
import java.util.IdentityHashMap;
import java.util.Map;

public abstract class JSObject {
	private static final Map<Applet, JSObject> windows = new IdentityHashMap<Applet, JSObject>();

	public abstract Object call(String methodName, Object... args);

	public abstract Object eval(String script);

	public abstract Object getMember(String name);

	/** Returns the window of the page that hosts the applet, or null when no page hosts it. */
	public static JSObject getWindow(Applet applet) {
		synchronized (windows) {
			return windows.get(applet);
		}
	}

	/** Called by the hosting page to register its window for the applet it embeds. */
	public static void setWindow(Applet applet, JSObject window) {
		// The public JSObject has no setWindow; pages register here.
		synchronized (windows) {
			windows.put(applet, window);
		}
	}
}
