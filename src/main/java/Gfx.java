import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing for the game: images and data tables from the jar, and text in the phone's font (font 0)
// or in a bitmap font (the others: one row of equal glyphs for the characters 32 to 127).
public final class Gfx {

    private static final Vector fonts = new Vector();
    private static int font;
    private static String dataName;
    private static int dataIndex;

    static {
        fonts.addElement(null);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    // The tables of one name stand one a line, numbers between commas, in /name.dat: each call for the
    // same name reads the next line, and after the last one the first again.
    public static byte[] loadData(String name) {
        dataIndex = name.equals(dataName) ? dataIndex + 1 : 0;
        dataName = name;
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        try {
            InputStream in = Gfx.class.getResourceAsStream("/" + name + ".dat");
            int line = 0;
            int value = 0;
            int sign = 1;
            boolean digits = false;
            for (int c = in.read(); c != -1 && line <= dataIndex; c = in.read()) {
                if (c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    digits = true;
                } else if (c == '-') {
                    sign = -1;
                } else {
                    if (digits && line == dataIndex) {
                        table.write(sign * value);
                    }
                    if (c == '\n') {
                        line++;
                    }
                    value = 0;
                    sign = 1;
                    digits = false;
                }
            }
            in.close();
        } catch (Exception e) {
        }
        if (table.size() == 0 && dataIndex > 0) {
            dataName = null;
            return loadData(name);
        }
        return table.toByteArray();
    }

    public static int loadFont(String path) {
        try {
            fonts.addElement(Image.createImage(path));
        } catch (Exception e) {
            return 0;
        }
        return fonts.size() - 1;
    }

    public static void setFont(int id) {
        font = id;
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    // Bitmap fonts draw from the top left. Bits above the phone's anchors (the game's 128) are not the
    // phone's: without the rest, the text stands at its top left.
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (font == 0) {
            anchor &= 0x7F;
            g.drawString(text, x, y, anchor == 0 ? Graphics.TOP|Graphics.LEFT : anchor);
            return;
        }
        Image image = (Image) fonts.elementAt(font);
        int width = image.getWidth() / 96;
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - 32;
            if (glyph >= 0 && glyph < 96) {
                g.drawRegion(image, glyph * width, 0, width, image.getHeight(), 0, x + i * width, y, Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    public static int stringWidth(Font f, String text) {
        if (font == 0) {
            return f.stringWidth(text);
        }
        return text.length() * (((Image) fonts.elementAt(font)).getWidth() / 96);
    }

    public static Font getFont(Graphics g) {
        return g.getFont();
    }

    public static int fontHeight(Font f) {
        if (font == 0) {
            return f.getHeight();
        }
        return ((Image) fonts.elementAt(font)).getHeight();
    }

    // The menu fills the screen, with a margin.
    public static void setMenuSize(Menu menu, int width, int height) {
        menu.setBounds(0, 0, width, height, 4);
        menu.layout();
    }
}
