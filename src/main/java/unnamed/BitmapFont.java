/*
 * Draws text from one font image by cutting glyph cells out of it. loadFontTables must run first:
 * it walks each glyph row with its width list and records the cell's x, y, width and overlap for
 * each character. textWidth and drawText look characters up by their low 8 bits, advance by width
 * minus overlap, and give a space a fixed advance from the header row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
  /**
   * Row 0 is a header holding row count, row height, space advance and the overlap copied into
   * every glyph; each later row lists the widths of one glyph row, in step with glyphRows.
   */
  private static final int glyphMetrics[][] = { new int[] { 4, 28, 3, -5 }, new int[] { 8, 7, 21, 23, 21, 20, 20, 20, 21, 19, 17, 16, 19, 18, 
                                           22 }, new int[] { 20, 18, 19, 19, 20, 18, 18, 21, 18, 22, 18, 19, 20 }, new int[] { 22, 21, 19, 19, 21, 20, 21, 17, 19, 21, 19, 20, 21, 
                                           17 }, new int[] { 19, 21, 21, 21, 17, 16, 19, 20, 19, 21, 21, 20, 23, 21 }, new int[] { 21, 17, 20, 19, 18, 22, 22 } };
  /**
   * Indexed by character code masked to 8 bits; a null entry means the character has no glyph and
   * is skipped when measuring or drawing.
   */
  private static int charBoxes[][];
  private static int metrics[][];
  private static String glyphChars[];
  private static int imageId;
  private static int glyphBoxes[][];
  private static Integer fontImageId;
  private static final String glyphRows[] = { "!\241ABCDEFGHIJKLM", "NOPQRSTUVWXY-", "Z\304\326\334\337\301\311\315\323\332\332\300\310\314", "\322\332\313\312\317\316\324\333\333\307\307\u0104\u0104\u0106", "\u0118\u0141\u0143\323\u015A\u017B\u0179" };
  private static Object fontData[];

  public BitmapFont()
  {
  }

  public static final void loadFontTables()
  {
    int count = fontData.length / 4;
    for (int fontIdx = 0; fontIdx < count; fontIdx++)
    {
      int base = fontIdx << 2;
      charBoxes = (int[][])fontData[base];
      metrics = (int[][])fontData[base + 1];
      glyphChars = (String[])fontData[base + 2];
      imageId = ((Integer)fontData[base + 3]).intValue();
      // Cells in a row sit side by side, so x is the running sum of earlier widths: widths 8 then
      // 7 put the second cell at x 8.
      for (int row = 0; row < metrics[0][0]; row++)
      {
        int xOffset = 0;
        for (int col = 0; col < metrics[row + 1].length; col++)
        {
          int ch = glyphChars[row].charAt(col) & 0xff;
          charBoxes[ch] = new int[4];
          charBoxes[ch][0] = xOffset;
          charBoxes[ch][1] = row * metrics[0][1];
          charBoxes[ch][2] = metrics[row + 1][col];
          charBoxes[ch][3] = metrics[0][3];
          xOffset += metrics[row + 1][col];
        }
      }
    }
  }

  public static final int textWidth(String text)
  {
    int length = text.length();
    int width = 0;
    for (int idx = 0; idx < length; idx++)
      if (text.charAt(idx) != ' ')
      {
        // Like drawText, this masks to 8 bits and subtracts the overlap.
        int[] box = charBoxes[text.charAt(idx) & 0xff];
        if (box != null)
          width += box[2] - box[3];
      } else
      {
        width += metrics[0][2];
      }

    return width;
  }

  public static final int getLineHeight()
  {
    return metrics[0][1];
  }

  public static final void drawText(Graphics graphics, String text, int x, int y)
  {
    int offset = 0;
    int length = text.length();
    for (int idx = 0; idx < length; idx++)
    {
      int ch;
      if ((ch = text.charAt(idx) & 0xff) != 32)
      {
        if (charBoxes[ch] != null)
        {
          int left = charBoxes[ch][0];
          int top = charBoxes[ch][1];
          int right = charBoxes[ch][2] + charBoxes[ch][0];
          int bottom = metrics[0][1] + charBoxes[ch][1];
          int dstY = y;
          int dstX = x + offset;
          // The clip limits drawing to this glyph's cell, so drawing the whole image shifted back
          // by the cell's corner shows only that glyph; the clip is then reset to the full game
          // area, replacing any clip the caller had set.
          graphics.clipRect(dstX, dstY, right - left, bottom - top);
          graphics.drawImage(ResourceManager.getImage(imageId), dstX - left, dstY - top, 0);
          graphics.setClip(0, 0, GameState.gameWidth, GameState.screenHeight);
          offset += charBoxes[ch][2] - charBoxes[ch][3];
        }
      } else
      {
        offset += metrics[0][2];
      }
    }

  }

  static 
  {
    glyphBoxes = new int[380][];
    fontImageId = new Integer(21);
    fontData = (new Object[] {
      glyphBoxes, glyphMetrics, glyphRows, fontImageId
    });
  }
}
