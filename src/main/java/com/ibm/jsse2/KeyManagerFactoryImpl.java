/*
 * Builds one KeyManagerImpl from a key store and its password in engineInit and hands it out,
 * alone in a one-element array, from engineGetKeyManagers; initialization from a
 * ManagerFactoryParameters always fails.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * The KeyManagerFactory service: a KeyManagerImpl over the key entries of a
 * key store; no key store gives an empty one.
 */
public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi {
    /**
     * Null until engineInit(KeyStore, char[]) succeeds; each later successful call replaces it.
     */
    private KeyManager keyManager;

    @Override
    protected void engineInit(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // If the KeyManagerImpl constructor throws, the field keeps its previous value, which is
        // null on a first call.
        keyManager = new KeyManagerImpl(keyStore, password);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("Only a KeyStore and its password are supported");
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        // Asking before a successful init is an error, not an empty array.
        if (keyManager == null) {
            throw new IllegalStateException("KeyManagerFactory is not initialized");
        }
        return new KeyManager[] {keyManager};
    }
}
