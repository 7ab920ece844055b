/*
 * Shows a rotatable, zoomable Earth globe in the given internal window, with a fixed location
 * marker drawn on top. The constructor lays out the panel and starts a background load of the
 * texture, taking it from the user app cache if possible and otherwise from the internet. The
 * loaded image or an error text is handed to the Swing thread. The panel projects the sphere pixel
 * by pixel, samples the texture with simple lighting, and caches the frame until the view or size
 * changes. Mouse drag and wheel handlers change the shared rotY, rotX and zoom fields and mark the
 * view dirty. Until a texture exists, only the status text is drawn.
 */
package org.renriria.nogaos.experimental.app.globe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.apps.Capability;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.api.net.InternetAccess;
import org.renriria.nogaos.api.storage.cache.UserAppCache;
import org.jspecify.annotations.Nullable;

public final class GlobeApp implements App {

	private static final Messages messages = Messages.of(GlobeApp.class);

	/**
	 * renderGlobe samples this image as equirectangular and takes its height as half its width.
	 */
	private static final String TEXTURE_URL =
			"https://eoimages.gsfc.nasa.gov/images/imagerecords/57000/57752/land_shallow_topo_2048.jpg";

	/**
	 * Key under which downloaded texture bytes are stored and later read back, so later starts can
	 * skip the download.
	 */
	private static final String CACHE_KEY = "earth";

	private final JInternalFrame window;
	private final GlobePanel globePanel;

	/** Y-axis rotation (longitude) in radians. */
	private double rotY = 0.3;
	/** X-axis rotation (latitude) in radians. */
	private double rotX = 0.0;
	/** Zoom factor: 1.0 = globe fits the panel shorter dimension. */
	private double zoom = 1.0;

	private @Nullable BufferedImage texture;
	/**
	 * Drawn by drawStatus while texture is null. It is set to null on success and replaced by the
	 * no-internet or error text.
	 */
	private @Nullable String statusMessage = messages.t("status.loading");

	public GlobeApp(final JInternalFrame window, final Apps apps) {
		this.window = window;
		this.globePanel = new GlobePanel();
		initWindow();
		loadTexture(apps);
	}

	private void initWindow() {
		window.setBounds(100, 60, 500, 520);
		window.setLayout(new BorderLayout());
		window.add(globePanel, BorderLayout.CENTER);
	}

	/**
	 * Without the INTERNET capability this returns before the cache is consulted, so texture stays
	 * null and the panel keeps showing the no-internet text.
	 */
	private void loadTexture(final Apps apps) {
		@Nullable InternetAccess internet = apps.tryRequire(Capability.INTERNET);
		if (internet == null) {
			statusMessage = messages.t("status.no_internet");
			return;
		}
		@Nullable UserAppCache cache = apps.tryRequire(Capability.UserAppCache);
		// The blocking load runs off the event thread. Both outcomes are posted with invokeLater,
		// so texture and statusMessage change only on the Swing thread, where paintComponent reads
		// them.
		var thread = new Thread(() -> {
			try {
				BufferedImage loaded = loadTextureData(internet, cache);
				javax.swing.SwingUtilities.invokeLater(() -> {
					texture = loaded;
					statusMessage = null;
					// Scaled pixels and the cached frame were built from no texture, so both must
					// be discarded before the repaint.
					globePanel.invalidateCache();
					globePanel.repaint();
				});
			} catch (IOException | InterruptedException e) {
				@Nullable String message = e.getMessage();
				String msg = (message != null) ? message : e.getClass().getSimpleName();
				javax.swing.SwingUtilities.invokeLater(() -> {
					statusMessage = messages.t("status.load_error", msg);
					globePanel.repaint();
				});
			}
		}, "globe-texture-loader");
		// As a daemon thread, a pending download does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Cached bytes are used only if ImageIO can decode them; otherwise this falls through to a
	 * fresh download. A network failure, or a download that cannot be decoded, surfaces as
	 * IOException.
	 */
	private static BufferedImage loadTextureData(final InternetAccess internet, final @Nullable UserAppCache cache) throws IOException, InterruptedException {
		if (cache != null) {
			byte @Nullable [] cached = cache.readBytes(CACHE_KEY);
			if (cached != null) {
				@Nullable BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(cached));
				if (decoded != null) return decoded;
			}
		}
		byte[] bytes = internet.getBytes(TEXTURE_URL, Map.of("User-Agent", "NoGaOS/1.0"));
		if (cache != null) {
			// A failed cache write is swallowed, so a successful download is still shown.
			try { cache.writeBytes(CACHE_KEY, bytes); } catch (RuntimeException ignored) {}
		}
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		if (img == null) throw new IOException("The texture image could not be decoded");
		return img;
	}

	// ──────────────────────────────────────────────────────────────────────────
	// Inner panel: orthographic globe rendering
	// ──────────────────────────────────────────────────────────────────────────

	private final class GlobePanel extends JPanel {

