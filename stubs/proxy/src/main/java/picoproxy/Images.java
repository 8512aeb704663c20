// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import org.w3c.dom.Node;

/** Image work: decoding what a page links to and re-encoding it as PNG the phone can show, sized by quality. */
public final class Images {
	/** The widest an image is shown on a page, per quality (0 low, 1 medium, 2 high). */
	static final int[] WIDTH = {80, 128, 176};

	private Images() {
	}

	/** Decodes any format javax.imageio reads (PNG, JPEG, GIF, BMP); null if it can't. */
	public static BufferedImage decode(byte[] data) {
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** The image scaled to this width, keeping its proportions. */
	public static BufferedImage scale(BufferedImage src, int width) {
		int height = Math.max(1, Math.round(src.getHeight() * (float) width / src.getWidth()));
		BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, width, height, null);
		g.dispose();
		return dst;
	}

	/** The width an image of this width gets on a page at this quality; zoom doubles it. */
	public static int pageWidth(int width, int quality, boolean zoom) {
		int w = Math.min(width, WIDTH[quality]);
		return zoom ? w * 2 : w;
	}

	public static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The frames of an animated GIF drawn onto one canvas each, with their delays (ms); null if not animated. */
	public static Animation frames(byte[] data) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			reader.setInput(in);
			int n = reader.getNumImages(true);
			if (n < 2) {
				return null;
			}
			BufferedImage first = reader.read(0);
			BufferedImage canvas = new BufferedImage(first.getWidth(), first.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Animation a = new Animation();
			for (int i = 0; i < n; i++) {
				BufferedImage frame = i == 0 ? first : reader.read(i);
				IIOMetadata meta = reader.getImageMetadata(i);
				Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
				int x = 0, y = 0, delay = 100;
				for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
					if ("ImageDescriptor".equals(c.getNodeName())) {
						x = attr(c, "imageLeftPosition");
						y = attr(c, "imageTopPosition");
					} else if ("GraphicControlExtension".equals(c.getNodeName())) {
						delay = attr(c, "delayTime") * 10;
					}
				}
				Graphics2D g = canvas.createGraphics();
				g.drawImage(frame, x, y, null);
				g.dispose();
				BufferedImage copy = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
				copy.getGraphics().drawImage(canvas, 0, 0, null);
				a.frames.add(copy);
				a.delays.add(delay);
			}
			return a;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static int attr(Node n, String name) {
		Node a = n.getAttributes().getNamedItem(name);
		return a == null ? 0 : Integer.parseInt(a.getNodeValue());
	}

	/** Frames of an animated image and how long each is shown (ms). */
	public static final class Animation {
		public final List<BufferedImage> frames = new ArrayList<>();
		public final List<Integer> delays = new ArrayList<>();
	}
}
