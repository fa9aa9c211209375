import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/************************************************************************
 *
 *	Communication thread of SimpleCam. While it is the applet's
 * current cThread it fetches a frame (a JPEG) from
 * http://host:port/URI, draws it into frameimg and repaints.
 * A click clears cThread and the thread ends.
 *
 ************************************************************************/

public class commThread extends Thread {

	/*
	 * Pause before the next try when the server fails
	 */
	private static final int RETRY_MS = 1000;

	private SimpleCamApplet2 applet;

	/*
	 * Component that decodes the frames and is repainted
	 */
	private Component view;

	public commThread(SimpleCamApplet2 applet, Component view) {
		this.applet = applet;
		this.view = view;
	}

	public void run() {
		SimpleCamApplet2.threadRunning = true;
		try {
			URL url = new URL("http", applet.host, applet.port, applet.uri);
			applet.statusFrame("Connecting to " + url);
			view.repaint();
			while (SimpleCamApplet2.cThread == this) {
				Image img;
				try {
					img = fetchFrame(url);
				} catch (Exception ex) {
					showStatus("Can not reach " + applet.host + ":" + applet.port);
					continue;
				}
				if (img == null) {
					showStatus("No image from " + url);
					continue;
				}
				synchronized (SimpleCamApplet2.frameimg) {
					applet.framegraphics.drawImage(img, 0, 0,
						SimpleCamApplet2.frameimg.getWidth(view),
						SimpleCamApplet2.frameimg.getHeight(view), view);
				}
				img.flush();
				view.repaint();
			}
		} catch (Exception ex) {
			applet.statusFrame(ex.toString());
			view.repaint();
		} finally {
			// a newer thread, started by a later click, keeps the flag set;
			// destroy() waits on the applet until the flag is cleared
			synchronized (applet) {
				if (SimpleCamApplet2.cThread == null)
					SimpleCamApplet2.threadRunning = false;
				applet.notifyAll();
			}
		}
	}

	/*
	 * Reads one frame; null when the answer is not a decodable image.
	 * AWT decodes the bytes in memory, as a sandboxed applet may not
	 * write the temp files that ImageIO caches to.
	 */
	private Image fetchFrame(URL url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		con.setUseCaches(false);
		byte[] data;
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = con.getInputStream()) {
				data = in.readAllBytes();
			}
		} finally {
			con.disconnect();
		}
		Image img = Toolkit.getDefaultToolkit().createImage(data);
		MediaTracker tracker = new MediaTracker(view);
		tracker.addImage(img, 0);
		tracker.waitForID(0);
		if (tracker.isErrorID(0) || img.getWidth(view) <= 0)
			return null;
		return img;
	}

	private void showStatus(String msg) throws InterruptedException {
		applet.statusFrame(msg);
		view.repaint();
		Thread.sleep(RETRY_MS);
	}
}
