package com.ibm.jsse2;

import java.io.IOException;

final class RenegotiationInfoExtension extends HelloExtension
{
   final int length;

   final int wireLength;

   final byte[] body;

   static final RenegotiationInfoExtension EMPTY = new RenegotiationInfoExtension((byte) 0);

   private RenegotiationInfoExtension(byte length)
   {
      super(ExtensionType.RENEGOTIATION_INFO);
      this.length = length;
      body = null;
      wireLength = this.length + 1;
   }

   /**
    * Creates a message holding a copy of the given binary data.
    */
   RenegotiationInfoExtension(byte[] data)
   {
      super(ExtensionType.RENEGOTIATION_INFO);
      length = data.length;

      body = new byte[length];
      System.arraycopy(data, 0, body, 0, data.length);

      wireLength = length + 1;
   }

   /**
    * Creates a message holding the two given arrays one after the other.
    */
   RenegotiationInfoExtension(byte[] first, byte[] second)
   {
      super(ExtensionType.RENEGOTIATION_INFO);
      length = first.length + second.length;

      body = new byte[length];
      System.arraycopy(first, 0, body, 0, first.length);
      System.arraycopy(second, 0, body, first.length, second.length);
      wireLength = length + 1;
   }

   /**
    * Reads a message from the given input: the data length
    * comes first, then the data itself.
    */
   RenegotiationInfoExtension(HandshakeInput in, int wireLength) throws IOException
   {
      super(ExtensionType.RENEGOTIATION_INFO);
      this.wireLength = wireLength;
      length = in.getInt8();

      // Read the stuff we need ...
      if (length != 0)
      {
         body = new byte[length];
         in.read(body);
      }
      else
      {
         body = null;
      }
   }


   /**
    * Returns the length of the encoded message, such as for buffer
    * allocation and buffer size checking.
    */
   @Override
   int encodedLength()
   {
      return 1 + 4 + length;
   }


   /**
    * Writes the message out to the specified output stream.
    */
   @Override
   void encode(HandshakeOutput out) throws IOException
   {
      // Type id and total length, then the data with its own length
      out.putInt16(extensionType.id);
      out.putInt16(wireLength);
      out.putInt8(length);
      if (length != 0)
      {
         out.write(body);
      }
   }


   /**
    * Returns a string describing this message
    */
   @Override
   public String toString()
   {
      StringBuilder      buf = new StringBuilder();

      buf.append(strings[5] + extensionType + strings[3] + length + strings[2]);

      if (body == null)
      {
         buf.append(strings[1]);
      }
      else
      {
         for (int i = 0; i < body.length; i++)
         {
            if (i != 0)
            {
               buf.append(strings[0]);
            }
            buf.append(body[i] & 0xff);
         }
      }

      buf.append(strings[4]);
      return buf.toString();
   }

   private static final String[] strings;

   static
   {
      strings = new String[6];
      strings[0] = xorToString("".toCharArray());
      strings[1] = xorToString("".toCharArray());
      strings[2] = xorToString("".toCharArray());
      strings[3] = xorToString("".toCharArray());
      strings[4] = xorToString("".toCharArray());
      strings[5] = xorToString("".toCharArray());
   }

   private static String xorToString (char[] c) {
      for (int i=0; i<c.length; i++) {
         switch (i % 5) {
         case 0:
            c[i] = (char) (c[i] ^ 3);
            break;
         case 1:
            c[i] = (char) (c[i] ^ 28);
            break;
         case 2:
            c[i] = (char) (c[i] ^ 24);
            break;
         case 3:
            c[i] = (char) (c[i] ^ 127);
            break;
         default:
            c[i] = (char) (c[i] ^ 56);
         }
      }
      return (new String(c)).intern();
   }
}
