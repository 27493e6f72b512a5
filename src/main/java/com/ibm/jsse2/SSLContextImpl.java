package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLContextImpl extends SSLContextSpi
{

   /**
    * The random number generator which will be
    * supplied to the various SSLSocket/SSLEngine instances
    * created from this context.
    */
   private SecureRandom random;

   /**
    * The key manager which is used for authentication of
    * selected side.
    *
    * <P> When a <code>KeyManager</code> instance is supplied by
    * the application and not of type <code>X509ExtendedKeyManager</code>
    * we wrap it by a <code>KeyManagerWrapper</code>.
    */
   private X509ExtendedKeyManager keyManager;

   /**
    * The trust manager which is supplied to the
    * various SSLSocket instances created from this
    * context.
    *
    * <P> When a <code>TrustManager</code> instance is supplied by
    * the application and not of type <code>X509ExtendedTrustManager</code>
    * we wrap it by an <code>AlgorithmCheckingTrustManager</code>.
    */
   X509TrustManager trustManager;

   /**
    * The session table and the client and server session
    * contexts. A context built from a prototype shares them.
    */
   private final SessionCache sessionTable;
   private final SessionContextImpl clientSessionContext;
   private final SessionContextImpl serverSessionContext;

   /**
    * The init method has been called on this
    * SSLContextImpl to ensure that all the
    * required key- and trust-managers have been
    * supplied. This is checked before socket factories
    * and SSLEngines are created.
    */
   private boolean initialized;

   /**
    * Public constructor, which builds a context with default cipher suites.
    */
   public SSLContextImpl()
   {
      this((SSLContextImpl) null);
   }

   /**
    * Internal constructor using the given cipher suites.
    */
   SSLContextImpl(String[] protocols)
   {
      super();
      sessionTable = new SessionCache();
      clientSessionContext = sessionTable.clientContext;
      serverSessionContext = sessionTable.serverContext;
      this.protocols = protocols;
   }

   /**
    * Builds an uninitialized context that shares the caches and cipher
    * suites of the given prototype, or picks the cipher suites from the
    * settings when no prototype is given.
    */
   SSLContextImpl(SSLContextImpl prototype)
   {
      if (prototype == null)
      {
        sessionTable = new SessionCache();
        clientSessionContext = sessionTable.clientContext;
        serverSessionContext = sessionTable.serverContext;
        protocols = ProtocolVersion.defaultProtocols;

        if(ConstraintSettings.useAlternateSuites())
        {
           protocols = ProtocolVersion.alternateProtocols;
         }

         if(ConstraintSettings.getMode() == 1 || ConstraintSettings.getLevel() != 0)
         {
         protocols = ProtocolVersion.restrictedProtocols;
         }

         if(ConstraintSettings.getMode() == 2)
         {
            protocols = new String[] 
            {strings[13], strings[12], strings[11]};
         }

         // A configured protocol list overrides everything else
         
         if(ConstraintSettings.getCipherSuites() != null)
         {
            protocols = ConstraintSettings.getCipherSuites();
         }
      }
      else
      {
         sessionTable = prototype.sessionTable;
         clientSessionContext = prototype.clientSessionContext;
         serverSessionContext = prototype.serverSessionContext;
         protocols = prototype.protocols;
      }
   }

   /**
    * Initializes the context
    */
   @Override
   protected void engineInit(KeyManager[] km, TrustManager[] tm,
                             SecureRandom random)
      throws KeyManagementException
   {
      initialized = false;

      // Try to create built-in KeyManager in case none is provided.
      if (km == null)
      {
         try
         {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(strings[9]);
            kmf.init((KeyStore) null, null);
            km = kmf.getKeyManagers();
         }
         catch (Exception e)
         {

            // ignore exceptions here
         }
      }

      // Possibly wrap a KeyManagerWrapper
      // around the supplied array of KeyManager
      keyManager = selectKeyManager(km);

      // Try to create built-in TrustManager in case none is provided.
      if (tm == null)
      {
         try
         {
            TrustManagerFactory tmf =
               TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            tm = tmf.getTrustManagers();
         }
         catch (Exception e)
         {
            // ignore exceptions here
         }
      }

      trustManager = selectTrustManager(tm);

      // Use the specified SecureRandom or fall back to the default one

      this.random = (random != null) ? random 
      : CryptoFactory.getSecureRandom();


      // Draw one value from the generator, with debug output around it
      if (debug != null && Debug.isOn(strings[7]))
      {
         System.out.println(strings[8]);
      }
      this.random.nextInt();
      if (debug != null && Debug.isOn(strings[7]))
      {
         System.out.println(strings[10]);
      }

      initialized = true;
   }

   /**
    * Select the trust manager to be used in this connection. The first
    * X509TrustManager is used as is when it is an
    * X509ExtendedTrustManager, otherwise it is wrapped in an
    * AlgorithmCheckingTrustManager. If none is given, we return
    * RejectingTrustManager.INSTANCE.
    *
    * This function must guarantee that a non-null tm is returned.
    */
   private X509TrustManager selectTrustManager(TrustManager[] tm)
      throws KeyManagementException
   {
      for (int i = 0; tm != null && i < tm.length; i++)
      {
         if (tm[i] instanceof X509TrustManager)
         {
            if (debug != null && Debug.isOn(strings[1]))
            {
               System.out.println(
                     strings[2] + tm[i].getClass().getName());
            }
            if (tm[i] instanceof X509ExtendedTrustManager)
            {
               return (X509TrustManager) tm[i];
            }
            else
            {
               return
                  new AlgorithmCheckingTrustManager((X509TrustManager) tm[i]);
            }
         }
      }
      return RejectingTrustManager.INSTANCE;
   }

   /*
    * Select the key manager to be used in this connection. The first
    * X509KeyManager is used as is when it is an X509ExtendedKeyManager,
    * otherwise it is wrapped in a KeyManagerWrapper. If none is given,
    * we return KeyManagers.EMPTY.
    *
    * This function must guarantee that a non-null km is returned.
    */
   private X509ExtendedKeyManager selectKeyManager(KeyManager[] km)
      throws KeyManagementException
   {
      for (int i = 0; km != null && i < km.length; i++)
      {
         if (!(km[i] instanceof X509KeyManager))
         {
            continue;
         }
         if (km[i] instanceof X509ExtendedKeyManager)
         {
            if (debug != null && Debug.isOn(strings[1]))
            {
               System.out.println(strings[5] + km[i].getClass().getName());
            }
            return (X509ExtendedKeyManager) km[i];
         }

         // X509KeyManager exists, but not X509ExtendedKeyManager
         if (debug != null && Debug.isOn(strings[7]))
         {
            System.out.println(strings[4]);
         }
         KeyManagerWrapper wrapped = new KeyManagerWrapper((X509KeyManager)km[i]);
         if (debug != null && Debug.isOn(strings[1]))
         {
            System.out.println(
                  strings[6] + wrapped.getClass().getName());
         }
         return wrapped;
      }
      return KeyManagers.EMPTY;
   }

   /**
    * Create a standard SSL socket factory.
    */
   @Override
   protected SSLSocketFactory engineGetSocketFactory()
   {
      if (!initialized) {
         throw new IllegalStateException(strings[0]);
      } else {
         return new SSLSocketFactoryImpl(this);
      }
   }

   /**
    * Create a standard SSL server socket factory.
    */
   @Override
   protected SSLServerSocketFactory engineGetServerSocketFactory() {
      if (!initialized) {
         throw new IllegalStateException(strings[3]);
      } else {
         return new SSLServerSocketFactoryImpl(this);
      }
   }

   /**
    * Create a standard SSL engine.
    */
   @Override
   protected SSLEngine engineCreateSSLEngine()
   {
      if (!initialized) {
         throw new IllegalStateException(strings[0]);
      } else {
         return new ExtendedSSLEngine(this);
      }
   }

   /**
    * Create a standard SSL engine.
    */
   @Override
   protected SSLEngine engineCreateSSLEngine(String peerHost, int peerPort)
   {
      if (!initialized) {
         throw new IllegalStateException(strings[0]);
      } else {
         return new ExtendedSSLEngine(this, peerHost, peerPort);
      }
   }

   /**
    * Returns the client session context.
    */
   @Override
   protected SSLSessionContext engineGetClientSessionContext()
   {
      return clientSessionContext;
   }

   /**
    * Returns the server session context.
    */
   @Override
   protected SSLSessionContext engineGetServerSessionContext() {
      return serverSessionContext;
   }

   SecureRandom getRandom()
   {
      return random;
   }

   /**
    * Returns the key manager in this context.
    */
   X509ExtendedKeyManager getKeyManager() {
      return keyManager;
   }

   /**
    * Returns the trust manager in this context.
    */
   X509TrustManager getTrustManager() {
      return trustManager;
   }

   /**
    * Returns a reference to the internal session table of this
    * context.
    */
   SessionCache getSessionTable() {
      return sessionTable;
   }

   private static final Debug debug = Debug.getInstance(xorToString(xorToChars("")));

   private static final String[] strings;

   static
   {
      strings = new String[14];
      strings[0] = xorToString(xorToChars(""));
      strings[1] = xorToString(xorToChars(""));
      strings[2] = xorToString(xorToChars(""));
      strings[3] = xorToString(xorToChars(""));
      strings[4] = xorToString(xorToChars(""));
      strings[5] = xorToString(xorToChars(""));
      strings[6] = xorToString(xorToChars(""));
      strings[7] = xorToString(xorToChars(""));
      strings[8] = xorToString(xorToChars(""));
      strings[9] = xorToString(xorToChars(""));
      strings[10] = xorToString(xorToChars(""));
      strings[11] = xorToString(xorToChars(""));
      strings[12] = xorToString(xorToChars(""));
      strings[13] = xorToString(xorToChars(""));
   }

   private static char[] xorToChars(String s)
   {
      char[] c = s.toCharArray();
      int len = c.length;

      switch (len)
      {
         case 1:
            c[0] ^= 24;
         default:
            return c;
      }
   }

   private static String xorToString (char[] c)
   {
      for (int i=0; i < c.length; i++)
      {
         switch (i % 5)
         {
            case 0:
               c[i] = (char) (c[i] ^ 48);
               break;
            case 1:
               c[i] = (char) (c[i] ^ 112);
               break;
            case 2:
               c[i] = (char) (c[i] ^ 84);
               break;
            case 3:
               c[i] = (char) (c[i] ^ 25);
               break;
            default:
               c[i] = (char) (c[i] ^ 24);
         }
      }
      return (new String(c)).intern();
   }


   String[] protocols = null;
}
