import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers: the frame table, the image sheets, text and fills.
 *
 * The frame table is "frames.txt", plain text: one frame per line, six integers
 * "id image x y width height" (the rectangle of the frame on image sheet "img/IMAGE.png");
 * text after '#' is a comment. It is read when the class is first used, so other classes can
 * read frame sizes in their static initialisers. Image sheets are loaded on demand from
 * "img/N.png", N from 0 to 127.
 */
public final class Draw {
    static final int SHEETS = 128;

    static int[][] frames = loadFrames();
    static Image[][] images = new Image[SHEETS][1];
    static boolean[] wanted = new boolean[SHEETS];
    static byte[] fontHeights = new byte[3];
    static int lineCount;
    static int loadingDots;
    static Graphics graphics;
    static boolean loading;
    static Image fillImage;
    static int fillColor;

    /**
     * Sets the line heights of the three fonts: 0 the phone's small font, 1 and 2 the fonts
     * named by the big and medium font files. The frame table is already loaded by then.
     */
    static void init() {
        fontHeights[0] = (byte) phoneFont(0).getHeight();
        fontHeights[1] = (byte) fileFontHeight("DDerby_bigfont240.ajo", 1);
        fontHeights[2] = (byte) fileFontHeight("DDerby_mediumfont240.ajo", 2);
    }

    private static int fileFontHeight(String path, int font) {
        try {
            BitmapFont f = new BitmapFont(readAll(path), 0);
            return f.ascent + f.descent;
        } catch (IOException e) {
            e.printStackTrace();
            return phoneFont(font).getHeight();
        }
    }

