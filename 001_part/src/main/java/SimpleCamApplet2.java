import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

/************************************************************************
 *
 *	SimpleCam is a simple webcam viewer. The applet
 * connects to the server by host and URI using the
 * port number set in the html <APPLET> tag. Clicking
 * anywhere in the applet frame starts or stops the
 * communication thread.
 *
 ************************************************************************/

public class SimpleCamApplet2 extends Applet
	implements MouseListener {

	/*
	 * frameimg is the frame to draw. The object is
	 * a volatile since the commThread will need to 
	 * change it often
	 */
	public static volatile Image frameimg = null;
	
	/*
	 * framegraphics is simply an object of frameimg.getGraphics(),
	 * used to draw into the frame buffer that paint()
	 * copies to the applet.
	 */
	public Graphics framegraphics = null;

	/*
	 * Port for server connection
	 */
	public int port;

	/*
	 * Host name for server connection
	 */
	public String host;

	/*
	 * URI for server location
	 */
	public String uri;

	/*
	 * Communication thread for the server connection
	 */
	public static volatile commThread cThread = null;

	/*
	 * Internal flag for communication
	 */
	public static volatile boolean threadRunning = false;

	/*
	 *FPS variables
	 */
	private int fps = 0;
	private int framecount = 0;
	private long starttime;

	public URL codebase;
	/**
	 * Initializes the applet SimpleCam
	 */
	public void init() {
		initComponents();
		codebase = getCodeBase();

		getParams();

		addMouseListener(this);

		frameimg = createImage(getSize().width, getSize().height);
		framegraphics = frameimg.getGraphics();
		starttime = System.currentTimeMillis();
	}

	/**
	 * This method is called from within the init() method to
	 * initialize the form.
	 */
	private void initComponents() {
		setLayout(new BorderLayout());
	}

	public synchronized void destroy() {
		try {
			while (threadRunning)
				wait();
		} catch (Exception ex) {
		}
	}

	public void paint(Graphics g) {
		if (frameimg != null)
			g.drawImage(frameimg, 0, 0, getSize().width, getSize().height, this);
	}

	/**
	 * Overriding update skips AWT's default background clear, so each repaint draws the buffered
	 * frame straight over the old one without flicker.
	 */
	public void update(Graphics g) {
		long currtime = System.currentTimeMillis();
		
		paint(g);

		// Once a second or more has passed, fps takes the frames counted in that window.
		if (currtime - starttime >= 1000) {
			fps = framecount;
			framecount = 0;
			starttime = currtime;
		}

		// Counted after any reset, so the call that closes a window counts toward the next one.
		framecount++;
	}

	public void start() {
		startCommThread();
	}

	public void stop() {
		stopCommThread();
	}

	private void startCommThread() {
		if (cThread == null) {
			cThread = new commThread(this,this);
			cThread.start();
		}
	}

	private void stopCommThread() {
		if (cThread != null) {
			cThread = null;
		}
	}

	public synchronized void statusFrame(String msg) {
		// Clears the whole shared buffer before drawing the message; needs init to have created
		// frameimg and framegraphics.
		synchronized (frameimg) {
			framegraphics.setColor(Color.black);
			framegraphics.fillRect(0,0,frameimg.getWidth(this),frameimg.getHeight(this));
			framegraphics.setColor(Color.white);
			framegraphics.drawString(msg,10,20);
		}
	}

	private void getParams() {
		try {
			// parseInt throws on a missing (null) or non-numeric value, so either case falls back
			// to port 80.
			port = Integer.parseInt(getParameter("port"));
		} catch (Exception ex) {
			port = 80;
			System.out.println("PORT set to default, " + port);
		}
								
		try{
			host = getParameter("host");
			// a missing parameter falls back to the default
			if (host == null)
				throw new IllegalArgumentException("host");
		} catch (Exception ex) {
			host = "localhost";
			System.out.println("HOST set to default, " + host);
		}

		try {
			uri = getParameter("URI");
			if (uri == null)
				throw new IllegalArgumentException("URI");
		} catch (Exception ex) {
			uri = "/video";
			System.out.println("URI set to default, " + uri);
		}
	}

	public void mouseClicked(MouseEvent e) {
   }

	public void mouseEntered(MouseEvent e) {
   }

	public void mouseExited(MouseEvent e) {
   }

	public void mousePressed(MouseEvent e) {
   }

	public void mouseReleased(MouseEvent e) {
		// Each release toggles: a null reference starts a new thread, otherwise the reference is
		// cleared so the next click starts another.
		if (cThread == null)
			startCommThread();
		else
			stopCommThread();
	}
}
