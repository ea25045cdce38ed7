/*
 * Reads a WMS server's capabilities, then keeps one map image for the plot's current view.
 * connect() sends GetCapabilities and parses the XML reply with external entities and DTD loading
 * switched off. readLayers walks the Layer elements recursively into the capabilities table and
 * records the keys of named layers in order. draw compares the plot's view with imageBox and, when
 * they differ and no request is pending, calls fetch. fetch builds a GetMap request for the
 * enabled layers and runs it on a pool thread. That thread adjusts the pixels, sets imageBox and
 * then image, and asks the plot to redraw. refresh() clears image so the next draw fetches again.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import nxm.sys.lib.Table;

/**
 * A map layer read from a Web Map Service (WMS): the layers the server offers are read from its
 * capabilities, the enabled ones are fetched as one image for the view of the plot (in
 * longitude and latitude), and the image is drawn under the other layers.
 * <p>
 * The capabilities are kept as a table: LOCAL_LAYERS holds the layers of the server by number,
 * each with NAME, TITLE, ABSTRACT, IDENTIFIER, EX_GEOGRAPHICBOUNDINGBOX, LOCAL_STYLES, and the
 * local settings LOCAL_ENABLED, LOCAL_STYLE and LOCAL_CRS, and its own LOCAL_LAYERS. A layer is
 * found by its key, the path of numbers such as LOCAL_LAYERS.1.LOCAL_LAYERS.3.
 */
public class LayerWMS extends Layer
{
	/**
	 * Base address; request parameters are appended after "&" when it already has a query part,
	 * otherwise after "?".
	 */
	private String url;
	private String version = "1.3.0";
	private String format = "image/png";
	private Table capabilities;
	/**
	 * Keys of the layers that have a NAME, in drawing order; unnamed layers stay in the table but
	 * are never requested.
	 */
	private final List<String> order = new ArrayList<>();
	private boolean connected, transparent = true, greyscale, debug;
	/**
	 * downloadThreads is the size of the pool that the next fetch creates when no pool exists.
	 */
	private int brightness = 50, contrast = 50, downloadThreads = 2;
	private Color bgColor = Color.black;
	private String status = "Not connected";
	/**
	 * Volatile because the pool thread writes it and draw reads it on another thread.
	 */
	private volatile BufferedImage image;
	/**
	 * View {x1, x2, y1, y2} that image was fetched for; draw reuses image only when the current
	 * view equals it exactly.
	 */
	private double[] imageBox;
	/**
	 * True from submit until the download task ends, so draw starts no new fetch while one is
	 * pending.
	 */
	private volatile boolean loading;
	private ExecutorService pool;
	private JFrame configFrame;

	public LayerWMS()
	{
		super("WMS");
		scaleable = 0;
		name = "WMS";
	}

	/** Sets the address of the server and reads its capabilities. */
	public void setURL(String url)
	{
		this.url = url;
		connect();
	}

	public String getURL() { return url; }

