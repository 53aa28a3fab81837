import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text font with no glyph art: it draws with one of the phone's fonts, enlarged.
 *
 * File format, UTF-8 text; lines starting with '#' are comments. The first other line is the
 * character set, exactly as written (the name editor steps through it). The next is six
 * integers "face style size scale colour spacing": the phone font (Font.FACE_*, Font.STYLE_*,
 * Font.SIZE_* values), the enlargement in percent, the colour as a decimal 0xRRGGBB value and
 * the extra space after each character in the phone font's pixels. ascent and descent are
 * the phone font's, enlarged.
 */
public final class BitmapFont {
    char[] chars;
    int spacing;
    int ascent;
    int descent;
    Font font;
    int scale;
    int color;

    BitmapFont(byte[] data, int flags) {
        Vector text = Draw.lines(data);
        Vector used = new Vector();
        for (int i = 0; i < text.size(); i++) {
            String line = (String) text.elementAt(i);
            if (!line.startsWith("#") && line.length() > 0)
                used.addElement(line);
        }
        chars = ((String) used.elementAt(0)).toCharArray();
        int[] v = Draw.parseInts((String) used.elementAt(1));
        font = Font.getFont(v[0], v[1], v[2]);
        scale = v[3];
        color = v[4];
        spacing = v[5];
        ascent = font.getBaselinePosition() * scale / 100;
        descent = font.getHeight() * scale / 100 - ascent;
    }

    /**
     * Draws s at x, y with a MIDP anchor and returns its width.
     */
    int drawString(Graphics g, String s, int x, int y, int anchor) {
        return draw(g, s, x, y, anchor, 255);
    }

    int width(String s) {
        return rawWidth(s) * scale / 100;
    }

    private int rawWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++)
            w += font.charWidth(s.charAt(i)) + spacing;
        return w;
    }

    /**
     * Draws s in the phone font on a small image, then enlarges it pixel by pixel, using the
     * brightness as the opacity (times alpha / 255) of the font's colour.
     */
    int draw(Graphics g, String s, int x, int y, int anchor, int alpha) {
        int w = rawWidth(s);
        int h = font.getHeight();
        int sw = w * scale / 100;
        int sh = h * scale / 100;
        if (g == null || sw <= 0 || sh <= 0 || alpha <= 0)
            return sw;
        Image image = Image.createImage(w, h);
        Graphics ig = image.getGraphics();
        ig.setColor(0);
        ig.fillRect(0, 0, w, h);
        ig.setColor(0xffffff);
        ig.setFont(font);
        int cx = 0;
        for (int i = 0; i < s.length(); i++) {
            ig.drawChar(s.charAt(i), cx, 0, Graphics.TOP | Graphics.LEFT);
            cx += font.charWidth(s.charAt(i)) + spacing;
        }
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[sw * sh];
        for (int row = 0; row < sh; row++) {
            int from = row * 100 / scale * w;
            for (int col = 0; col < sw; col++) {
                int a = (src[from + col * 100 / scale] >> 16 & 0xff) * alpha / 255;
                if (a != 0)
                    dst[row * sw + col] = a << 24 | color;
            }
        }
        g.drawImage(Image.createRGBImage(dst, sw, sh, true), Draw.anchorX(x, sw, anchor), Draw.anchorY(y, ascent + descent, ascent, anchor), Graphics.TOP | Graphics.LEFT);
        return sw;
    }

    /**
     * The index of c in chars between from and to inclusive, or -1.
     */
    int indexOf(char c, int from, int to) {
        for (int i = Math.max(from, 0); i <= to && i < chars.length; i++) {
            if (chars[i] == c)
                return i;
        }
        return -1;
    }
}
