package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class ApplicationInputStream extends InputStream
{
   // The socket this stream acquires
   // its records from.
   private SslSocketImpl recordSource;

   // A one-element array used for
   // implementing read().
   private final byte[] singleByte = new byte[1];

   // Temporary buffer used by skip() for bytes skipped.
   private static final byte[] skipBuffer = new byte[1024];

   AppRecord readBuffer = new AppRecord();
   
   ApplicationInputStream(SslSocketImpl ssl)
   {
      recordSource = ssl;
   }

   @Override
   public int available() throws IOException
   {
      // Nothing is available once the record source
      // reports so or while the buffer is not ready
      if (recordSource.checkReadable() || !readBuffer.isReady())
      {
         return 0;
      }

      // Get the available bytes left inside
      // the record buffer
      int total = readBuffer.available();

      if (addPendingBytes)
      {
         // Also count the bytes still pending in the record source.
         total += recordSource.available();
      }

      return total;
   }

   
   @Override
   public synchronized int read() throws IOException
   {
      if (read(singleByte, 0, 1) <= 0)
      {
         return -1;
      }

      return singleByte[0] & 0x000000FF;
   }

   @Override
   public synchronized int read(byte[] buffer, int offset, int len)
      throws IOException
   {
      if (buffer == null)
      {
         throw new NullPointerException();
      }

      if (offset < 0 || len < 0 || len > buffer.length - offset)
      {
         throw new IndexOutOfBoundsException();
      }

      // Nothing can be read once the record source reports so
      if (recordSource.checkReadable())
      {
         return -1;
      }

      // Nothing is asked for, and there is nothing to wait for
      if (len == 0 && readBuffer.available() == 0)
      {
         return 0;
      }

      try
      {
         for (;;)
         {
            // Wait for data to become available
            // unless some data is already there.
            if (readBuffer.available() == 0)
            {
               recordSource.receiveAppRecord(readBuffer);

               // Stop if the source can no longer be read
               if (recordSource.checkReadable())
               {
                  return -1;
               }
            }
            else
            {
               // Read in as many bytes as we can at
               // this point in time.
               int count = Math.min(len, readBuffer.available());
               int number = readBuffer.read(buffer, offset, count);

               if (len == 0 && number == 0)
               {
                  // Nothing was asked for.
                  return 0;
               }


               if (number == 0 && debug != null && 
                  Debug.isOn(strings[1]))
               {
                  System.out.println(strings[0]);
               }

               if (number != 0)
               {
                  // Return a successful read.
                  return number;
               }
            }
         }
      }
      catch (Exception e)
      {

         // Let the record source handle the failure.
         recordSource.handleException(e);

         return -1;
      }
   }

   @Override
   public synchronized long skip(long n) throws IOException
   {
      long skipped = 0;

      while (n > 0)
      {
         int len = (int) Math.min(n, skipBuffer.length);
         int r = read(skipBuffer, 0, len);

         if (r <= 0)
         {
            break;
         }

         n -= r;
         skipped += r;
      }

      return skipped;
   }

   /**
    Closes this stream by closing the record source.
    * @exception  IOException  if an I/O error occurs.
    */
   @Override
   public void close() throws IOException
   {
      recordSource.close();
   }
   
   private static boolean addPendingBytes;
        
   private final static Debug debug = Debug.getInstance(xorToString(xorToChars("")));  

   private static final String[] strings;

   static
   {
      strings = new String[2];
      strings[0] = xorToString(xorToChars(""));
      strings[1] = xorToString(xorToChars(""));

      Object property = AccessController.doPrivileged(new 
         PrivilegedAction() {
         private static final String[] strings;

         @Override
         public Object run() {
            return strings[0].isEmpty() ? strings[1] : System.getProperty(strings[0], strings[1]);
         }

         static {
           strings = new String[2];
           strings[0] = xorToString("".toCharArray());
           strings[1] = xorToString("".toCharArray());
         }
       
       private static String xorToString (char[] c) {
         for (int i=0; i<c.length; i++) {
           switch (i % 5) {
             case 0:
               c[i] = (char) (c[i] ^ 25);
               break;
             case 1:
               c[i] = (char) (c[i] ^ 53);
               break;
             case 2:
               c[i] = (char) (c[i] ^ 25);
               break;
             case 3:
               c[i] = (char) (c[i] ^ 106);
               break;
             default:
               c[i] = (char) (c[i] ^ 70);
           }
         }
         return (new String(c)).intern();
       }       }); 

      String propValue = (String)property;

      if (xorToString(xorToChars("")).equalsIgnoreCase(propValue)) {
         if (debug != null &&
            Debug.isOn(strings[1])) {
            System.out.println(xorToString(xorToChars("")));
         }

         addPendingBytes = true;
      } else {
         addPendingBytes = false;
      }
   }

   private static char[] xorToChars(String s) {
      char[] c = s.toCharArray();
      int len = c.length;

      switch (len) {
        case 1:
          c[0] ^= 118;
          break;
        default:
          return c;
      }

      return c;
    }

   private static String xorToString (char[] c) {
      for (int i=0; i<c.length; i++) {
        switch (i % 5) {
          case 0:
            c[i] = (char) (c[i] ^ 69);
            break;
          case 1:
            c[i] = (char) (c[i] ^ 72);
            break;
          case 2:
            c[i] = (char) (c[i] ^ 110);
            break;
          case 3:
            c[i] = (char) (c[i] ^ 36);
            break;
          default:
            c[i] = (char) (c[i] ^ 118);
        }
      }
      return (new String(c)).intern();
   }       
}