	/** Reads the capabilities of the server. @return true if connected */
	public synchronized boolean connect()
	{
		// Cleared first so that a failed read leaves the layer undrawn, because draw returns while
		// not connected.
		connected = false;
		if (url == null || url.length() == 0) { status = "No URL"; return false; }
		try {
			String req = url + (url.contains("?") ? "&" : "?") + "SERVICE=WMS&REQUEST=GetCapabilities&VERSION=" + version;
			HttpURLConnection c = (HttpURLConnection) new URL(req).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			try (InputStream in = c.getInputStream()) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// These settings stop the parser from loading external entities or DTDs named by
				// the server's document.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setXIncludeAware(false);
				dbf.setExpandEntityReferences(false);
				Document doc = dbf.newDocumentBuilder().parse(in);
				// The table and order are rebuilt on each connect, so every layer starts again
				// disabled with an empty style.
				capabilities = new Table();
				capabilities.put("LOCAL_LAYERS", new Table());
				order.clear();
				NodeList caps = doc.getElementsByTagName("Capability");
				// Only the first Capability element is read; without one the layer still connects,
				// with 0 layers.
				if (caps.getLength() > 0) readLayers((Element) caps.item(0), capabilities, "LOCAL_LAYERS");
			}
			connected = true;
			status = "Connected to " + url + " (" + order.size() + " layers)";
		} catch (Exception e) {
			status = "Cannot connect to " + url + ": " + e.getMessage();
			warning("LayerWMS: " + status);
		}
		return connected;
	}

	/**
	 * Numbers the Layer children of parent 1, 2, ... in document order and recurses into each one.
	 * For example, the second Layer inside the first top-level Layer gets the key
	 * LOCAL_LAYERS.1.LOCAL_LAYERS.2.
	 */
	private void readLayers(Element parent, Table into, String prefix)
	{
		Table layers = into.getTable("LOCAL_LAYERS");
		if (layers == null) { layers = new Table(); into.put("LOCAL_LAYERS", layers); }
		int n = 0;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element) || !"Layer".equals(localName(c))) continue;
			Element e = (Element) c;
			n++;
			String key = prefix + "." + n;
			Table t = new Table();
			t.put("NAME", childText(e, "Name"));
			t.put("TITLE", childText(e, "Title"));
			t.put("ABSTRACT", childText(e, "Abstract"));
			// Taken from the count of named layers so far, zero-padded: after three named layers
			// the next gets "0004".
			t.put("IDENTIFIER", String.format("%04d", order.size() + 1));
			t.put("LOCAL_ENABLED", Boolean.FALSE);
			t.put("LOCAL_CRS", "CRS:84");
			Table styles = new Table();
			for (Node s = e.getFirstChild(); s != null; s = s.getNextSibling())
				if (s instanceof Element && "Style".equals(localName(s))) {
					String sn = childText((Element) s, "Name");
					if (sn != null) styles.put(sn, childText((Element) s, "Title"));
				}
			t.put("LOCAL_STYLES", styles);
			t.put("LOCAL_STYLE", "");
			// If there are several bounding boxes, the last one wins; values stay text, and a
			// missing bound is null.
			for (Node b = e.getFirstChild(); b != null; b = b.getNextSibling())
				if (b instanceof Element && "EX_GeographicBoundingBox".equals(localName(b))) {
					Table bb = new Table();
					for (String k : new String[]{"westBoundLongitude", "eastBoundLongitude", "southBoundLatitude", "northBoundLatitude"})
						bb.put(k.toUpperCase(), childText((Element) b, k));
					t.put("EX_GEOGRAPHICBOUNDINGBOX", bb);
				}
			layers.put(Integer.toString(n), t);
			// The parent is added before the recursion, so it precedes its children in order.
			if (t.getS("NAME", null) != null) order.add(key);
			readLayers(e, t, key + ".LOCAL_LAYERS");
		}
	}

	/**
	 * A parser that is not namespace-aware returns null from getLocalName, so the node name is
	 * used and any prefix is cut: "wms:Layer" gives "Layer".
	 */
	private static String localName(Node n)
	{
		String s = n.getLocalName();
		if (s == null) s = n.getNodeName();
		int i = s.indexOf(':');
		return (i >= 0) ? s.substring(i + 1) : s;
	}

	/**
	 * Looks only at direct children and returns the trimmed text of the first match, or null.
	 */
	private static String childText(Element e, String tag)
	{
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && tag.equals(localName(c))) return c.getTextContent().trim();
		return null;
	}

	public boolean isConnected() { return connected; }

	public String getStatus() { return status; }

	/** @return the capabilities table (the layers under LOCAL_LAYERS) */
	public Table getAllLayersTable() { return capabilities; }

	/** @return the named layers in drawing order (first drawn first) */
	public synchronized List<Table> getAllLayersList()
	{
		List<Table> list = new ArrayList<>();
		for (String k : order) {
			Table t = getAvailableLayer(k);
			if (t != null) list.add(t);
		}
		return list;
	}

	/** @return the layer with key (LOCAL_LAYERS.1.LOCAL_LAYERS.2 ...), or null */
	public Table getAvailableLayer(String key)
	{
		if (capabilities == null || key == null) return null;
		String[] parts = key.split("\\.");
		Table t = capabilities;
		// Parts are read in pairs, a table name then a number: for "LOCAL_LAYERS.1.LOCAL_LAYERS.3"
		// it takes child 1 and then its child 3. A key with an odd number of parts returns null.
		for (int i = 0; i < parts.length && t != null; i += 2) {
			Table layers = t.getTable(parts[i]);
			if (layers == null || i + 1 >= parts.length) return null;
			t = layers.getTable(parts[i + 1]);
		}
		return t;
	}

	/** @return the key of the layer with that name, or null */
	public synchronized String findLayerKey(String name)
	{
		for (String k : order) {
			Table t = getAvailableLayer(k);
			if (t != null && name != null && name.equals(t.getS("NAME", null))) return k;
		}
		return null;
	}

	/** @return the layer with that name, or null */
	public Table findAvailableLayer(String name)
	{
		String k = findLayerKey(name);
		return (k == null) ? null : getAvailableLayer(k);
	}

	/** Moves the named layer to position index of the drawing order. @return true if moved */
	public synchronized boolean moveAvailableLayer(String name, int index)
	{
		String k = findLayerKey(name);
		if (k == null) return false;
		int from = order.indexOf(k);
		// The index is clamped into the list, so 10 with four layers becomes 3; the name was
		// found, so the list is not empty.
		index = Math.max(0, Math.min(order.size() - 1, index));
		if (from == index) return false;
		order.remove(from);
		order.add(index, k);
		refresh();
		return true;
	}

	/** @return the settings of the layer as a table */
	public Table getConfig()
	{
		Table t = new Table();
		t.put("URL", url);
		t.put("VERSION", version);
		t.put("FORMAT", format);
		t.put("TRANSPARENT", transparent);
		t.put("BGCOLOR", getBgColor());
		t.put("BRIGHTNESS", brightness);
		t.put("CONTRAST", contrast);
		t.put("GREYSCALE", greyscale);
		t.put("THREADS", downloadThreads);
		return t;
	}

	public String getBgColor() { return MColor.toString(bgColor); }
	public void setBgColor(Color c) { if (c != null) { bgColor = c; refresh(); } }
	public int getBrightness() { return brightness; }
	public void setBrightness(int v) { brightness = v; refresh(); }
	public int getContrast() { return contrast; }
	public void setContrast(int v) { contrast = v; refresh(); }
	public boolean getTransparent() { return transparent; }
	public void setTransparent(boolean v) { transparent = v; refresh(); }
	public boolean getGreyscale() { return greyscale; }
	public void setGreyscale(boolean v) { greyscale = v; refresh(); }
	public boolean getDebug() { return debug; }
	public void setDebug(boolean v) { debug = v; }
	public int getDownloadThreads() { return downloadThreads; }
	/**
	 * Dropping the pool reference makes the next fetch create a pool with the new thread count.
	 */
	public void setDownloadThreads(int n) { downloadThreads = Math.max(1, n); pool = null; }

	/** Shows or hides the configuration window of the layer. */
	public void setConfigPanelVisible(boolean state)
	{
		if (state) {
			if (configFrame == null) {
				configFrame = new JFrame("WMS " + (url == null ? "" : url));
				configFrame.getContentPane().add(new LayerWmsConfig(this));
				configFrame.pack();
			}
			configFrame.setVisible(true);
		} else if (configFrame != null) {
			configFrame.setVisible(false);
		}
	}

	@Override
	public void configure()
	{
		setConfigPanelVisible(true);
	}

	/** Fetches the map again for the current view. */
	@Override
	public void refresh()
	{
		// Clearing the image makes the next draw fetch again, even for an unchanged view.
		image = null;
		super.refresh();
	}

	@Override
	public void findRange()
	{
		// The range is always the whole world in longitude and latitude.
		x1 = -180; x2 = 180; y1 = -90; y2 = 90; z1 = 0; z2 = 1;
		a1 = y1; a2 = y2;
	}

	@Override
	public int getDefaultView()
	{
		return 11;
	}

	@Override
	public void draw(int mode)
	{
		super.draw(mode);
		if (MP == null || !connected) return;
		// View box in longitude (rx1, rx2) and latitude (ry1, ry2), in the same order as imageBox.
		double[] box = {MP.rx1, MP.rx2, MP.ry1, MP.ry2};
		BufferedImage img = image;
		if (img != null && java.util.Arrays.equals(box, imageBox)) {
			MP.drawImage(img, box[3], box[2], box[1], box[0]);
			return;
		}
		// Size in pixels of the plot area, at least 1 each way.
		if (!loading) fetch(box, Math.max(1, MP.ix21), Math.max(1, MP.iy21));
		// While the new map loads, the previous image is drawn at the box it was fetched for, so
		// it stays in place.
		if (img != null) MP.drawImage(img, imageBox[3], imageBox[2], imageBox[1], imageBox[0]);
	}

	private synchronized void fetch(final double[] box, final int w, final int h)
	{
		// Styles are joined like names, with an empty style keeping its slot, so STYLES lines up
		// with LAYERS: two layers without styles give ",".
		StringBuilder names = new StringBuilder(), styles = new StringBuilder();
		for (Table t : getAllLayersList()) {
			if (!t.getState("LOCAL_ENABLED")) continue;
			if (names.length() > 0) { names.append(','); styles.append(','); }
			names.append(t.getS("NAME"));
			styles.append(t.getS("LOCAL_STYLE", ""));
		}
		// With no layer enabled, nothing is requested and loading stays false.
		if (names.length() == 0 || url == null) return;
		// BBOX is sent as min lon, min lat, max lon, max lat (box 0, 2, 1, 3); BGCOLOR drops the
		// alpha, so black gives 0x000000.
		final String req = url + (url.contains("?") ? "&" : "?") + "SERVICE=WMS&REQUEST=GetMap&VERSION=" + version
			+ "&LAYERS=" + enc(names.toString()) + "&STYLES=" + enc(styles.toString())
			+ "&CRS=CRS:84&BBOX=" + box[0] + "," + box[2] + "," + box[1] + "," + box[3]
			+ "&WIDTH=" + w + "&HEIGHT=" + h + "&FORMAT=" + enc(format)
			+ "&TRANSPARENT=" + (transparent ? "TRUE" : "FALSE")
			+ "&BGCOLOR=0x" + String.format("%06X", bgColor.getRGB() & 0xffffff);
		// Daemon threads do not keep the JVM running after the plot closes.
		if (pool == null) pool = Executors.newFixedThreadPool(downloadThreads, r -> {
			Thread t = new Thread(r, "LayerWMS");
			t.setDaemon(true);
			return t;
		});
		loading = true;
		pool.submit(() -> {
			try {
				if (debug) warning("LayerWMS: " + req);
				URLConnection conn = new URL(req).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				BufferedImage im;
				try (InputStream in = conn.getInputStream()) {
					im = ImageIO.read(in);
				}
				if (im != null) {
					// Brightness and contrast are read once so the whole image uses the same
					// values.
					int b = brightness, c = contrast;
					for (int y = 0; y < im.getHeight(); y++)
						for (int x = 0; x < im.getWidth(); x++)
							im.setRGB(x, y, MColor.adjustColor(im.getRGB(x, y), c, b, -1, greyscale));
					// imageBox is set before the volatile image, so a draw that sees the new image
					// also sees its box.
					imageBox = box.clone();
					image = im;
					status = "Map " + w + "x" + h;
					if (MP != null) MP.refresh();
				}
			} catch (Exception e) {
				// On failure the old image stays; only the status reports the error.
				status = "Map request failed: " + e.getMessage();
			} finally {
				// Clearing loading in finally lets a later draw try again after a failure.
				loading = false;
			}
		});
	}

	/**
	 * Form-encodes as UTF-8, so the commas between layer names become %2C.
	 */
	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Override
	public void close()
	{
		// shutdownNow interrupts a download in progress.
		if (pool != null) pool.shutdownNow();
		if (configFrame != null) configFrame.dispose();
		super.close();
	}
}
