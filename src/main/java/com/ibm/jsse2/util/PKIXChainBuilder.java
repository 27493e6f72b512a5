package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * Finds a certificate chain for the given certificate array.
 */

public final class PKIXChainBuilder extends ChainBuilderBase {   
  private static final String[] strings;

  private static final boolean revocationEnabled;

  static
  {
    final String[] encoded =
    {
//0 
      "",
//1 
      "",
//2 
      "",
//3 
      "",
//4 
      "",
//5 
      "",
//6 
      "",
//7 
      "",
//8 
      "",
//9 
      "",
//10 
      "",
//11 
      "",
//12 
      "",
//13 
      "",
//14 
      "",
//15 
      "",
    };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
      strings[i] = decode(encoded[i]);

    revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(strings[15]));
  }

  /** Reverses the XOR masking applied to the string constants. */
  private static String decode(String encoded)
  {
    final char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      final int mask;
      switch (i % 5)
      {
        case 0:
          mask = 61;
          break;
        case 1:
          mask = 109;
          break;
        case 2:
          mask = 5;
          break;
        case 3:
          mask = 5;
          break;
        default:
          mask = 34;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  private static final boolean strict = true;
  
  /** The trusted certificates. */
  private final Set<X509Certificate> trustedCerts;

  /** The number of certs that were actually checked during the validation. */
  
  private int validatedCount = -1;
  
  /**
   * The {@code CertificateFactory} used to generate {@code CertPath}
   * objects during validation.
   */
  private final CertificateFactory certFactory;
  
  /** The PKIX parameters. */
  private final PKIXBuilderParameters pkixParams;
  
  /** Public keys of the trusted certificates, mapped by subject. */
  private final Map<X500Principal, List<PublicKey>> certsByIssuer;
  
  /** Whether to verify the signatures of the certificates. */
  private final boolean verifySignatures;
  
  /**
   * Create a new {@code PKIXChainBuilder}.
   *
   * @param pkixAlgorithm the algorithm name
   * @param trustAnchors a set of X509Certificates for use as trust anchors
   *
   * @throws RuntimeException if an error occurs during initialization
   */
  PKIXChainBuilder(String pkixAlgorithm, Collection<X509Certificate> trustAnchors)
  {
    super(strings[4], pkixAlgorithm);
    if (trustAnchors instanceof Set)
      trustedCerts = (Set<X509Certificate>)trustAnchors;
    else
      trustedCerts = new HashSet<X509Certificate>(trustAnchors);
    
    final Set<TrustAnchor> trustAnchorSet = new HashSet<TrustAnchor>();
    for (X509Certificate trustAnchor : trustAnchors)
      trustAnchorSet.add(new TrustAnchor(trustAnchor, null));
    
    try 
    {
      pkixParams = new PKIXBuilderParameters(trustAnchorSet, null);
    }
    catch (InvalidAlgorithmParameterException iape)
    {
      throw new RuntimeException(strings[10] + iape.toString(), iape);
    }
    
    configureRevocation(pkixAlgorithm);
    
    // Initialize certs-by-issuer map.
    certsByIssuer = new HashMap<X500Principal, List<PublicKey>>();
    for (X509Certificate trustAnchor : trustAnchors)
    {
      final X500Principal subject
        = trustAnchor.getSubjectX500Principal();
      final List<PublicKey> keys;
      if (certsByIssuer.containsKey(subject))
        keys = certsByIssuer.get(subject);
      else
      {
        keys = new ArrayList<PublicKey>();
        certsByIssuer.put(subject, keys);
      }
      keys.add(trustAnchor.getPublicKey());
    }
    
    try
    {
      // Create an instance of the CertificateFactory
      // used to create a CertPath for each validation.
      certFactory = CertificateFactory.getInstance(strings[3], strings[1]);
    }
    catch (CertificateException ce)
    {
      throw new RuntimeException(strings[5], ce);
    }
    catch (NoSuchProviderException n)
    {
      throw new RuntimeException(strings[2], n);
    }

    verifySignatures = pkixAlgorithm.equals(strings[0]);
  }

  /**
   * Create a new {@code PKIXChainBuilder} from existing builder parameters.
   *
   * @param pkixAlgorithm the algorithm name
   * @param pkixBuilderParams the parameters whose trust anchors are used
   *
   * @throws RuntimeException if an error occurs during initialization
   */
  PKIXChainBuilder(String pkixAlgorithm, PKIXBuilderParameters pkixBuilderParams)
  {
    super(strings[4], pkixAlgorithm);
    trustedCerts = new HashSet<X509Certificate>();
    for (TrustAnchor anchor : pkixBuilderParams.getTrustAnchors())
    {
      final X509Certificate anchorCert = anchor.getTrustedCert();
      if (anchorCert != null)
        trustedCerts.add(anchorCert);
    }
    pkixParams = pkixBuilderParams;

    // Initialize certs-by-issuer map.
    certsByIssuer = new HashMap<X500Principal, List<PublicKey>>();
    for (X509Certificate trustAnchor : trustedCerts)
    {
      final X500Principal subject
        = trustAnchor.getSubjectX500Principal();
      final List<PublicKey> keys;
      if (certsByIssuer.containsKey(subject))
        keys = certsByIssuer.get(subject);
      else
      {
        keys = new ArrayList<PublicKey>();
        certsByIssuer.put(subject, keys);
      }
      keys.add(trustAnchor.getPublicKey());
    }
    
    try
    {
      // Create an instance of the CertificateFactory
      // used to create a CertPath for each validation.
      certFactory = CertificateFactory.getInstance(strings[3], strings[1]);
    }
    catch (CertificateException ce)
    {
      throw new RuntimeException(strings[5], ce);
    }
    catch (NoSuchProviderException n)
    {
      throw new RuntimeException(strings[2], n);
    }

    verifySignatures = pkixAlgorithm.equals(strings[0]);
  }

  /* javadoc inherited */
  @Override
  public Collection<X509Certificate> getTrustedCertificates()
  { return trustedCerts; }

  public int getValidatedCount() 
  { return validatedCount; }
  
  private void configureRevocation(String pkixAlgorithm)
  {
    boolean enabled = false;
    if (pkixAlgorithm == strings[13] || pkixAlgorithm == strings[12])
      enabled = revocationEnabled;

    pkixParams.setRevocationEnabled(enabled);
  }
  
  /**
   * Gets the parameters for the internal instance of {@code PKIXBuilderParameters}.
   * <p>
   * Modifications to these parameters will only have an effect for subsequent
   * operations on these objects.
   *
   * @return the parameters for the internal instance of
   *         {@code PKIXBuilderParameters}
   */
  public PKIXBuilderParameters getParameters()
  { return pkixParams; }

  /* javadoc inherited */
  @Override
  X509Certificate[] buildChain(
      X509Certificate[] certs, Collection<X509Certificate> legacyAnchors,
      AlgorithmConstraints constraints, Object parameter)
    throws CertificateException
  { 
    if ((certs == null) || (certs.length == 0))
      throw new CertificateException(strings[11]);

    // Initialize the PKIX parameters.
    final PKIXBuilderParameters params
      = (PKIXBuilderParameters)pkixParams.clone();

    if (constraints != null)
      params.addCertPathChecker(new AlgorithmChecker(constraints));

    /*
     * If the certificate chain was provided via the certs parameter,
     * and all of the certificates look reasonable
     * (i.e. each certificate has the same issuer as the next one in the list
     * and if one of the certificates in the list is a trusted certificate),
     * validate the certificate chain from the cert array
     * instead of building a certificate chain.
     * If a problem is detected, the certificate chain is built.
     */
    X500Principal someIssuer = null;
    for (int certIndex = 0; certIndex < certs.length; certIndex++)
    {
      final X509Certificate cert = certs[certIndex];
      final X500Principal certIssuer
          = cert.getSubjectX500Principal();

      if ((certIndex != 0) && !certIssuer.equals(someIssuer))
          return buildCertPath(certs, legacyAnchors, params);

      // If this certificate is a trusted certificate,
      // validate either the first portion of the given cert chain
      // or the whole chain.
      final boolean isSelfSigned
        = trustedCerts.contains(cert)
          || (certsByIssuer.containsKey(certIssuer)
              && certsByIssuer.get(certIssuer).contains(cert.getPublicKey()));
      if (isSelfSigned)
      {
        // If the first certificate is itself trusted, return it alone.
        if (certIndex == 0)
          return new X509Certificate[] {certs[0]};

        final X509Certificate[] subset
          = new X509Certificate[certIndex];
        System.arraycopy(certs, 0, subset, 0, certIndex);
        return validateChain(subset, params);
      }

      someIssuer = cert.getIssuerX500Principal();
    }

    // Check whether latter certificate is signed by some trusted CA.
    final X509Certificate lastCert = certs[certs.length - 1];
    someIssuer = lastCert.getIssuerX500Principal();
    final X500Principal lastCertSubject = lastCert.getSubjectX500Principal();
    if (certsByIssuer.containsKey(someIssuer)
        && isSignedByAnyKey(certsByIssuer.get(someIssuer), lastCert))
      return validateChain(certs, params);

    // if in strict mode, then fail

    if (verifySignatures)
    {
      // If the chain was not built from a trusted anchor,
      // yet their subject/issuer is consistent with the rest of the chain,
      // attempt validation, which should at least throw an CertificateException
      // indicating signature verification failure.
      if (certs.length > 1)
      {
        final X509Certificate[] subset = new X509Certificate[certs.length - 1];
        System.arraycopy(certs, 0, subset, 0, subset.length);
        try
        {
          params.setTrustAnchors(Collections.singleton
              (new TrustAnchor(certs[certs.length - 1], null)));
        }
        catch (InvalidAlgorithmParameterException iape)
        {
          throw new CertificateException(iape);
        }
        validateChain(subset, params);
      }  
      throw new CertChainException(CertChainException.NO_PATH_FOUND);
    }

    return buildCertPath(certs, legacyAnchors, params);
  }

  private boolean isSignedByAnyKey(List<PublicKey> keys, X509Certificate lastCert)
  {
    boolean result = false;
    if (verifySignatures)
    {
      for (PublicKey key : keys)
      {
        try
        {
          lastCert.verify(key);
          result = true;
          break;
        } 
        catch (Exception e)
        {
          // try next key
        }
      }
    }
    else
      result = true;

    return result;
  }
  
  /**
   * Append a trust anchor to the certificate chain.
   *
   * @param cp  the certification path of the certificate chain
   * @param ta  the TrustAnchor to be appended
   * @return    an array of X509Certificates representing the full chain
   *
   * @throws CertificateException if the trust anchor cannot be extracted
   */
  private static X509Certificate[] appendTrustAnchor(CertPath cp, TrustAnchor ta)
    throws CertificateException
  {
    final List<?> cl = cp.getCertificates();

    // Create an array 1 element bigger, to allow for the
    // trusted issuer.
    X509Certificate[] chain = new X509Certificate[cl.size() + 1];
    cl.toArray(chain);
    final X509Certificate trustedIssuer = ta.getTrustedCert();
    if (trustedIssuer == null)
      throw new CertChainException(strings[14]);
    chain[chain.length - 1] = trustedIssuer;
    return chain;
  }
 
  /**
   * Apply the validation date to the builder parameters, if it is not
   * null.
   *
   * @param params  the builder parameters
   */
  private void applyValidationDate(PKIXBuilderParameters params)
  {
    if (validationDate != null) {
      params.setDate(validationDate);
    }
  }
  
  /**
   * Use {@code CertPathValidator} to validate the given chain. If it does
   * not throw {@code CertPathValidatorException}, then the chain is valid.
   * The adjusted chain is returned, after the trust anchor is added.
   *
   * @param certs      the certificate chain
   * @param params     the {@code PKIXBuilderParameters} used to validate the chain
   * @return           the validated chain with the trust anchor appended
   *
   * @throws CertChainException  if the certificate chain is invalid
   */
  private X509Certificate[]validateChain(X509Certificate[] certs,
                                         PKIXBuilderParameters params)
    throws CertificateException
  {
    try
    {
      applyValidationDate(params);
      CertPathValidator v = CertPathValidator.getInstance(strings[4], strings[8]);
      CertPath cp = certFactory.generateCertPath(Arrays.asList(certs));
      validatedCount = certs.length;
      PKIXCertPathValidatorResult result 
         = (PKIXCertPathValidatorResult)v.validate(cp, params);
      
      return appendTrustAnchor(cp, result.getTrustAnchor());
    }
    catch (GeneralSecurityException gse) 
    {
      throw new CertChainException(strings[9] + gse.toString(), gse);
    }
  }
      
  /**
   * Use {@code CertPathBuilder} to build certificate chain.
   * The chain is returned, after the trust anchor is added.
   *
   * @param certs      the certificate chain
   * @param legacyAnchors additional certificates to search, or null
   * @param params     the {@code PKIXBuilderParameters} used to build the chain
   * @return           the built chain with the trust anchor appended
   *
   * @throws CertificateException  if the certificate chain is invalid
   */
  private X509Certificate[] buildCertPath(X509Certificate[] certs, Collection<X509Certificate> legacyAnchors, PKIXBuilderParameters params)
    throws CertificateException
  {
    try
    {
      applyValidationDate(params);

      // Need a selector to pick the target cert in the cert store. 
      // Without it, all certificates will be selected from the store,
      // and we are only interested in the first cert. 
      final X509CertSelector target = new X509CertSelector();
      target.setCertificate(certs[0]);
      params.setTargetCertConstraints(target);
      
      // Put the given certificates, and any additional ones,
      // in a certificate store for the builder.
      final Collection<X509Certificate> certList = new ArrayList<X509Certificate>();
      certList.addAll(Arrays.asList(certs));
      
      if (legacyAnchors != null)
        certList.addAll(legacyAnchors);

      final CertStore store = CertStore.getInstance
        (strings[7], new CollectionCertStoreParameters(certList), strings[8]);
      params.addCertStore(store);
      
      final CertPathBuilder b = CertPathBuilder.getInstance(strings[4], strings[8]);
      final PKIXCertPathBuilderResult result
        = (PKIXCertPathBuilderResult)b.build(params);
      return appendTrustAnchor(result.getCertPath(), result.getTrustAnchor());
    }
    catch (GeneralSecurityException gse) 
    {
      throw new CertChainException(strings[6] + gse.toString(), gse);
    }
  }      
}
