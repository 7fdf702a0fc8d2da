/*
 * Pulls file name and URL pairs from the hosting page one at a time and saves each download into a
 * fixed directory. run loops until the page returns "none" for both or m_stoped is set, checks
 * each size with the page, streams through a 2048-byte buffer into the file resolveTarget locates,
 * and reports progress. stopthread, called from another thread, sets the shared flag, closes the
 * shared streams and stops the worker.
 */
import java.applet.Applet;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import netscape.javascript.JSObject;

class DownloadFile implements Runnable {
	String m_remoteURL = "";
	String m_fileName = "";
	String m_filePath;
	long m_downloaded;
	long m_fileSize;
	boolean m_suspended;
	InputStream m_input;
	FileOutputStream m_output;
	Applet m_applet;
	/**
	 * Volatile because stopthread writes it from another thread while run reads it.
	 */
	private volatile boolean m_stoped;
	
	public DownloadFile(String filePath, Applet applet) {
		m_filePath = filePath;
		m_applet=applet;
		m_downloaded = 0;
		m_fileSize = 0;       
		m_input = null;
		m_output = null;
		m_stoped = false;
    }

    public void stopthread(Thread mythread) {
		m_stoped=true;
		try {
			if (m_input!=null) { m_input.close(); m_input = null; }
			if (m_output!=null) { m_output.close(); m_output = null; }
		}
		catch (IOException ioe) {
		}
		mythread.stop();
	}

	private File resolveTarget(String name) throws IOException {
		// Canonical paths resolve .. and links, so a name "../x" under /save becomes /x and fails
		// the prefix test below.
		String base = new File(m_filePath + "/").getCanonicalPath();
		File target = new File(m_filePath + "/" + name).getCanonicalFile();
		// The trailing separator keeps a sibling such as /saves2 from matching base /save.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("File name outside of save directory: " + name);
		}
		return target;
	}

	public void run() {
		byte[] buffer = new byte[2048];
		
		while (!m_stoped) {
  			JSObject win = JSObject.getWindow(m_applet);
  			m_fileName = (String) win.call("pushDownloadFile");
  			m_remoteURL = (String) win.call("pushDownloadURL");

			if (m_fileName.equalsIgnoreCase("none") && m_remoteURL.equalsIgnoreCase("none"))
			    return;
			
			try {
				URL url = new URL(m_remoteURL);
				URLConnection connection = url.openConnection();
				m_fileSize = connection.getContentLength();        
				// A "0" from the page skips this file; the finally block still runs and pops it.
				if ("0".equals((String)win.call("checkDownloadError", m_fileName, m_fileSize))) {
  				    continue;
				}
				
				// Open the stream from the URL
				m_input = connection.getInputStream();
				
				// Open local file for writing
				m_output = new FileOutputStream(resolveTarget(m_fileName));

				// Read from server into buffer, writing into file
				int size;
				int downloadedSinceProgress = 0;
				long downloaded = 0;
				while ((size = m_input.read(buffer)) != -1) {
					if (m_stoped) break;
					m_downloaded = m_downloaded + size;
					downloaded = downloaded + size;
					downloadedSinceProgress = downloadedSinceProgress + size;
					m_output.write(buffer, 0, size);
					
					// progress bar to show downloading process
					if (downloadedSinceProgress > 61440) {
						win.call("showDownloadProgress", downloaded, m_fileSize);
						downloadedSinceProgress = 0;
					}
				}
			}
			catch (FileNotFoundException fe){
				fe.printStackTrace();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (m_input!=null) { m_input.close(); m_input = null; }
					if (m_output!=null) { m_output.close(); m_output = null; }
				}
				catch (IOException ioe) {
				}
				// Runs for success, skip and failure alike, so each fetched pair is popped once.
				win.eval("popDownloadFile()");
			}
		}
	}
	
}
