import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A text box: its items, broken into lines that fit its width by layout(), shown from the line at cursor on.
public final class Menu {

    // The first line shown.
    public int cursor;
    private final Vector items = new Vector();
    private final Vector lines = new Vector();
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private int margin;

    public void clear() {
        items.removeAllElements();
        lines.removeAllElements();
        cursor = 0;
    }

    public void addItem(String text) {
        items.addElement(text);
        lines.addElement(text);
    }

    public void setBounds(int x1, int y1, int x2, int y2, int margin) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.margin = margin;
    }

    // Breaks each item at spaces (or anywhere, for a word wider than the box).
    public void layout() {
        Font font = Font.getDefaultFont();
        int width = x2 - x1 - 2 * margin;
        lines.removeAllElements();
        for (int i = 0; i < items.size(); i++) {
            String text = (String) items.elementAt(i);
            while (text.length() > 0) {
                int end = text.length();
                while (end > 1 && Gfx.stringWidth(font, text.substring(0, end)) > width) {
                    int space = text.lastIndexOf(' ', end - 1);
                    end = space > 0 ? space : end - 1;
                }
                lines.addElement(text.substring(0, end));
                text = text.substring(end).trim();
            }
        }
        cursor = 0;
    }

    private int visibleLines() {
        return Math.max(1, (y2 - y1 - 2 * margin) / Gfx.fontHeight(Font.getDefaultFont()));
    }

    // Draws the lines in the current colour; clip keeps them in the box, arrows marks the lines above and below.
    public void paint(Graphics g, boolean clip, boolean arrows) {
        int height = Gfx.fontHeight(Gfx.getFont(g));
        int count = visibleLines();
        if (clip) {
            g.setClip(x1, y1, x2 - x1, y2 - y1);
        }
        for (int i = 0; i < count && cursor + i < lines.size(); i++) {
            Gfx.drawText(g, (String) lines.elementAt(cursor + i), x1 + margin, y1 + margin + i * height, Graphics.TOP|Graphics.LEFT);
        }
        if (arrows && cursor > 0) {
            Gfx.drawText(g, "^", x2 - margin - 8, y1 + margin, Graphics.TOP|Graphics.LEFT);
        }
        if (arrows && cursor + count < lines.size()) {
            Gfx.drawText(g, "v", x2 - margin - 8, y2 - margin - height, Graphics.TOP|Graphics.LEFT);
        }
    }

    public void scroll(int lineCount) {
        cursor = Math.max(0, Math.min(cursor + lineCount, lines.size() - visibleLines()));
    }

    public void pageUp() {
        scroll(-visibleLines());
    }

    public void pageDown() {
        scroll(visibleLines());
    }
}
