import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame pack: after the skipped bytes, a frame count, then per frame a signed x offset, a
 * signed y offset, a big-endian PNG length and the PNG. The whole pack is kept in memory, and a
 * frame's image is decoded by loadFrame or, failing that, when it is first drawn or measured.
 */
public final class GameData {
    private final byte[][] pngs;
    private final byte[] offsetX;
    private final byte[] offsetY;
    private final Image[] images;
    private final int screenWidth;
    private final int screenHeight;

    public GameData(int skip, InputStream in, int screenWidth, int screenHeight) throws IOException {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        DataInputStream data = new DataInputStream(in);
        data.skipBytes(skip);
        int count = data.readUnsignedByte();
        pngs = new byte[count][];
        offsetX = new byte[count];
        offsetY = new byte[count];
        images = new Image[count];
        for (int i = 0; i < count; i++) {
            offsetX[i] = data.readByte();
            offsetY[i] = data.readByte();
            pngs[i] = new byte[data.readUnsignedShort()];
            data.readFully(pngs[i]);
        }
    }

    public int frameCount() {
        return pngs.length;
    }

    public void loadFrame(int frame) {
        if (images[frame] == null)
            images[frame] = Image.createImage(pngs[frame], 0, pngs[frame].length);
    }

    public void unloadFrame(int frame) {
        images[frame] = null;
    }

    private Image image(int frame) {
        loadFrame(frame);
        return images[frame];
    }

    public void draw(Graphics g, int frame, int x, int y) {
        drawAnchored(g, frame, x, y, Graphics.TOP | Graphics.LEFT, true);
    }

    /**
     * The offset is added only when withOffset; a frame that lies wholly off the screen is skipped.
     */
    public void drawAnchored(Graphics g, int frame, int x, int y, int anchor, boolean withOffset) {
        Image img = image(frame);
        int left = x + (withOffset ? offsetX[frame] : 0);
        int top = y + (withOffset ? offsetY[frame] : 0);
        if ((anchor & Graphics.HCENTER) != 0)
            left -= img.getWidth() / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            left -= img.getWidth();
        if ((anchor & Graphics.VCENTER) != 0)
            top -= img.getHeight() / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            top -= img.getHeight();
        if (left >= screenWidth || top >= screenHeight || left + img.getWidth() <= 0 || top + img.getHeight() <= 0)
            return;
        g.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True when the frame, placed as draw places it, lies wholly within the inclusive rectangle.
     */
    public boolean isInside(int frame, int x, int y, int left, int top, int right, int bottom) {
        Image img = image(frame);
        x += offsetX[frame];
        y += offsetY[frame];
        return x >= left && y >= top && x + img.getWidth() - 1 <= right && y + img.getHeight() - 1 <= bottom;
    }

    /**
     * True when the frame, placed as draw places it, shares a pixel with the inclusive rectangle.
     */
    public boolean overlaps(int frame, int x, int y, int left, int top, int right, int bottom) {
        Image img = image(frame);
        x += offsetX[frame];
        y += offsetY[frame];
        return x <= right && y <= bottom && x + img.getWidth() - 1 >= left && y + img.getHeight() - 1 >= top;
    }
}
