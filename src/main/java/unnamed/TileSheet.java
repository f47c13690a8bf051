package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A TileSheet is a series of small tiles combined in
 * a single image.
 */
public final class TileSheet {
   private Vector tiles;
   public int tileWidth;
   public int tileHeight;

   public TileSheet() {
      this.tiles = new Vector();
      this.tileWidth = 0;
      this.tileHeight = 0;
   }

   /** Gets a tile, by index */
   public final Image getTile(int i) {
      return (Image)this.tiles.elementAt(i);
   }

   /** Returns how many tiles are loaded */
   public final int getTileCount() {
      return this.tiles.size();
   }

   /** Loads a series of tiles from an image; -1 for a size means the image height */
   public final void loadTiles(String resource, int width, int height) throws IOException {
      Image img;
      int sheetHeight;
      int sheetWidth;

      img = Image.createImage(resource);
      sheetHeight = img.getHeight();
      sheetWidth = img.getWidth();
      if (width == -1) {
         width = sheetHeight;
      }

      if (height == -1) {
         height = sheetHeight;
      }

      this.tileWidth = width;
      this.tileHeight = height;

      for(int y = 0; y < sheetHeight; y = y + height) {
         for(int x = 0; x < sheetWidth; x = x + width) {
            Image sprite = Image.createImage(img, x, y, width, height, 0);
            Image spriteCopy = Image.createImage(sprite);
            Image tile = Image.createImage(spriteCopy);

            this.tiles.addElement(tile);
         }
      }

   }
}
