/*
 * Holds one line of rich text as an ordered list of string and image segments. It measures the
 * line and paints the segments left to right in a single row. The height is the tallest segment,
 * cached after first use, while the width is summed on every call. appendText extracts only the
 * text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A TextLine consists of text segments, strings and images.
 */
final class TextLine
{
   public Vector segments;
   private int height;
   int key;
   char breaker;
   
   /**
    * -1 marks the height as not yet computed and the key as unset.
    */
   TextLine ()
   {
      segments = new Vector();
      height = -1;
      key = -1;
   }
   
   final TextSegment segmentAt (int index)
   {
      return (TextSegment)segments.elementAt(index);
   }
   
   final void addSegment (TextSegment segment)
   {
      segments.addElement(segment);
   }
   
   final int getLineHeight(int fontSize)
   {
      // Computed once, so segments added after the first call do not change it. fontSize acts as
      // the minimum height.
      if (height == -1)
      {
         // Determine line height
         int segHeight;
         height = fontSize;
         
         for (int i = segments.size() - 1; i >= 0; i--)
            if ((segHeight = segmentAt(i).getHeight(fontSize)) > height)
               height = segHeight;
      }
      
      return height;
   }
   
   final int getLineWidth (int fontSize)
   {
      // Sum up the segment widths
      int width = 0;
      
      for (int i = segments.size() - 1; i >= 0; i--)
         width += segmentAt(i).getWidth(fontSize);
         
      return width;
   }
   
   final void paintLine (int x, int y, Graphics g, int fontSize, GameCanvas canvas)
   {
      final int segCount = segments.size();
      
      int height = getLineHeight(fontSize);
      
      for (int i = 0; i < segCount; i++)
      {
         TextSegment seg = segmentAt(i);
         
         // Center
         int yOff = (height - seg.getHeight(fontSize)) / 2;
         
         if (seg.image != null)
         {
            seg.image.draw(g, x + 1, y + yOff);
         } else
         if (seg.text != null)
         {
            // The low 24 bits of style are the RGB color and the top byte is the font index passed
            // to getFont; e.g. 0x01FF0000 is red in font 1.
            int color = seg.style & 0xffffff;
            int font  = seg.style >> 24;
            
            g.setColor(color);
            g.setFont(canvas.getFont(font));
            g.drawString(seg.text, x, y + yOff, Graphics.TOP | Graphics.LEFT);
         }
         
         // Advances by the measured width, which for images includes the one pixel that offsets
         // them from x.
         x += seg.getWidth(fontSize);
      }
   }

   final void appendText (StringBuffer buffer)
   {
      // Image segments contribute nothing to the text.
      for (int n = 0; n < segments.size(); n++)
      {
         if (segmentAt(n).text != null)
            buffer.append(segmentAt(n).text);
      }
   }

}