		/**
		 * Position of the previous press or drag event; each drag step rotates by the offset from
		 * it.
		 */
		private int lastMouseX, lastMouseY;

		// Render cache: globe redrawn only when view changes or panel resizes.
		private @Nullable BufferedImage renderCache;
		/**
		 * Texture resampled to cachedTexScaleW × cachedTexScaleW/2, row-major. It is kept until
		 * the needed width changes or invalidateCache clears it.
		 */
		private int @Nullable [] cachedTexPixels;
		private int cachedTexScaleW = 0;
		/**
		 * Set by the mouse handlers and invalidateCache, and cleared once paintComponent
		 * re-renders.
		 */
		private boolean viewDirty = true;
		private int cacheW, cacheH;

		private GlobePanel() {
			setBackground(Color.BLACK);
			setPreferredSize(new Dimension(480, 480));

			var mouse = new MouseAdapter() {
				@Override
				public void mousePressed(final MouseEvent e) {
					lastMouseX = e.getX();
					lastMouseY = e.getY();
				}

				@Override
				public void mouseDragged(final MouseEvent e) {
					int dx = e.getX() - lastMouseX;
					int dy = e.getY() - lastMouseY;
					// Dividing by zoom keeps motion proportional on screen: a 100 px drag turns
					// 0.8 rad at zoom 1 and 0.4 rad at zoom 2.
					rotY -= dx * 0.008 / zoom;
					rotX -= dy * 0.008 / zoom;
					// Latitude rotation is clamped to ±π/2 so the globe cannot flip over a pole.
					rotX = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, rotX));
					lastMouseX = e.getX();
					lastMouseY = e.getY();
					viewDirty = true;
					repaint();
				}

				@Override
				public void mouseWheelMoved(final MouseWheelEvent e) {
					// One wheel notch down (rotation 1) multiplies zoom by 0.9; one notch up
					// divides by 0.9. The result is clamped to 0.5–5.
					zoom *= Math.pow(0.9, e.getWheelRotation());
					zoom = Math.max(0.5, Math.min(5.0, zoom));
					viewDirty = true;
					repaint();
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			addMouseWheelListener(mouse);
		}

		private void invalidateCache() {
			viewDirty = true;
			this.cachedTexPixels = null;
			this.cachedTexScaleW = 0;
		}

		@Override
		protected void paintComponent(final Graphics graphics) {
			super.paintComponent(graphics);
			Graphics2D g = (Graphics2D) graphics;
			int w = getWidth(), h = getHeight();

			@Nullable BufferedImage tex = GlobeApp.this.texture;
			if (tex == null) {
				drawStatus(g, w, h);
				return;
			}

			@Nullable BufferedImage cached = this.renderCache;
			// The cached frame is reused only when the view is unchanged and the panel size
			// matches it.
			if (!viewDirty && cached != null && cacheW == w && cacheH == h) {
				g.drawImage(cached, 0, 0, null);
			} else {
				// The previous frame is passed so its pixel buffer can be reused when the size
				// still matches.
				BufferedImage rendered = renderGlobe(tex, w, h, cached);
				this.renderCache = rendered;
				this.cacheW = w;
				this.cacheH = h;
				viewDirty = false;
				g.drawImage(rendered, 0, 0, null);
			}

			// Coordinate marker drawn on top, not cached
			drawMarker(g, w, h, Math.toRadians(41.3874), Math.toRadians(2.1686), "Barcelona");
		}

		private void drawMarker(final Graphics2D g, final int w, final int h, final double lat, final double lon, final String label) {
			int cx = w / 2, cy = h / 2;
			// Uses the same radius formula as renderGlobe, so the marker lands on the drawn
			// sphere.
			int r = (int) (Math.min(w, h) * 0.47 * zoom);

			// Geographic → unit sphere (y up, x right, z toward viewer)
			double wy = Math.sin(lat);
			double wx = Math.cos(lat) * Math.sin(lon);
			double wz = Math.cos(lat) * Math.cos(lon);

			// Rotation Y (longitude)
			double sinY = Math.sin(rotY);
			double cosY = Math.cos(rotY);
			double sinX = Math.sin(rotX);
			double cosX = Math.cos(rotX);
			// Applies the forward rotations that renderGlobe inverts, turning world coordinates
			// into view coordinates.
			double tx = wx * cosY - wz * sinY;
			double tz = wx * sinY + wz * cosY;

			// Rotation X (latitude)
			double ey = wy * cosX + tz * sinX;
			double ez = -wy * sinX + tz * cosX;

			// A point with ez ≤ 0 is on the far hemisphere, so no marker is drawn.
			if (ez <= 0) return;

			int sx = cx + (int) (tx * r);
			int sy = cy - (int) (ey * r);

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.RED);
			g.fillOval(sx - 4, sy - 4, 8, 8);
			g.setColor(Color.WHITE);
			g.drawOval(sx - 4, sy - 4, 8, 8);
			g.setFont(Fonts.ui());
			g.drawString(label, sx + 7, sy + 5);
		}

