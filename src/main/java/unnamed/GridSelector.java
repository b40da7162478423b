/*
 * Shows a scrollable grid of selectable cells in one of three modes: menu glyphs, icons from the
 * current icon set, or a 216-color palette. The title bar shows the label, icon name or hex code
 * of the cell under the cursor. The constructor sizes the cells from the screen width and the
 * mode. paintRow then draws one row at a time, while onScroll and selectColumn move the cursor.
 * All state is static and shared: the top row doubles as the cursor row, so the selected index is
 * always topRow * columnCount + cursorColumn.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final public class GridSelector extends GameCanvas implements ViewListener
{
   // Mode
   final static int MODE_MENU = 0;
   final static int MODE_ICON = 1;
   final static int MODE_PALETTE = 2;
   
   // Settings
   private static int columnCount, rowCount, itemHeight, cellSize, cellPadding;
   private static int cursorColumn, itemCount;
   private static int mode;
   private static GridSelector instance;
   
   // Color palette
   public static final int[] palette = new int[216];
   static
   {
      // Steps each channel through the six levels 0x00, 0x33 … 0xFF with blue changing fastest, so
      // index = 36r + 6g + b in level units; e.g. index 7 is 0x003333.
      for (int i = 0, r = 0; r < 0x100; r += 0x33)
         for (int g = 0; g < 0x100; g += 0x33)
            for (int b = 0; b < 0x100; b += 0x33)
               palette[i++] = (r << 16) | (g << 8) | b;
   }
   
   public GridSelector(int mode, int selection)
   {
      super(null);
      // instance and mode must be assigned before getLength and applySelection run, since both
      // read these static fields.
      activeView = instance = this;
      GridSelector.mode = mode;
      
      // Determine column count and cell size
      int listWidth = screen.getWidth() - 4;
      initLayout();
      switch (GridSelector.mode)
      {
         case MODE_MENU:
            cellSize = (itemHeight = MenuData.glyphs.height) + 2;
            break;
            
         case MODE_ICON:
            // E.g. 16-pixel icons on a 176-wide list get 4 pixels of spacing, giving 20-pixel
            // cells.
            cellSize = (itemHeight = IconSet.current().height) + (listWidth > 176 ? 6 : 4);
            break;

         case MODE_PALETTE:
            // Lists narrower than 150 pixels get 8 swatches per row, others 12; a 176-wide list
            // gives 14-pixel swatches.
            final int colorCellCount = listWidth < 150 ? 8 : 12;
            cellSize = itemHeight = listWidth / colorCellCount;
            break;
      }
      
      // Determine column and row count
      columnCount = listWidth / cellSize;
      // Rounds up, so a partial last row still counts: 216 colors in 12 columns give 18 rows.
      rowCount = (getLength() + columnCount - 1) / columnCount;
      
      // Splits the initial selection into row and column; selection 25 with 12 columns gives row
      // 2, column 1.
      instance.setTopRow(selection / columnCount);
      cursorColumn = selection % columnCount;
      instance.invalidate();
      
      // Make the cell size a little bigger so there's no extra space
      cellSize += (listWidth - (cellSize * columnCount)) / columnCount;
      
      // Column spacing
      cellPadding = cellSize - itemHeight;
      
      // Set title
      applySelection();
   }   
   
   /**
    * Maps a horizontal offset to a column by dividing by cellSize and clamping to
    * 0..columnCount-1. The title and repaint are updated only when the column changes, and the
    * result is always false.
    */
   protected final boolean selectColumn(int x)
   {
      int oldPosition = cursorColumn;
      
      // Determine column
      cursorColumn = x / cellSize;
      if (cursorColumn < 0)
         cursorColumn = 0;
         
      if (cursorColumn >= columnCount)
         cursorColumn = columnCount - 1;
         
      if (oldPosition != cursorColumn)
      {
         applySelection();
         invalidate();
      }
      
      return false;
   }
   
   protected final void paintRow (Graphics g, int index, int x, int y1, int y2, int y3, int right)
   {
      // Converts the row number into the index of the row's first item.
      index *= columnCount;
      
      // Check item count
      switch (mode)
      {
         case MODE_MENU:
            itemCount = MenuData.glyphs.size();
            break;
            
         case MODE_ICON:
            itemCount = IconSet.current().size();
            break;

         case MODE_PALETTE:
            itemCount = palette.length;
            break;
      }
      
      // Selected?
      boolean selected = (index / columnCount) == getTopRow();
      int count = getLength();
      
      for (int col = 0; col < columnCount && index < count; col++, index++)
      {
         int cellX = x;
         x += cellSize;
         
         // Highlight
         if (selected && (col == cursorColumn))
         {
            // Unless configuration flag 129 is set, the cell is filled with the highlight color;
            // the outline is drawn either way.
            if (!Config.isSet(129))
               fillBox(g, cellX + 1, y1 + 1, cellSize - 2, y3 - y1 - 2, Config.highlightColor);
            g.setColor(shade(Config.highlightColor, -0x30));
            g.drawRect(cellX, y1, cellSize - 1, y3 - y1 - 1);
         }
         
         if (index >= itemCount) 
            continue;
         
         switch (mode)
         {
            // Draw the glyph corresponding to the item type
            case MODE_MENU:
               final Glyph glyph = MenuData.glyphs.glyphAt(index);
               
               // Centers the glyph on the cell's midpoint both horizontally and vertically.
               final int glyphX = cellX + (cellSize / 2);
               final int glyphY = (y1 + y3) / 2;
               
               glyph.draw(g, glyphX - glyph.width / 2, glyphY - glyph.height / 2);
               break;
               
            // Draw the icon to fill the cell, with some spacing
            case MODE_ICON:
               // Half the padding rounded up, e.g. padding 5 gives a margin of 3.
               int margin = cellPadding / 2 + (cellPadding % 2);
               // Item 0 shows icon 36 and item n shows icon n-1, matching the extra entry counted
               // by getLength.
               IconSet.icon(index == 0 ? 36 : index - 1).draw(g, cellX + margin, y1 + margin);
               break;
               
            // Fill cell with solid color
            case MODE_PALETTE:
               g.setColor(palette[index]);
               // The 2-pixel inset keeps the swatch inside the highlight outline.
               g.fillRect(cellX + 2, y1 + 2, cellSize - 4, cellSize - 4);
               break;
         }
      }
   }

   /**
    * Recomputes the selected index and puts its name in the title. Menu mode also records the
    * entry's id, and does nothing when the index is past the label list.
    */
   private static void applySelection()
   {
      int index = instance.getTopRow() * columnCount + cursorColumn;
      switch (mode)
      {
         case MODE_MENU:
            // Get menu entry title
            if(index >= MenuData.labels.length)
               return;
            
            MenuData.selectedId = MenuData.ids[index];
            instance.setTitle(MenuData.labels[index]);
            break;
            
         // Display the icon name
         case MODE_ICON:
            if(index > IconSet.count() + 1)
               return;
            
            // Same item-to-icon mapping as paintRow.
            index = (index == 0 ? 36 : index - 1);
            
            instance.setTitle(IconSet.label(index));
            break;
            
         // Show the color as a six digit hex string
         case MODE_PALETTE:
            // Pads with zeros and keeps the last six characters: 0x33 becomes "0000033", then
            // "000033".
            String code = "00000" + Integer.toHexString(palette[index]).toUpperCase();
            instance.setTitle(code.substring(code.length() - 6));
            break;
      }
   }
   
   /**
    * Returns the fixed cellSize; the width argument is not used.
    */
   public final int getCellSize(int width)
   {
      return cellSize;
   }
    
   protected final int getSize()
   {
      return rowCount;
   }
   
   private static int getLength()
   {
      switch (mode)
      {
         case MODE_MENU:
            return MenuData.entries.length;
             
         case MODE_ICON:
            return IconSet.count() + 1; // there's a NULL icon in all sets
         
         case MODE_PALETTE:
            return palette.length;
      }

      // Reached only for an unrecognized mode.
      return -1;
   }

   // Returns the index of the selected item
   public static int getSelectedCell()
   {
      return instance.getTopRow() * columnCount + cursorColumn;
   }
   
   // Finds the index of the specified color in the palette
   public static int indexOfColor(int color)
   {
      for (int i = 0; i < palette.length; i++)
      {
         if (color == palette[i])
            return i;
      }
      
      // A color not in the palette falls back to index 0, which is black.
      return 0;
   }
      
   protected final void handleCommand(int index, Command2 cmd)
   {
   }

   // Scrolling
   public final void onScroll(GameCanvas view, int keyCode, int presses)
   {
      int oldColumn = cursorColumn;
      int position = getTopRow();

      // Only left and right move the cursor here; for other keys the later clamp still runs.
      switch (screen.getGameAction(keyCode))
      {
         case Canvas.LEFT:
            if (cursorColumn != 0)
               cursorColumn--;
            else
               // wrap over
               if (position != 0)
               {
                  // Moves to the end of the previous row.
                  cursorColumn = columnCount - 1;
                  position--;
               }
               else
               { // bottom
                  // From the first cell, wraps to the last item: 216 colors in 12 columns give row
                  // 17, column 11.
                  position = rowCount - 1;
                  cursorColumn = (getLength() - 1) % columnCount;
               }
            break;

         case Canvas.RIGHT:
            // increase the posiion, go to next row if necessary
            if (cursorColumn < columnCount - 1)
               cursorColumn++;
            else if (position <= rowCount)
            {
               position++;
               cursorColumn = 0;
            }
            
            // Wrap over to top if we hit the end
            if (cursorColumn + position * columnCount > getLength() - 1)
            {
               // Stepping past the last item returns to the first cell.
               position = cursorColumn = 0;
            }
            break;
      }
      
      setTopRow(position);
      
      // If the item is off the bottom, scroll to the corner
      if (cursorColumn + getTopRow() * columnCount >= getLength())
      {
         // Pulls the cursor back onto the last item when the new row is only partly filled.
         cursorColumn = (getLength() - 1) % columnCount;
      }
      
      // The repaint and title update happen only when the column differs from before.
      if (oldColumn != cursorColumn)
      {
         // Invalidate the view, to force a repaint
         invalidate();
         applySelection();
      }
   }
   
   public final void onAttach(GameCanvas view)
   {
      // Put the name of the selected item in the title bar
      applySelection();
   }
   
   public final void onDetach(GameCanvas view)
   {
   }

}
