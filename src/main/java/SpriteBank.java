/*
 * Reads a sprite bank resource with load(), builds one recoloured image per colour variant with
 * select(), and draws rectangular modules of the current variant's image with draw(). Calls must
 * run in that order: draw does nothing until select has built the current variant. release()
 * empties the image slots but keeps the PNG bytes, so select can rebuild them, while dispose()
 * drops everything.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite bank: a sheet of modules (rectangles) and the colour variants built from it.
 * Resource layout: an unsigned short module count, then x, y, width and height as unsigned shorts
 * per module; a byte variant count, then per variant a byte pair count and that many pairs of
 * 4-byte ARGB colours (from, to); the rest of the resource is the sheet's PNG.
 */
public final class SpriteBank
{
  short[] modules;

  int[][] palettes;

  byte[] sheetData;

  Image[] images;

  int variant;

  public final void load(String name)
  {
    try
    {
      DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));

      // Four shorts per module, so 3 modules give 12 entries.
      modules = new short[stream.readUnsignedShort() * 4];

      for (int index = 0; index < modules.length; ++index) {
        modules[index] = (short)stream.readUnsignedShort();
      }

      palettes = new int[stream.readUnsignedByte()][];

      for (int index = 0; index < palettes.length; ++index) {
        // Pairs are stored flat: an even index holds the colour to match and the next odd index
        // its replacement, so 2 pairs take 4 ints.
        palettes[index] = new int[stream.readUnsignedByte() * 2];

        for (int pair = 0; pair < palettes[index].length; ++pair) {
          palettes[index][pair] = stream.readInt();
        }
      }

      // The sheet is kept as PNG bytes, so release() can drop the images and select() rebuild them.
      sheetData = new byte[stream.available()];
      stream.readFully(sheetData);

      stream.close();

      // One slot per variant, left null until select builds it.
      images = new Image[palettes.length];
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Builds the images of variants 0..last that the bank holds, then makes variant the current
   * one. A variant's image is the sheet with each of its "from" colours replaced by its "to" one.
   */
  public final void select(int variant, int last)
  {
    Image sheet = Image.createImage(sheetData, 0, sheetData.length);

    int width = sheet.getWidth();

    int height = sheet.getHeight();

    int[] pixels = new int[width * height];

    for (int index = 0; index < palettes.length && index <= last; ++index) {
      if (images[index] != null) {
        continue;
      }
      // The buffer is read again from the unchanged sheet for every variant, because the previous
      // variant's replacements overwrote it.
      sheet.getRGB(pixels, 0, width, 0, 0, width, height);

      for (int i = 0; i < pixels.length; ++i) {
        for (int pair = 0; pair < palettes[index].length; pair += 2) {
          if (pixels[i] == palettes[index][pair]) {
            pixels[i] = palettes[index][(pair + 1)];

            // The first matching pair wins, so pairs A to B and B to C never chain a pixel from A
            // to C.
            break;
          }
        }
      }
      // Alpha processing is on, so the alpha bytes of the ARGB colours are kept.
      images[index] = Image.createRGBImage(pixels, width, height, true);
    }

    setVariant(variant);
  }

  // A variant that was not built keeps the current one.
  public final void setVariant(int variant)
  {
    if ((variant >= 0) && (variant < images.length) && (images[variant] != null)) {
      this.variant = variant;
    }
  }

  public final void draw(Graphics g, int module, int x, int y, int transform)
  {
    if (images[variant] == null) {
      return;
    }
    // Module 2 becomes index 8, so entries 8 to 11 give its x, y, width and height.
    module <<= 2;

    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y place the region's top-left corner.
    g.drawRegion(images[variant], modules[module], modules[(module + 1)], modules[(module + 2)], modules[(module + 3)], transform, x, y, 20);
  }

  // Drops the built images; select() builds them again from the kept sheet.
  public final void release()
  {
    for (int index = 0; index < images.length; ++index) {
      images[index] = null;
    }
    // Slot 0 is now null, so draw returns at once until select builds the images again.
    variant = 0;
  }

  public final void dispose()
  {
    release();

    images = null;
    palettes = null;
    modules = null;
    sheetData = null;
  }
}
