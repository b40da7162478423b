/*
 * Shows a grid of images on a ChatCanvas, drawn from ImageSet.firstSet or the current IconSet
 * depending on useFirstSet, and tracks one selected cell as the inherited topRow plus a static
 * selectedColumn. The constructor sizes cells, fits as many columns as the width allows, works out
 * the row count by ceiling division, then restores the given position. paintCells draws one grid
 * row at a time, and handleKey moves the selection with wrap-around. updateSelection pushes the
 * selected entry's key through setValue. All layout and selection state is static and reached
 * through the last constructed instance, so a panel must be constructed before any static method
 * runs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ImageGridPanel
        extends ChatCanvas
        implements MenuListener
{
    /**
     * Static and shared across instances; the linear selected index is always topRow * columns +
     * selectedColumn.
     */
    private static int columns;
    private static int rows;
    private static int cellWidth;
    private static int selectedColumn;

    private static ImageGridPanel instance;

    public static boolean useFirstSet;

    public ImageGridPanel(boolean setOne, int position)
    {
        super(null);

        instance = this;
        this.owner = this;

        useFirstSet = setOne;

        // Usable width is the canvas width less the canvas margin and two extra pixels.
        int w = getWidth() - ChatCanvas.margin - 2;

        setValue(3);
        cellWidth = useFirstSet
                ? ImageSet.firstSet.cellWidth
                : IconSet.getCurrent().cellWidth;

        // Padding matches the image offsets in paintCells: 1 px each side for the first set, 3 px
        // inset for icons. For example, width 100 with a 16 px image gives cellWidth 18 and 5
        // columns; 23 items then need (23+4)/5 = 5 rows.
        cellWidth += useFirstSet ? 2 : 5;
        columns = w / cellWidth;
        rows = (getItemCount() + columns - 1) / columns;

        // Must come after columns is set, because setSelectedIndex divides by it; this assumes the
        // width holds at least one cell.
        instance.setSelectedIndex(position);
        updateSelection();
    }

    public final void paintCells(Graphics g,
                                 boolean selected, int index,
                                 int xOffset, int top, int right, int bottom,
                                 int step)
    {
        // index is the grid row, so its first cell is index * columns; a row of 5 columns at index
        // 2 starts at cell 10.
        int cellIndex = index * columns;
        int count = useFirstSet ? ImageSet.firstSet.getCount() : IconSet.getCurrent().getCount();
        int total = getItemCount();

        int currentX = xOffset;
        for (int col = 0; col < columns; col++)
        {
            // The last row may be partly filled, so drawing stops at the total item count.
            if (cellIndex >= total)
            {
                return;
            }

            int nextX = currentX + cellWidth;
            // Only the selected row's selected column gets the filled frame plus a dotted outline.
            if (selected && col == selectedColumn)
            {
                ChatCanvas.drawFrame(g,
                                      currentX + 1,
                                      top + 1,
                                      cellWidth - 2,
                                      bottom - top - 2,
                                      highlight,
                                      8, -32, 0);

                g.setColor(borderColor);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawRect(currentX,
                           top,
                           cellWidth - 1,
                           bottom - top - 1);
            }

            // A cell at or beyond count keeps its frame but draws no image.
            if (cellIndex < count)
            {
                if (useFirstSet)
                {
                    g.drawImage(ImageSet.firstSet.getImage(cellIndex),
                            1 + currentX,
                            1 + top,
                            Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    // Icon cell 0 shows image 36 and cell n shows image n-1, the same mapping
                    // updateSelection uses.
                    g.drawImage(IconSet.getImage(
                                cellIndex == 0 ? 36 : cellIndex - 1),
                                3 + currentX,
                                3 + top,
                                Graphics.LEFT | Graphics.TOP);
                }
            }

            currentX = nextX;
            cellIndex++;
        }
    }

    public final void onItemEvent(int eventType, MenuItem source)
    {
    }

    public final int getCellWidth(int row)
    {
        return cellWidth;
    }

    public final int getRowCount()
    {
        return rows;
    }

    public final void handleKey(ChatCanvas source, int keyCode, int type)
    {
        // Only events of type 1 are handled; other game actions skip the switch but still go
        // through the clamp below.
        if (type != 1)
        {
            return;
        }

        int column = selectedColumn;
        int row = topRow;
        int maxRows = getRowCount();

        switch (getGameAction(keyCode))
        {
            case Canvas.LEFT:
                // LEFT steps back a column, then to the end of the previous row, and from the very
                // first cell wraps to the last item. With 23 items and 5 columns it goes from (row
                // 0, col 0) to column 22 % 5 = 2 in row 4.
                if (selectedColumn != 0)
                {
                    selectedColumn--;
                }
                else if (row != 0)
                {
                    selectedColumn = columns - 1;
                    row--;
                }
                else
                {
                    selectedColumn = (getItemCount() - 1) % columns;
                    row = maxRows - 1;
                }
                break;

            case Canvas.RIGHT:
                // RIGHT steps forward and wraps to cell 0 once past the last item. With 23 items,
                // index 22 plus one gives 23 > 22, so both row and column reset.
                if (selectedColumn < columns - 1)
                {
                    selectedColumn++;
                }
                else if (row <= maxRows)
                {
                    selectedColumn = 0;
                    row++;
                }

                // past the last item: wrap to the start
                if (selectedColumn + row * columns > getItemCount() - 1)
                {
                    row = selectedColumn = 0;
                }
                break;
        }

        setTopRow(row);

        // The index is rebuilt from topRow as setTopRow left it, not from the local row.
        int index = selectedColumn + topRow * columns;
        int count = getItemCount();

        if (index >= count)
        {
            // Clamps the column to the last item's column when the index runs past the item count.
            selectedColumn = (count - 1) % columns;
        }

        // The redraw and the selection update run only when the column differs from the one before
        // the key, so a row change that keeps the same column skips them.
        if (column != selectedColumn)
        {
            redraw();
            updateSelection();
        }
    }

    private static void updateSelection()
    {
        // When the index is out of range for the active set, the method returns and the previous
        // value stays.
        int index = instance.topRow * columns + selectedColumn;

        if (useFirstSet)
        {
            if (index >= ImageSet.keys.length)
            {
                return;
            }

            ImageSet.current = ImageSet.entries[index];
            instance.setValue(ImageSet.keys[index]);
        }
        else
        {
            if (index > IconSet.getCount() + 1)
            {
                return;
            }

            // Same cell-to-image mapping as paintCells: 0 maps to 36, n maps to n-1.
            int imageNum = (index == 0) ? 36 : index - 1;
            instance.setValue(IconSet.getKeyAt(imageNum));
        }
    }

    private static int getItemCount()
    {
        // The icon set lists one more item than IconSet.getCount().
        return useFirstSet
                ? ImageSet.items.length
                : IconSet.getCount() + 1;
    }

    public final void onFocus(ChatCanvas source)
    {
        updateSelection();
    }

    public final void onSelect(ChatCanvas source)
    {
        if (useFirstSet)
        {
            ImageSet.select();
        }
        else
        {
            AlertShower.show();
        }
    }

    public static int getSelectedIndex()
    {
        return instance.topRow * columns + selectedColumn;
    }

    /**
     * For example, index 12 with 5 columns gives row 2 and column 2.
     */
    private void setSelectedIndex(int index)
    {
        int row = index / columns;

        instance.setTopRow(row);
        selectedColumn = index % columns;

        redraw();
    }
}
