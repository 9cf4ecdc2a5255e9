import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames of equal size cut from one image, row by row; one of them is drawn at a position.
public final class Sprite {

    private Image image;
    private final int frameWidth;
    private final int frameHeight;
    private int frame;
    private int x;
    private int y;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void draw(Graphics g) {
        int columns = image.getWidth() / frameWidth;
        g.drawRegion(image, (frame % columns) * frameWidth, (frame / columns) * frameHeight, frameWidth, frameHeight,
            0, x, y, Graphics.TOP|Graphics.LEFT);
    }

    public void dispose() {
        image = null;
    }
}
