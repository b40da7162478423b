/*
 * Receives link and notice text; supplies the ContactItem context.
 */
package unnamed;

public interface PageListener {

   void onLink( String text );
   
   void onNotice( String text );

   ContactItem getContext();
}
