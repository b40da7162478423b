package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichTextView extends ChatCanvas {

   private Vector lines = new Vector();
   private Hashtable imageIndex = new Hashtable();


   // Returns the line count. A trailing empty TextLine is not counted.
   public final int lineCount() {
      if ( this.lines.isEmpty() ) {
         return 0;
      }
      int size = this.lines.size();
      return ((TextLine)this.lines.lastElement()).items.isEmpty() ? size - 1 : size;
   }


   // Returns the TextLine at the given index.
   private TextLine lineAt( int index ) {
      return (TextLine)this.lines.elementAt( index );
   }

   
   // Returns true if the line at the given index belongs to the same line group
   // as the line where the cursor is. If the cursor is past the last line
   // this method returns false.
   public final boolean isInCurrentGroup( int index ) {
      int group = this.cursor;
      if ( this.cursor >= this.lines.size() ) {
         group = -1;
      } else {
         group = this.lineAt( group ).group;
      }
      if ( group == -1 ) {
         return false;
      } else if ( this.lineAt( index ).group == group ) {
         return true;
      } else {
         return false;
      }
   }


   public final void visitLine( int index, MenuItem item ) {
      TextLine line = this.lineAt( index );
      if ( line.items.isEmpty() ) {
         item.visit();
         
      } else {
         line.itemAt( 0 ).accept( item );
      }
   }


   // Removes all the lines from the view.
   public final void clearContent() {
      this.lines.removeAllElements();
      this.imageIndex.clear();
      this.scrollTo( 0 );
      this.invalidate();
   }

   
   // Inserts text into the view. Contrary to addText, this method does not
   // wrap the text, so it should be used with paragraphs that are known to fit
   // into a single line.
   private void appendParagraph( String text, int style, int id ) {
      this.addSegment( text, style, id, 0, -1, true, '\u0000' );
      this.invalidate();
   }

   
   private void addSegment( String text, int style, int id, int font, int group, boolean endLine, char separator ) {
      MenuItem item = new MenuItem( text, style, id, font );
      if ( this.lines.isEmpty() ) {
         this.lines.addElement( new TextLine() );
      }
      TextLine line = (TextLine)this.lines.lastElement();
      line.items.addElement( item );
      line.group = group;
      if ( endLine ) {
         line.separator = separator;
         line = new TextLine();
         line.group = group;
         this.lines.addElement( line );
      }
   }
   
   
   public final void append2( String text ) {
      this.appendParagraph( text, super.defaultStyle, -1 );
   }


   public RichTextView( String title ) {
      super( title );
   }


   public final int itemHeight( int index ) {
      if ( super.mode != 3 ) {
         return super.itemHeight( index );
      } else {
         return index >= this.lines.size() ? 1 : this.lineAt( index ).lineHeight( super.fontType );
      }
   }


   public final void paintItem( Graphics graphics, boolean selected, int index, int x, int y, int width, int height, int offset ) {
      if ( super.mode != 3 ) {
         super.paintItem( graphics, selected, index, x, y, width, height, offset );
      } else {
         this.lineAt( index ).paintLine( 1, y, graphics, super.fontType, this );
      }
   }


   public final void moveCursor( int direction, boolean option ) {
      int groupChanges = 0;
      int steps = this.visibleHeight() / 2;
      if ( direction != -1 && direction != 1 ) {
         super.moveCursor( direction, option );
      } else {
         int group = this.currentGroup();
         int size = this.lines.size();
         super.prepareMove();

         int moved = 0;
         while ( moved < steps ) {
            super.cursor += direction;
            if ( super.cursor < 0 || super.cursor >= size ) {
               break;
            }
            TextLine line = this.lineAt( super.cursor );
            if ( group != line.group ) {
               group = line.group;
               ++groupChanges;
               if ( groupChanges == 2 || !this.isGroupStart( super.cursor ) && moved > 0 ) {
                  super.cursor -= direction;
                  break;
               }
            }
            if ( this.isGroupStart( super.cursor ) && groupChanges == 0 ) {
               continue;
            }
            ++moved;
         }
         super.finishMove();
         this.updateScroll();
         super.notifyChanged();
      }
   }
   
   
   public final String getGroupText( int index, boolean allGroups ) {
      StringBuffer buffer = new StringBuffer();
      int group = this.currentGroup();
      int size = this.lines.size();
      int count = 0;
      
      for ( int i = 0; i < size; ++i ) {
         TextLine line = this.lineAt( i );
         if ( allGroups || line.group == group ) {
            if ( index != count ) {
               ++count;
            } else {
               int itemCount = line.items.size();
               for ( int j = 0; j < itemCount; ++j ) {
                  if ( j != 0 ) {
                     buffer.append( ' ' );
                  }
                  buffer.append( line.itemAt( j ).text );
               }
               if ( line.separator != '\u0000' ) {
                  if ( line.separator == '\n' ) {
                     buffer.append( "\n" );
                  } else {
                     buffer.append( line.separator );
                  }
               }
            }
         }
      }
      if ( buffer.length() == 0 ) {
         return null;
      } else {
         return buffer.toString().trim();
      }
   }


   public final int currentGroup() {
      int index = this.cursor;
      return index >= 0 && index < this.lines.size() ? this.lineAt( index ).group : -1;
   }
   
   
   public final void resizeLines( int x, int y, int width, int height, int size ) {
      Enumeration elements = this.lines.elements();
      while ( elements.hasMoreElements() ) {
         ((TextLine)elements.nextElement()).resize( size );
      }
      super.resizeLines( x, y, width, height, size );
   }
   
   
   public final RichTextView startGroup( int group ) {
      TextLine line;
      if ( this.lines.size() != 0 ) {
         line = (TextLine)this.lines.lastElement();
         line.separator = '\n';
      }
      line = new TextLine();
      line.group = group;
      this.lines.addElement( line );
      return this;
   }
   
   
   public final void updateImage( long key, Image image, boolean remove ) {
      Long imageKey = new Long( key );
      if ( this.imageIndex.containsKey( imageKey ) ) {
         int index = ((Integer)this.imageIndex.get( imageKey )).intValue();
         if ( index < this.lines.size() ) {
            TextLine line = (TextLine)this.lines.elementAt( index );
            if ( line.size() > 0 ) {
               MenuItem item = (MenuItem)line.items.elementAt( 0 );
               if ( item.image != null ) {
                  item.image = image;
                  this.invalidate();
               }
            }
         }
         if ( remove ) {
            this.imageIndex.remove( imageKey );
         }
      }

   }
   
   
   public final void addImage( Image image, int group, long key ) {
      TextLine line;
      if ( this.lines.isEmpty() ) {
         this.lines.addElement( new TextLine() );
      }
      line = (TextLine)this.lines.lastElement();
      line.group = group;
      
      if ( line.size() > 0 ) {
         this.startGroup( group );
         line = (TextLine)this.lines.lastElement();
      }

      int width = image.getWidth();
      line.items.addElement( new MenuItem( image, "", width + 1, width ) );
      
      if ( key != 0L ) {
         width = this.lines.size() - 1;
         this.imageIndex.put( new Long( key ), new Integer( width ) );
      }
   }
   
   
   public final RichTextView addImageText( Image image, String text, int itemWidth, int imageWidth, int group ) {
      TextLine line;
      if ( this.lines.isEmpty() ) {
         this.lines.addElement( new TextLine() );
      }
      line = (TextLine)this.lines.lastElement();
      line.group = group;
      
      if ( line.lineWidth( super.fontType ) + itemWidth > this.availableWidth() ) {
         this.startGroup( group );
         line = (TextLine)this.lines.lastElement();
      }

      line.items.addElement( new MenuItem( image, text, itemWidth, imageWidth ) );
      return this;
   }
   
   
   private int availableWidth() {
      return this.width() - margin - 3;
   }
   
   
   private static String replaceAll( String text, String target, String replacement ) {
      int targetLength = target.length();
      
      int index;
      for ( ; (index = text.indexOf( target )) != -1; text = (new StringBuffer() ).append( text.substring( 0, index ) ).append( replacement ).append( text.substring( index + targetLength, text.length() ) ).toString() ) {
         ;
      }
      return text;
   }
   
   
   // Splits the text into segments that fit into maxWidth, breaking at spaces
   // where possible and at newlines always.
   private void wrapText( String text, int style, int font, int group, int maxWidth ) {
      int width = 0;
      String part = null;
      String source = replaceAll( replaceAll( text, "\r\n", "\n" ), "\r", "\n" );
      Font textFont = this.fontFor( font );
      
      int room;
      if ( this.lines.isEmpty() ) {
         room = maxWidth;
      } else {
         room = maxWidth - ((TextLine)this.lines.lastElement()).lineWidth( super.fontType );
      }

      int start = 0;
      int lastSpace = -1;
      int length = source.length();
      int pos = 0;
      
      while ( pos < length ) {
         char ch = source.charAt( pos );
         boolean isSpace = ch == ' ';
         boolean isNewline = ch == '\n';
         boolean isLast = pos == length - 1;
         boolean breakAtSpace = false;
         if ( isLast && !isNewline ) {
            ++pos;
         }
         
         if ( isNewline || isLast || isSpace ) {
            part = source.substring( start, pos );
            
            if ( super.fontType != 8 ) {
               width = textFont.stringWidth( part );
            } else {
               width = FontLoader.instance.stringWidth( part );
            }
         }

         if ( !isNewline && !isLast || width > room ) {
            if ( (isNewline || isLast || isSpace) && width > room ) {
               if ( width < maxWidth && lastSpace != -1 ) {
                  breakAtSpace = true;
               } else if ( maxWidth != room ) {
                  // retry the current word on a fresh line
                  this.startGroup( group );
                  pos = start;
                  room = maxWidth;
                  lastSpace = -1;
                  continue;
               }
            }

            if ( (isNewline || isLast || isSpace) && width > maxWidth && !breakAtSpace ) {
               if ( lastSpace == -1 ) {
                  // no space to break at: cut the word where it fits
                  for ( ; pos >= 1; --pos ) {
                     part = source.substring( start, pos );
                     int partWidth;
                     
                     if ( super.fontType != 8 ) {
                        partWidth = textFont.stringWidth( part );
                     } else {
                        partWidth = FontLoader.instance.stringWidth( part );
                     }
                     
                     if ( partWidth <= room ) {
                        break;
                     }
                  }
                  this.addSegment( part, style, -1, font, group, true, '\u0000' );
                  room = maxWidth;
                  start = pos;
                  lastSpace = -1;
                  continue;
               }
               breakAtSpace = true;
            }

            if ( breakAtSpace ) {
               if ( Settings.isEnabled( 132 ) ) {
                  int end;
                  for ( end = pos; end >= 1; --end ) {
                     part = source.substring( start, end );
                     
                     if ( super.fontType != 8 ) {
                        width = textFont.stringWidth( part );
                     } else {
                        width = FontLoader.instance.stringWidth( part );
                     }
                     
                     if ( width <= room ) {
                        break;
                     }
                  }
                  
                  if ( end - ( lastSpace + 1 ) > 1 ) {
                     this.addSegment( source.substring( start, end ), style, -1, font, group, true, '\u0000' );
                     pos = end;
                  } else {
                     this.addSegment( source.substring( start, lastSpace ), style, -1, font, group, true, ' ' );
                     pos = lastSpace + 1;
                  }
               } else {
                  this.addSegment( source.substring( start, lastSpace ), style, -1, font, group, true, ' ' );
                  pos = lastSpace + 1;
               }
               start = pos;
               room = maxWidth;
               lastSpace = -1;
               continue;
            }

            if ( isSpace ) {
               lastSpace = pos;
            }
            ++pos;
            continue;
         }

         this.addSegment( part, style, -1, font, group, isNewline, isNewline ? '\n' : ' ' );
         room = maxWidth;
         ++pos;
         start = pos;
         lastSpace = -1;
      }
   }
   
   
   public final RichTextView addText( String text, int style, int font, int group ) {
      this.wrapText( text, style, font, group, this.availableWidth() );
      this.invalidate();
      return this;
   }

   
   public static int countLines( String text, int maxWidth, int fontType, int font, int style ) {
      RichTextView view = new RichTextView( (String)null );
      view.setWidth( fontType );
      view.wrapText( text, style, font, -1, maxWidth );
      
      return view.lineCount();
   }
   
   
   public static void drawText( Graphics graphics, String text, int x, int y, int maxWidth, int height, int fontType, int font, int style ) {
      RichTextView view = new RichTextView( (String)null );
      view.setWidth( fontType );
      view.wrapText( text, style, font, -1, maxWidth );
      int totalHeight = 0;
      int count = view.lineCount();

      int i;
      for ( i = 0; i < count; ++i ) {
         totalHeight += view.lineAt( i ).lineHeight( fontType );
      }

      y += (height - totalHeight) / 2;

      for ( i = 0; i < count; ++i ) {
         view.lineAt( i ).paintLine( x, y, graphics, fontType, view );
         y += view.lineAt( i ).lineHeight( fontType );
      }
   }
}