    static byte[] readAll(String path) throws IOException {
        DataInputStream in = InputHandler.openResource(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * The integers of one line of text, up to a '#'. Any other character separates them.
     */
    static int[] parseInts(String line) {
        int[] values = new int[line.length() / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < line.length() && line.charAt(i) != '#') {
            char c = line.charAt(i);
            boolean minus = c == '-' && i + 1 < line.length() && Character.isDigit(line.charAt(i + 1));
            if (minus || Character.isDigit(c)) {
                if (minus)
                    i++;
                int v = 0;
                while (i < line.length() && Character.isDigit(line.charAt(i))) {
                    v = v * 10 + (line.charAt(i) - '0');
                    i++;
                }
                values[count++] = minus ? -v : v;
            } else {
                i++;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Splits UTF-8 text into lines, without the line ends.
     */
    static Vector lines(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            text = new String(data);
        }
        Vector result = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            result.addElement(line);
            start = end + 1;
        }
        return result;
    }

    private static int[][] loadFrames() {
        Vector rows = new Vector();
        int max = 0;
        try {
            Vector text = lines(readAll("frames.txt"));
            for (int i = 0; i < text.size(); i++) {
                int[] v = parseInts((String) text.elementAt(i));
                if (v.length == 6) {
                    rows.addElement(v);
                    if (v[0] > max)
                        max = v[0];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        int[][] table = new int[max + 1][];
        for (int i = 0; i < rows.size(); i++) {
            int[] v = (int[]) rows.elementAt(i);
            table[v[0]] = new int[] {v[1], v[2], v[3], v[4], v[5]};
        }
        return table;
    }

    /**
     * Makes ids the only wanted sheets; loaded sheets not among them are dropped.
     */
    static void setImageList(short[] ids) {
        wanted = new boolean[SHEETS];
        addImageList(ids);
        for (int i = 0; i < SHEETS; i++) {
            if (!wanted[i])
                images[i][0] = null;
        }
    }

    static void addImageList(short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] >= 0 && ids[i] < SHEETS)
                wanted[ids[i]] = true;
        }
    }

    /**
     * Loads every wanted sheet not yet loaded, then ends the loading state.
     */
    static void loadImages() {
        for (int i = 0; i < SHEETS; i++) {
            if (wanted[i] && images[i][0] == null) {
                try {
                    DataInputStream in = InputHandler.openResource("img/" + i + ".png");
                    images[i][0] = Image.createImage(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stepProgress();
            }
        }
        setLoading(false);
    }

    /** Repaints the loading dots; outside the loading state nothing is painted. */
    static void stepProgress() {
        if (loading && Effects.instance != null) {
            Effects.instance.repaint();
            Effects.instance.serviceRepaints();
        }
    }

    static void setLoading(boolean on) {
        loading = on;
    }

    static boolean isLoading() {
        return loading;
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Draws frame frameId with its top-left at x, y. flip 1 mirrors it top to bottom and puts
     * its bottom edge at y; flip 2 mirrors it left to right.
     */
    static void drawImage(int frameId, int x, int y, int unused, int flip) {
        drawFrame(graphics, frameId, x, y, flip);
    }

    static void drawFrame(Graphics g, int frameId, int x, int y, int flip) {
        if (g == null || frameId < 0 || frameId >= frames.length || frames[frameId] == null)
            return;
        int[] f = frames[frameId];
        if (f[0] < 0 || f[0] >= SHEETS || images[f[0]][0] == null)
            return;
        int transform = Sprite.TRANS_NONE;
        if (flip == 1) {
            transform = Sprite.TRANS_MIRROR_ROT180;
            y -= f[4];
        } else if (flip == 2) {
            transform = Sprite.TRANS_MIRROR;
        }
        g.drawRegion(images[f[0]][0], f[1], f[2], f[3], f[4], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static Font phoneFont(int font) {
        if (font == 1)
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        if (font == 2)
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static BitmapFont bitmapFont(int font) {
        if (font == 1)
            return Main.bigFont;
        if (font == 2)
            return Main.mediumFont;
        return null;
    }

    static int textWidth(int font, String s) {
        BitmapFont b = bitmapFont(font);
        return b != null ? b.width(s) : phoneFont(font).stringWidth(s);
    }

    private static int textHeight(int font) {
        BitmapFont b = bitmapFont(font);
        return b != null ? b.ascent + b.descent : phoneFont(font).getHeight();
    }

    /**
     * Left edge of a text of width w drawn at x with a MIDP anchor.
     */
    static int anchorX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0)
            return x - w / 2;
        if ((anchor & Graphics.RIGHT) != 0)
            return x - w;
        return x;
    }

    /**
     * Top edge of a text of height h and the given ascent drawn at y with a MIDP anchor.
     */
    static int anchorY(int y, int h, int ascent, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0)
            return y - h / 2;
        if ((anchor & Graphics.BOTTOM) != 0)
            return y - h;
        if ((anchor & Graphics.BASELINE) != 0)
            return y - ascent;
        return y;
    }

    /**
     * Draws one line with its top-left at x, y; alpha 255 is full brightness.
     */
    private static void drawLine(Graphics g, int font, String s, int x, int y, int alpha) {
        BitmapFont b = bitmapFont(font);
        if (b != null) {
            b.draw(g, s, x, y, 0, alpha);
            return;
        }
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(phoneFont(font));
        g.setColor(alpha * 0x10101);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    static void drawString(Graphics g, int font, String text, int x, int y, int anchor) {
        drawTextFaded(g, font, text, x, y, anchor, 0);
    }

    /**
     * Like drawString; |fade| 0 is full brightness, 255 or more draws nothing.
     */
    static void drawTextFaded(Graphics g, int font, String text, int x, int y, int anchor, int fade) {
        if (fade < 0)
            fade = -fade;
        if (g == null || text == null || fade >= 255)
            return;
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        int lineHeight = textHeight(font);
        int ascent = bitmapFont(font) != null ? bitmapFont(font).ascent : phoneFont(font).getBaselinePosition();
        int top = anchorY(y, lineHeight * parts.size(), ascent, anchor);
        for (int i = 0; i < parts.size(); i++) {
            String s = (String) parts.elementAt(i);
            drawLine(g, font, s, anchorX(x, textWidth(font, s), anchor), top + i * lineHeight, 255 - fade);
        }
    }

    /**
     * Wraps text at spaces to lines of at most width pixels and at every '\n', and draws the
     * first maxChars characters (0: all). mode bit 1 centres each line in [x, x + width], bit 2
     * centres the block on the screen centre plus y; otherwise the first line's top is y.
     */
    static int drawWrapped(Graphics g, String text, int x, int y, int width, int font, int lineSpacing, int mode, int maxChars) {
        if (text == null) {
            lineCount = 0;
            return 0;
        }
        if (lineSpacing <= 0)
            lineSpacing = fontHeights[font];
        Vector lines = new Vector();
        int n = text.length();
        int start = 0;
        while (start < n) {
            int lineEnd = text.indexOf('\n', start);
            if (lineEnd < 0)
                lineEnd = n;
            int ls = start;
            while (true) {
                int le = ls;
                int p = ls;
                while (p <= lineEnd) {
                    int sp = text.indexOf(' ', p);
                    if (sp < 0 || sp > lineEnd)
                        sp = lineEnd;
                    if (le > ls && textWidth(font, text.substring(ls, sp)) > width)
                        break;
                    le = sp;
                    p = sp + 1;
                }
                lines.addElement(new int[] {ls, le});
                if (le >= lineEnd)
                    break;
                ls = le + 1;
            }
            start = lineEnd + 1;
        }
        lineCount = lines.size();
        int shown = maxChars > 0 ? maxChars : n;
        int top = y;
        if ((mode & Graphics.VCENTER) != 0)
            top = ScreenMetrics.centerY() + y - lineCount * lineSpacing / 2;
        for (int i = 0; i < lineCount; i++) {
            int[] range = (int[]) lines.elementAt(i);
            int s = range[0];
            int e = Math.min(range[1], shown);
            if (s >= e)
                continue;
            String line = text.substring(s, e);
            int lx = x;
            if ((mode & Graphics.HCENTER) != 0)
                lx = x + (width - textWidth(font, line)) / 2;
            drawLine(g, font, line, lx, top + i * lineSpacing, 255);
        }
        return lineCount;
    }

    /**
     * Fills a rectangle with a translucent colour; the alpha is the top byte of argb. It draws
     * an RGB image, as the emulator's drawRGB copies pixels without blending them.
     */
    static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        int x1 = Math.min(x + w, ScreenMetrics.width());
        int y1 = Math.min(y + h, ScreenMetrics.height());
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        w = x1 - x;
        h = y1 - y;
        if (g == null || w <= 0 || h <= 0)
            return;
        if (fillImage == null || fillImage.getWidth() != w || fillImage.getHeight() != h || fillColor != argb) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = argb;
            fillImage = Image.createRGBImage(pixels, w, h, true);
            fillColor = argb;
        }
        g.drawImage(fillImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Vertical gradient from topRgb to bottomRgb on Draw.graphics.
     */
    static void fillGradient(int x, int y, int w, int h, int topRgb, int bottomRgb) {
        if (graphics == null)
            return;
        for (int i = 0; i < h; i++) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (topRgb >> shift) & 0xff;
                int b = (bottomRgb >> shift) & 0xff;
                c |= (a + (b - a) * i / h) << shift;
            }
            graphics.setColor(c);
            graphics.fillRect(x, y + i, w, 1);
        }
    }

    static void clear(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());
    }
}