		private void drawStatus(final Graphics2D g, final int w, final int h) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setFont(Fonts.ui());
			g.setColor(Color.WHITE);
			String msg = (statusMessage != null) ? statusMessage : "";
			FontMetrics fm = g.getFontMetrics();
			g.drawString(msg, (w - fm.stringWidth(msg)) / 2, h / 2);
		}

		private BufferedImage renderGlobe(final BufferedImage tex, final int w, final int h, final @Nullable BufferedImage reuse) {
			// Reuse is only taken for a same-sized image, which renderGlobe itself created as
			// TYPE_INT_RGB. The DataBufferInt cast below relies on that.
			BufferedImage out = (reuse != null && reuse.getWidth() == w && reuse.getHeight() == h)
					? reuse : new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int[] pixels = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();

			int cx = w / 2, cy = h / 2;
			int r = (int) (Math.min(w, h) * 0.47 * zoom);

			// Texture source scaled to the smallest power of 2 (at least 256) ≥ globe circumference,
			// without upscaling beyond the original width.
			int circumference = (int) (2 * Math.PI * r);
			int neededTexW = 256;
			while (neededTexW < circumference && neededTexW < tex.getWidth()) neededTexW *= 2;
			neededTexW = Math.min(neededTexW, tex.getWidth());
			int neededTexH = neededTexW / 2;
			var texPixels = this.cachedTexPixels;
			if (texPixels == null || neededTexW != cachedTexScaleW) {
				BufferedImage scaledTex;
				if (neededTexW == tex.getWidth()) {
					scaledTex = tex;
				} else {
					scaledTex = new BufferedImage(neededTexW, neededTexH, BufferedImage.TYPE_INT_RGB);
					Graphics2D sg = scaledTex.createGraphics();
					sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					sg.drawImage(tex, 0, 0, neededTexW, neededTexH, null);
					sg.dispose();
				}
				texPixels = scaledTex.getRGB(0, 0, neededTexW, neededTexH, null, 0, neededTexW);
				this.cachedTexPixels = texPixels;
				this.cachedTexScaleW = neededTexW;
			}
			int texW = cachedTexScaleW;
			int texH = cachedTexScaleW / 2;

			// Sun direction: normalised (0.35, 0.35, 0.87)
			double sinX = Math.sin(rotX), cosX = Math.cos(rotX);
			double sinY = Math.sin(rotY), cosY = Math.cos(rotY);
			double lx = 0.35, ly = 0.35, lz = 0.87;

			double twoPi = 2 * Math.PI;
			int bgColor = Color.BLACK.getRGB();

			for (int py = 0; py < h; py++) {
				// Negated because screen y grows downward while sphere y points up.
				double ny = -(py - cy) / (double) r;
				double ny2 = ny * ny;
				for (int px = 0; px < w; px++) {
					double nx = (px - cx) / (double) r;
					double d2 = nx * nx + ny2;
					// Pixels outside the unit disk are background.
					if (d2 > 1.0) {
						pixels[py * w + px] = bgColor;
						continue;
					}
					// Takes the front-facing root, so only the visible hemisphere is sampled.
					double nz = Math.sqrt(1.0 - d2);

					// Lambertian diffuse lighting
					double diffuse = nx * lx + ny * ly + nz * lz;
					// An ambient floor of 0.12 keeps the side facing away from the light dimly
					// visible.
					double brightness = 0.12 + 0.88 * Math.max(0, diffuse);

					// Inverse view rotation: undo Rx then Ry to get world space
					double ry = ny * cosX - nz * sinX;
					double rz = ny * sinX + nz * cosX;
					double rx = nx * cosY + rz * sinY;
					rz = -nx * sinY + rz * cosY;

					// Geographic coordinates from unit sphere position
					double lat = Math.asin(Math.max(-1.0, Math.min(1.0, ry)));
					double lon = Math.atan2(rx, rz);

					// Map lat/lon to equirectangular texture UV
					int tx = (int) ((lon / twoPi + 0.5) * texW);
					int ty = (int) ((0.5 - lat / Math.PI) * texH);
					// Wraps longitude: lon = π gives tx = texW, which becomes 0. Negative values
					// wrap to the right edge.
					tx = ((tx % texW) + texW) % texW;
					ty = Math.max(0, Math.min(texH - 1, ty));

					int rgb = texPixels[ty * texW + tx];
					int red   = (int) (((rgb >> 16) & 0xFF) * brightness);
					int green = (int) (((rgb >>  8) & 0xFF) * brightness);
					int blue  = (int) ((rgb         & 0xFF) * brightness);
					// Brightness stays about 1 or below, so each scaled channel remains within
					// 0–255.
					pixels[py * w + px] = (red << 16) | (green << 8) | blue;
				}
			}
			return out;
		}
	}

	@Override
	public List<AppMenu> menus() {
		return List.of();
	}
}
