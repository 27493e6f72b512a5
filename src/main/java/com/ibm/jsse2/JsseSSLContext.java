/*
 * Wraps a handshake message around a delegate: an instance of an implementation class that is
 * looked up once, when the class is initialized, inside a privileged action. Building a plain
 * JsseSSLContext creates that delegate. The client or server constructor then passes its arguments
 * to the delegate's matching init method. After that, length, serialization, printing, session id
 * and principal queries all go straight to the delegate, while the message type is answered here.
 * An instance whose runtime class is a subclass gets no delegate of its own.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class JsseSSLContext extends HandshakeComponent
{
    /**
     * Set once by each constructor through newDelegate. It is null for subclass instances and when
     * the implementation class could not be loaded, and then the forwarding methods have nothing
     * to call.
     */
    private final JsseSSLContext delegate;

    private static final String unusedString;

    private static final Class<?> implClass;
    
    private static final String exceptionMessage;

    static {
        exceptionMessage = decode("");
        unusedString = decode("");
        // The lookup runs under doPrivileged, so it uses this class's own permissions rather than
        // those of whichever caller first starts class initialization.
        implClass = AccessController.doPrivileged(new PrivilegedAction<Class<?>>() {
            private final String className = decodeClassName("");

            @Override
            public Class<?> run() {
                try {
                    // A null loader asks the bootstrap class loader, and true initializes the
                    // found class at once.
                    return Class.forName(className, true, null);
                }
                catch (ClassNotFoundException e) {
                    // A missing class leaves implClass null, so newDelegate returns null and the
                    // constructors that take arguments throw IllegalStateException.
                    return null;
                }
            }

            // Decodes the obfuscated implementation class name.
            private String decodeClassName(final String encoded) {
                final char[] chars = encoded.toCharArray();
                int i = 0;
                while (i < chars.length) {
                    int mask;
                    // The mask repeats every five characters; for example, index 7 takes the
                    // case-2 mask because 7 % 5 is 2.
                    switch (i % 5) {
                        case 0:
                            mask = 55;
                            break;
                        case 1:
                            mask = 57;
                            break;
                        case 2:
                            mask = 82;
                            break;
                        case 3:
                            mask = 56;
                            break;
                        default:
                            mask = 57;
                            break;
                    }
                    chars[i] ^= mask;
                    i++;
                }
                // Interning returns the shared canonical String instance for this content.
                return new String(chars).intern();
            }
        });
    }

    // Decodes an obfuscated string constant.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 97;
                    break;
            }
            chars[i] ^= mask;
            i++;
        }
        return new String(chars).intern();
    }
    
    private JsseSSLContext newDelegate() {
        // The exact-class test ends the chain of delegates: an instance created from implClass has
        // a subclass as its runtime class, so it builds no delegate for itself.
        if (getClass() == JsseSSLContext.class && implClass != null) {
            try {
                // Uses the public no-argument constructor; the two reflection failures are
                // rethrown as AssertionError instead of checked exceptions.
                return (JsseSSLContext)implClass.newInstance();
            }
            catch (InstantiationException e) {
                throw new AssertionError(e);
            }
            catch (IllegalAccessException e2) {
                throw new AssertionError(e2);
            }
        }
        return null;
    }
    
    /**
     * Creates the delegate but runs no init method, so initClient or initServer has to be called
     * separately.
     */
    public JsseSSLContext() {
        this.delegate = this.newDelegate();
    }
    
    /**
     * Client-side construction needs a delegate and passes all five arguments through initClient
     * to the delegate unchanged.
     */
    public JsseSSLContext(final String serverName, final boolean b, final AccessControlContext accessControlContext, final ProtocolVersion protocolVersion, final SecureRandom secureRandom) throws IOException {
        this.delegate = this.newDelegate();
        if (this.delegate != null) {
            this.initClient(serverName, b, accessControlContext, protocolVersion, secureRandom);
            return;
        }
        throw new IllegalStateException(JsseSSLContext.exceptionMessage);
    }
    
    /**
     * Server-side counterpart, passing both versions, the random source, the incoming handshake
     * input and the key array through initServer.
     */
    public JsseSSLContext(final ProtocolVersion protocolVersion, final ProtocolVersion clientVersion, final SecureRandom secureRandom, final HandshakeInput handshakeInput, final SecretKey[] serverKeys) throws IOException {
        this.delegate = this.newDelegate();
        if (this.delegate != null) {
            this.initServer(protocolVersion, clientVersion, secureRandom, handshakeInput, serverKeys);
            return;
        }
        throw new IllegalStateException(JsseSSLContext.exceptionMessage);
    }
    
    @Override
    int messageType() {
        // The message type is fixed here and is never asked of the delegate.
        return CLIENT_KEY_EXCHANGE;
    }
    
    @Override
    public int messageLength() {
        // Unlike the init methods, this and the other forwarding methods do not test delegate for
        // null.
        return this.delegate.messageLength();
    }
    
    @Override
    public void write(final HandshakeOutput handshakeOutput) throws IOException {
        this.delegate.write(handshakeOutput);
    }
    
    @Override
    public void print(final PrintStream printStream) throws IOException {
        this.delegate.print(printStream);
    }
    
    public void initClient(final String serverName, final boolean b, final AccessControlContext accessControlContext, final ProtocolVersion protocolVersion, final SecureRandom secureRandom) throws IOException {
        // The null test lets a subclass instance, which has no delegate, call this method; the
        // call then does nothing.
        if (this.delegate != null) {
            this.delegate.initClient(serverName, b, accessControlContext, protocolVersion, secureRandom);
        }
    }
    
    public void initServer(final ProtocolVersion protocolVersion, final ProtocolVersion clientVersion, final SecureRandom secureRandom, final HandshakeInput handshakeInput, final SecretKey[] serverKeys) throws IOException {
        if (this.delegate != null) {
            this.delegate.initServer(protocolVersion, clientVersion, secureRandom, handshakeInput, serverKeys);
        }
    }
    
    public byte[] getSessionId() {
        return this.delegate.getSessionId();
    }
    
    public Principal getPeerPrincipal() {
        return this.delegate.getPeerPrincipal();
    }
    
    public Principal getLocalPrincipal() {
        return this.delegate.getLocalPrincipal();
    }
}
