// Stand-in for the browser page that embeds the applet: it creates the applet as the page's applet
// tag would, hosts it in a window and answers its JavaScript calls through the JSObject stand-in,
// printing each call on one line. Start: AppletPage <applet class> <save folder or none> [<name> <url>]...
import java.applet.Applet;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class AppletPage extends JSObject {
	private String savePath;
	private final Deque<String[]> queue = new ArrayDeque<String[]>();
	private JFrame frame;

	/** queue holds pairs of file name and URL, in the order they are to be downloaded. */
	public AppletPage(String savePath, String... queue) {
		this.savePath = savePath;
		for (int i = 0; i + 1 < queue.length; i += 2)
			this.queue.add(new String[] {queue[i], queue[i + 1]});
	}

	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		new AppletPage(args[1], Arrays.copyOfRange(args, 2, args.length)).show(applet);
	}

	/** Registers this page as the applet's window, puts the applet in a frame, starts it and shows it. */
	public void show(Applet applet) {
		JSObject.setWindow(applet, this);
		frame = new JFrame(applet.getClass().getName());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
	}

	public synchronized Object call(String method, Object... args) {
		Object result = null;
		String note = "";
		if (method.equals("getSavePath")) {
			result = savePath;
		} else if (method.equals("setSavePath")) {
			savePath = (String) args[0];
		} else if (method.equals("pushDownloadFile")) {
			result = queue.isEmpty() ? "none" : queue.peek()[0];
		} else if (method.equals("pushDownloadURL")) {
			result = queue.isEmpty() ? "none" : queue.peek()[1];
		} else if (method.equals("checkDownloadError")) {
			boolean empty = ((Number) args[1]).longValue() == 0;
			result = empty ? "0" : "1";
			note = empty ? " (skipped: empty file)" : "";
		} else if (method.equals("showDownloadProgress")) {
			note = " (progress: " + args[0] + " of " + args[1] + " bytes)";
		} else if (method.equals("startDownload")) {
			note = " (downloading)";
		} else if (method.equals("stopDownload")) {
			note = " (stopped)";
		} else if (!method.equals("closeDownloadWindow")) {
			throw new UnsupportedOperationException("the page has no function " + method);
		}
		System.out.println("page: " + method + Arrays.toString(args) + " -> " + result + note);
		if (method.equals("closeDownloadWindow")) {
			frame.dispose();
			System.exit(0);
		}
		return result;
	}

	public synchronized Object eval(String script) {
		System.out.println("page: eval " + script);
		if (script.equals("new getAppletLabel();"))
			return new Labels();
		if (script.equals("popDownloadFile()")) {
			queue.poll();
			return null;
		}
		// Any script but these two throws here, whereas a browser page would run it as JavaScript.
		throw new UnsupportedOperationException("the page cannot run " + script);
	}

	/**
	 * Every member lookup throws here, whereas a browser window has members such as document.
	 */
	public Object getMember(String name) {
		throw new UnsupportedOperationException("the page has no member " + name);
	}

	/** The object that the page's getAppletLabel() makes: the page's own button labels. */
	static class Labels extends JSObject {
		private final Map<String, String> labels = new HashMap<String, String>();

		Labels() {
			labels.put("str_app_choosedir", "Save Into...");
			labels.put("str_app_start", "Download");
			labels.put("str_app_stop", "Cancel");
			labels.put("str_app_suspend", "Pause");
			labels.put("str_app_resume", "Continue");
			labels.put("str_app_close", "Quit");
		}

		public Object getMember(String name) {
			return labels.get(name);
		}

		public Object call(String method, Object... args) {
			throw new UnsupportedOperationException(method);
		}

		public Object eval(String script) {
			throw new UnsupportedOperationException(script);
		}
	}
}
