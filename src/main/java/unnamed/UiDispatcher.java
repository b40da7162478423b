/*
 * Moves UI work onto the display's event thread. Each static post method packs its arguments into
 * an Object array and queues a new instance, tagged with an action code, through
 * Display.callSerially. Later, run switches on that code and calls AppUi or ViewHelper. Boxed ints
 * and booleans are read back through helpers that return 0 or false for a null slot. setMidlet
 * must be called before anything is posted, because the Display is found from the stored MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class UiDispatcher implements Runnable {
   /**
    * Action code read by run; codes it has no case for do nothing.
    */
   private int action;
   /**
    * Null for codes 7 and 10, whose cases read no arguments.
    */
   private Object[] args;
   private static MIDlet midlet;


   private UiDispatcher( int action, Object[] args ) {
      this.action = action;
      this.args = args;
   }
   
   
   public final void run() {
      switch ( this.action ) {
         case 1: {
            AppUi.showItem( (NamedItem)this.args[0], getBoolean( this.args, 1 ) );
            break;
         }
         case 4: {
            AppUi.showMessage( (String)this.args[0], -1 );
            break;
         }
         case 5: {
            // Indices follow startTransfer's layout: 0 file, 1 showCancel, 2 percentage, 3 suffix,
            // 4 cancel button, 5 to 12 geometry.
            AppUi.showTransfer( (String)this.args[0], getInteger( this.args, 1 ), getInteger( this.args, 2 ), (byte[])this.args[3], (byte[])this.args[4], getInteger( this.args, 5 ), getInteger( this.args, 6 ), getInteger( this.args, 7 ), getInteger( this.args, 8 ), getInteger( this.args, 9 ), getInteger( this.args, 10 ), getInteger( this.args, 11 ), getInteger( this.args, 12 ) );
            break;
         }
         case 6: {
            ViewHelper.show( (String[])this.args[0] );
            break;
         }
         case 7: {
            // The platform is read when the action runs, not when it was posted.
            AppUi.update( Platform.getCurrent() );
            break;
         }
         case 8: {
            AppUi.setScreen( (ScreenHandler)this.args[0] );
            break;
         }
         case 9: {
            AppUi.showNotice( (String)this.args[0], getBoolean( this.args, 1 ) );
            break;
         }
         case 10: {
            AppUi.exit();
         }
      }
   }

   
   public static void setMidlet( MIDlet midlet ) {
      // postArgs looks up the Display from this MIDlet, so it must be set before the first post.
      UiDispatcher.midlet = midlet;
   }
   
   
   // Runs the action on the UI thread.
   private static synchronized void postArgs( int action, Object[] args ) {
      // Returns at once; run executes later on the event thread, in posting order.
      Display.getDisplay( midlet ).callSerially( new UiDispatcher( action, args ) );
   }

   
   public static void postValue( int action, Object value ) {
      // Wraps one value at index 0, which suits codes 4, 6 and 8, whose cases read only args[0].
      postArgs( action, new Object[]{ value } );
   }
   
   
   private static void postAction( int action ) {
      postArgs( action, null );
   }
   
   
   private static void postPair( int action, Object first, Object second ) {
      postArgs( action, new Object[]{ first, second } );
   }

   
   public static void refresh() {
      postAction( 7 );
   }

   
   public static void postIfChanged( NamedItem item ) {
      if ( !ItemFilter.isFiltered( item ) ) {
         // Filtered items are never posted; the flag is always true here.
         postPair( 1, item, new Boolean( true ) );
      }
   }

  
   public static void startTransfer( String file, int showCancel, int initialPercentage, byte[] suffix, byte[] cancelButton, int x, int y, int w, int h, int thickness, int cx, int cy, int cwidth ) {
      // Thirteen slots, matching the indices 0 to 12 read by case 5.
      Object[] values = new Object[13];
      values[0] = file;
      setInteger( values, 1, showCancel );
      setInteger( values, 2, initialPercentage );
      values[3] = suffix;
      values[4] = cancelButton;
      setInteger( values, 5, x );
      setInteger( values, 6, y );
      setInteger( values, 7, w );
      setInteger( values, 8, h );
      setInteger( values, 9, thickness );
      setInteger( values, 10, cx );
      setInteger( values, 11, cy );
      setInteger( values, 12, cwidth );
      postArgs( 5, values );
      // Called directly on the caller's thread, so it runs before the queued showTransfer.
      AppUi.beginTransfer( file, showCancel );
   }

    
   public static void postFlag( String text, boolean flag ) {
      Object[] values = new Object[2];
      values[0] = text;
      setBoolean( values, 1, flag );
      // Code 9 leads to AppUi.showNotice(text, flag).
      postArgs( 9, values );
   }


   public static void postExit() {
      postAction( 10 );
   }

   
   private static void setBoolean( Object[] values, int index, boolean value ) {
      values[index] = new Boolean( value );
   }

   
   private static boolean getBoolean( Object[] values, int index ) {
      // A null slot reads as false.
      if ( values[index] == null ) {
         return false;
      } else {
         return ( (Boolean)values[index] ).booleanValue();
      }
   }
   
   
   private static void setInteger( Object[] values, int index, int value ) {
      values[index] = new Integer( value );
   }

   
   private static int getInteger( Object[] values, int index ) {
      // A null slot reads as 0.
      if ( values[index] == null ) {
         return 0;
      } else {
         return ( (Integer)values[index] ).intValue();
      }
   }
}
