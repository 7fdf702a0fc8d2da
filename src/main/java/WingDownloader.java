/*
 * An applet row of five buttons that starts, stops, suspends and resumes one DownloadFile worker
 * thread and reports each state change to the hosting page through JSObject calls. createGUI
 * builds the buttons on the event thread, then asks the page for the save path and for labels,
 * falling back to English labels and a disabled Start when any of those calls throws.
 * actionPerformed dispatches on each button's name, which suspend and resume swap so one button
 * toggles. A Swing timer notices a worker that ended by itself and calls finishJob.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import netscape.javascript.JSObject;

public class WingDownloader extends JApplet
  implements ActionListener {
		
	JPanel contentPane;
	JButton button_choose;
	JButton button_start;
	JButton button_stop;
	JButton button_suspend;
	JButton button_close;
	String m_chooser_path;
	/**
	 * Non-null while a run is in progress; startDownload ignores clicks while it is set.
	 */
	Thread m_workthread;
	DownloadFile m_downloadJob;
	/**
	 * True from startDownload until finishJob or stopDownload; because finishJob clears it, the
	 * timer calls finishJob once per run.
	 */
	boolean m_downloading;
	Timer m_timer;
	/**
	 * Labels from the page, kept so the suspend button can switch text without asking the page
	 * again.
	 */
	String str_app_choosedir,str_app_start,str_app_stop,str_app_suspend,str_app_resume,str_app_close;
	
	public WingDownloader() {
    }
    
	public void init() {
		try {
            // invokeAndWait makes init block until the buttons exist; exceptions from it are
            // ignored.
            SwingUtilities.invokeAndWait(new Runnable() {
            	public void run() {
                        createGUI();
                    }
				}
            );
	    }
		catch (Exception e) {
        }
	}

    private void createGUI() {
        // Create and set up the content pane.
		contentPane = new JPanel(new GridBagLayout());
		contentPane.setBackground(Color.white);
		setContentPane(contentPane);

        GridBagConstraints c1 = new GridBagConstraints();
        // All buttons share this constraint, so with relative placement they form one row, each 5
        // pixels right of its neighbour.
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.insets = new Insets(0,5,0,0);
		
        button_choose = new JButton("Choose Directory");
		button_choose.addActionListener(this);
		// The name, not the label, identifies the button in actionPerformed, so page-supplied
		// labels do not affect dispatch.
		button_choose.setName("button_choose");
        contentPane.add(button_choose, c1);
        
        button_start = new JButton("Start");
		button_start.addActionListener(this);
        button_start.setName("button_start");
        contentPane.add(button_start, c1);

        button_stop = new JButton("Stop");
		button_stop.addActionListener(this);
        button_stop.setName("button_stop");	
		// Stop and Suspend start disabled; only startDownload enables them.
		button_stop.setEnabled(false);	
        contentPane.add(button_stop, c1);
		
        button_suspend = new JButton("Suspend");
		button_suspend.addActionListener(this);
        button_suspend.setName("button_suspend");
		button_suspend.setEnabled(false);	
        contentPane.add(button_suspend, c1);
	
        button_close = new JButton("Close");
		button_close.addActionListener(this);
        button_close.setName("button_close");
        contentPane.add(button_close, c1);
		
		// Start directory for the chooser, replaced below by the page's save path when it gives
		// one.
		m_chooser_path = "/";
		m_workthread = null;
		m_downloadJob = null;
		m_downloading = false;
	
		// Polls every 500 ms for a worker that ended by itself (the page queue ran out) and resets
		// the UI through finishJob, on the event thread like the button handlers.
		m_timer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				if (m_downloading && (m_workthread==null || !m_workthread.isAlive())) {
					finishJob();	
				}
			}
	    });
		m_timer.start();
        
  		try {			
			JSObject win = JSObject.getWindow(this);		
			String path = (String)win.call("getSavePath");
			// A page answer of "none" means no save path is set, so Start stays disabled until
			// chooseFile picks one.
			if (path.trim().equalsIgnoreCase("none"))
			    button_start.setEnabled(false);          			
			else m_chooser_path = path.trim();         						  		
			
			str_app_suspend="Suspend";
			str_app_resume="Resume";
			// getAppletLabel is a page-side constructor; each label is read as a member of the
			// object it builds.
			JSObject jso = (JSObject)win.eval("new getAppletLabel();");              
			str_app_choosedir=(String)jso.getMember("str_app_choosedir");
			button_choose.setLabel(str_app_choosedir);
			str_app_start=(String)jso.getMember("str_app_start");
			button_start.setLabel(str_app_start);
			str_app_stop=(String)jso.getMember("str_app_stop");
			button_stop.setLabel(str_app_stop);
			str_app_suspend=(String)jso.getMember("str_app_suspend");
			button_suspend.setLabel(str_app_suspend);
			str_app_resume=(String)jso.getMember("str_app_resume");
			str_app_close=(String)jso.getMember("str_app_close");
			button_close.setLabel(str_app_close);			
  		}
  		catch (Exception e) {
			// Any failure here, including a page without these functions, disables Start; choosing
			// a directory can still enable it.
			button_start.setEnabled(false);	
			str_app_choosedir="Choose Directory";
			str_app_start="Start";
			str_app_stop="Stop";
			str_app_suspend="Suspend";
			str_app_resume="Resume";
			str_app_close="Close";
			button_choose.setLabel(str_app_choosedir);
			button_start.setLabel(str_app_start);
			button_stop.setLabel(str_app_stop);
			button_suspend.setLabel(str_app_suspend);
			button_close.setLabel(str_app_close);
  			e.printStackTrace();
  		}
    }
    
    /**
     * Returns the buttons to the idle state and tells the page the run is over; called by the
     * timer on the event thread.
     */
    public void finishJob() {		
		// Clearing m_workthread lets startDownload create a new worker on the next click.
		m_workthread = null;
		m_downloading = false;
		
		button_choose.setEnabled(true);
		button_start.setEnabled(true);
		button_close.setEnabled(true);
		button_stop.setEnabled(false);
		button_suspend.setEnabled(false);
		// Returns the toggle to its suspend name and label so the next run starts with Suspend.
		button_suspend.setName("button_suspend");
		button_suspend.setLabel(str_app_suspend);

		JSObject win = JSObject.getWindow(this);
		win.call("stopDownload");        
    }
    
	public void destroy() {
		// Stops the polling; the worker thread is not touched here.
		m_timer.stop();
	}
	
	public void chooseFile() {		
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setCurrentDirectory(new File(m_chooser_path));
      int returnVal = fc.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			m_chooser_path = fc.getSelectedFile().getPath();
			button_start.setEnabled(true);
			
			JSObject win = JSObject.getWindow(this);
			// The page gets the path with backslashes turned into slashes.
			win.call("setSavePath", m_chooser_path.replace("\\", "/"));
		}
	}
	
	public void startDownload() {
		try {
			if (m_workthread==null) {
				// Each run gets a fresh DownloadFile over the current chooser path, so a directory
				// chosen later applies only to the next run.
				m_downloadJob = new DownloadFile(m_chooser_path, this);
				m_workthread = new Thread(m_downloadJob);
				m_workthread.start();
	
				button_choose.setEnabled(false);
				button_close.setEnabled(false);
				button_start.setEnabled(false);
				button_stop.setEnabled(true);
				button_suspend.setEnabled(true);
				
				// Setting the flag arms the timer; if the worker ends on its own, the next tick
				// calls finishJob.
				m_downloading = true;
				
				JSObject win = JSObject.getWindow(this);
				win.call("startDownload");
			}
		}
		catch (Exception e) {
		}
	}
	
	public void stopDownload() {
		try {
			// Clearing m_workthread and m_downloading here, on the event thread where the timer
			// also runs, keeps the timer from also calling finishJob for this stop.
			if (m_workthread!=null && m_downloadJob!=null && m_workthread.isAlive()) {
				// If the worker has already ended, this branch is skipped and the timer's
				// finishJob resets the UI instead.
				m_downloadJob.stopthread(m_workthread);
				m_workthread = null;
				m_downloadJob = null;

				button_choose.setEnabled(true);
				button_close.setEnabled(true);
				button_start.setEnabled(true);
				button_stop.setEnabled(false);
				button_suspend.setEnabled(false);
				button_suspend.setName("button_suspend");
				button_suspend.setLabel(str_app_suspend);
			
				m_downloading = false;
				
				JSObject win = JSObject.getWindow(this);
				win.call("stopDownload");
			}
		}
		catch (Exception e) {
		}
	}
	
	public void suspendDownload() {
		try {
			if (m_workthread!=null) {
				// While suspended, Stop is disabled, so a stop can only follow a resume; the new
				// name routes the next click to resumeDownload.
				m_workthread.suspend();
				button_suspend.setName("button_resume");
				button_suspend.setLabel(str_app_resume);
				button_stop.setEnabled(false);
			}
		}
		catch (Exception e) {
		}
	}
	
	public void resumeDownload() {
		try {
			if (m_workthread!=null) {
				// Undoes suspendDownload's changes to the name, label and Stop button.
				m_workthread.resume();
				button_suspend.setName("button_suspend");
				button_suspend.setLabel(str_app_suspend);
				button_stop.setEnabled(true);
			}
		}
		catch (Exception e) {
		}
	}
	
    public void actionPerformed(ActionEvent e)
    {
		// The cast holds because only the five buttons register this listener; the timer has its
		// own.
		String str = ((JButton)e.getSource()).getName();
		if (str.equalsIgnoreCase("button_choose"))
			chooseFile();
		else if (str.equalsIgnoreCase("button_start"))
			startDownload();
		else if (str.equalsIgnoreCase("button_stop")) 
			stopDownload();
		else if (str.equalsIgnoreCase("button_suspend")) 
			suspendDownload(); 
		else if (str.equalsIgnoreCase("button_resume")) 
			resumeDownload(); 
		else if (str.equalsIgnoreCase("button_close")) {
  			// Closing is left to the page's closeDownloadWindow; if that call throws, the click
  			// does nothing.
  			try {			
				JSObject win = JSObject.getWindow(this);
				win.call("closeDownloadWindow");  
			}
  			catch (Exception ee) {
  			}
  		} 
    }
	
}
