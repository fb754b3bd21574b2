import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: upper-case text drawn from one image strip of fixed-width glyphs.
 */
class FontGraphic {

    static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:!?'-";
    final Image image;
    final int iWidth;
    final int iHeight;

    FontGraphic(Image image) {
        this.image = image;
        // Glyph width is the strip width over the 43 characters of CHARS: a 258-pixel strip gives
        // 6, and any leftover columns are never drawn.
        iWidth = image.getWidth() / CHARS.length();
        iHeight = image.getHeight();
    }

    final int GetTextWidth(String text) {
        return text.length() * iWidth;
    }

    // draws text from its top left corner; a character the strip lacks leaves a gap
    final void DrawText(Graphics g, int x, int y, String text) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        for (int loop = 0; loop < text.length(); loop++, x += iWidth) {
            int index = CHARS.indexOf(text.charAt(loop));
            if (index < 0)
                continue;
            // clipRect only narrows the clip, so the caller's clip is restored before each glyph;
            // otherwise later glyphs would be clipped away.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(x, y, iWidth, iHeight);
            g.drawImage(image, x - iWidth * index, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
