/*
 * Holds one piece of a text line, either an image or a styled string, and reports its size,
 * caching text metrics.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class TextSegment
{
   public Glyph image;
   public String text;
   // Style
   // 0-23: Color
   // 24-31: Font style
   int style;
   /**
    * Packs the height in the low 16 bits and the width in the high 16; a zero half means not yet
    * measured, so fontSize only matters on the first call.
    */
   private int cachedSize;
   
   TextSegment ()
   {
      style = 0;
      cachedSize = 0;
   }
   
   public int getHeight(int fontSize)
   {
      if (image != null)
         return image.height;
      else
      if (text == null)
         return 0;
      
      // Get height
      if ((cachedSize & 0xffff) == 0)
         cachedSize = (cachedSize & 0xffff0000)
            | Font.getFont(Font.FACE_SYSTEM, style >>> 24, fontSize).getHeight();
         
      return cachedSize & 0xffff;
   }
   
   public int getWidth(int fontSize)
   {
      if (image != null)
         return image.width + 1;
      else
      if (text == null)
         return 0;
      
      // Get width
      if ((cachedSize & 0xffff0000) == 0)
         cachedSize = (cachedSize & 0xffff)
            | Font.getFont(Font.FACE_SYSTEM, style >>> 24, fontSize).stringWidth(text) << 16;
         
      return cachedSize >> 16;
   }
}
