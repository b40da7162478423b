package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class FileStore extends BaseStore {
   /**
    * Null until open is called; every instance method except closeAll dereferences it.
    */
   private FileConnection connection;


   // Lists the roots for "/", otherwise the entries of the directory, preceded by "../".
   public static String[] listFiles( String path, boolean dirsOnly ) throws ProtocolException {
      try {
         String[] names;

         // "/" is the only path that lists the roots instead of a directory.
         if ( path.equals( "/" ) ) {
            String[] roots = FileSystemRegistry.listRoots();
            names = new String[roots.length];

            for ( int i = 0; i < roots.length; ++i ) {
               // Drops the first character of each root name.
               names[i] = roots[i].substring( 1 );
            }
         } else {
            // Path is appended after two slashes, so it must start with its own "/" (open and
            // listFiles differ here from getTotalSize).
            FileConnection directory = (FileConnection)Connector.open( (new StringBuffer() ).append( "file://" ).append( path ).toString() );
            Connection directoryConnection = directory;
            String[] entries = directory.list();
            // Closed right after list, since the entry names are already in the array.
            directoryConnection.close();
            // One extra slot for the leading "../" entry.
            Vector result = new Vector( entries.length + 1 );
            result.addElement( "../" );

            for ( int i = 0; i < entries.length; ++i ) {
               // Keeps an entry unless dirsOnly is set and the entry has no trailing "/"; with
               // dirsOnly false every entry is kept.
               if ( !( dirsOnly & !entries[i].endsWith( "/" ) ) ) {
                  // Strips path.length() characters, so with path "/a/" an entry "/a/b.txt"
                  // becomes "b.txt".
                  result.addElement( entries[i].substring( path.length() ) );
               }
            }

            names = new String[result.size()];
            result.copyInto( names );
         }
         return names;
      } catch ( Exception e ) {
         e.printStackTrace();
         // Any failure, including a missing directory, ends as this ProtocolException after the
         // trace is printed.
         throw new ProtocolException( 191, 0, true );
      }
   }


   public final void open( String path ) throws Exception {
      this.connection = (FileConnection)Connector.open( (new StringBuffer() ).append( "file://" ).append( path ).toString() );
   }


   public final OutputStream openOutput() throws Exception {
      if ( !this.connection.exists() ) {
         this.connection.create();
      } else if ( this.connection.exists() & super.outputStream == null ) {
         this.connection.delete();
         this.connection.create();
      }

      if ( super.outputStream != null ) {
         return super.outputStream;
      } else {
         return ( (OutputConnection)this.connection ).openOutputStream();
      }
   }


   public final InputStream openInput() throws Exception {
      if ( super.inputStream != null ) {
         return super.inputStream;
      } else {
         return ( (InputConnection)this.connection ).openInputStream();
      }
   }


   /**
    * Closes input, then output, then the connection; an exception stops the later closes and is
    * only printed.
    */
   public final void closeAll() {
      try {
         if ( super.inputStream != null ) {
            super.inputStream.close();
         }

         if ( super.outputStream != null ) {
            super.outputStream.close();
         }

         if ( this.connection != null ) {
            this.connection.close();
         }
      } catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   
   public final long getFileSize() throws Exception {
      // Returns -1 when open was never called.
      return this.connection != null ? this.connection.fileSize() : -1L;
   }

   
   public static long getTotalSize( String path ) throws Exception {
      // Three slashes here, so path is given without a leading "/".
      FileConnection file = (FileConnection)Connector.open( (new StringBuffer() ).append( "file:///" ).append( path ).toString() );
      long totalSize = 0L;
      Connection fileConnection = file;
      totalSize = file.totalSize();
      fileConnection.close();
      return totalSize;
   }
}
