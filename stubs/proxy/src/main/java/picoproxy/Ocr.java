// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/** Text recognition through the `tesseract` command (Debian's tesseract-ocr). */
public final class Ocr {
	/** The client's "Document language" names and tesseract's codes for them (3.5 writes "Jaspanese"). */
	static final Map<String, String> LANGUAGES = Map.ofEntries(Map.entry("Bulgarian", "bul"),
			Map.entry("Chinese (Traditional)", "chi_tra"), Map.entry("Chinese (Simplified)", "chi_sim"),
			Map.entry("Czech", "ces"), Map.entry("Danish", "dan"), Map.entry("Dutch", "nld"),
			Map.entry("English", "eng"), Map.entry("Finnish", "fin"), Map.entry("French", "fra"),
			Map.entry("German", "deu"), Map.entry("Greek", "ell"), Map.entry("Hungarian", "hun"),
			Map.entry("Indonesian", "ind"), Map.entry("Italian", "ita"), Map.entry("Japanese", "jpn"),
			Map.entry("Jaspanese", "jpn"), Map.entry("Korean", "kor"), Map.entry("Latvian", "lav"),
			Map.entry("Norwegian", "nor"), Map.entry("Polish", "pol"), Map.entry("Portuguese", "por"),
			Map.entry("Romanian", "ron"), Map.entry("Russian", "rus"), Map.entry("Slovakian", "slk"),
			Map.entry("Slovenian", "slv"), Map.entry("Spanish", "spa"), Map.entry("Swedish", "swe"),
			Map.entry("Turkish", "tur"), Map.entry("Ukranian", "ukr"), Map.entry("Vietnamese", "vie"));

	private Ocr() {
	}

	/** The languages tesseract has data for here. */
	static Set<String> installed() throws ProxyException {
		Set<String> langs = new HashSet<>();
		for (String line : run(new String[] {"tesseract", "--list-langs"}).split("\n")) {
			langs.add(line.trim());
		}
		return langs;
	}

	/** The result of recognition: the text, and the language used when the one asked for is missing. */
	public record Result(String text, String fallback) {
	}

	/** Recognises the text of the image in the named language (English when that one isn't installed). */
	public static Result read(BufferedImage image, String language) throws ProxyException {
		String code = LANGUAGES.getOrDefault(language, "eng");
		String fallback = null;
		if (!installed().contains(code)) {
			fallback = "English";
			code = "eng";
		}
		// small images read better enlarged
		int factor = Math.max(1, Math.min(4, 1000 / Math.max(1, image.getWidth())));
		BufferedImage big = factor > 1 ? Images.scale(image, image.getWidth() * factor) : image;
		File file = null;
		try {
			BufferedImage rgb = new BufferedImage(big.getWidth(), big.getHeight(), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = rgb.createGraphics();
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, big.getWidth(), big.getHeight());
			g.drawImage(big, 0, 0, null);
			g.dispose();
			file = File.createTempFile("pico-ocr", ".png");
			ImageIO.write(rgb, "png", file);
			return new Result(run(new String[] {"tesseract", file.getPath(), "stdout", "-l", code}).trim(), fallback);
		} catch (IOException e) {
			throw new ProxyException("OCR failed: " + e.getMessage(), e);
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	private static String run(String[] command) throws ProxyException {
		try {
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			byte[] out = p.getInputStream().readAllBytes();
			if (!p.waitFor(120, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				throw new ProxyException("OCR took too long");
			}
			return new String(out, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ProxyException("OCR is not available on this server (tesseract: " + e.getMessage() + ")", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProxyException("OCR was interrupted");
		}
	}
}
