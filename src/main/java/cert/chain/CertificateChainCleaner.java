/*
 * Finds the CA certificate that issued a given certificate, returning null when none is found.
 * fromTrustManager looks for a declared findTrustAnchorByIssuerAndSignature method on the trust
 * manager's concrete class and, if present, delegates every lookup to it through reflection.
 * Otherwise it falls back to indexing the trust manager's accepted issuers by subject name and
 * checking signatures itself. Both cleaners compare by value, so two built from the same source
 * are equal.
 */
package cert.chain;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public abstract class CertificateChainCleaner {
  /**
   * Returns the CA certificate that signed cert, or null if no known CA matches.
   */
  public abstract X509Certificate clean(X509Certificate cert);

  public static CertificateChainCleaner fromTrustManager(X509TrustManager trustManager) {
    try {
      Method method = trustManager.getClass().getDeclaredMethod(
          "findTrustAnchorByIssuerAndSignature", X509Certificate.class);
      // The looked-up method need not be public, so access is forced before it is stored for later
      // invoke calls.
      method.setAccessible(true);
      return new ReflectiveCleaner(trustManager, method);
    } catch (NoSuchMethodException e) {
      // getDeclaredMethod searches only the concrete class, so a method that exists only on a
      // superclass also lands here.
      return fromCertificates(trustManager.getAcceptedIssuers());
    }
  }

  public static CertificateChainCleaner fromCertificates(X509Certificate... caCerts) {
    return new IssuerMapCleaner(caCerts);
  }

  /** Implements trust manager cleaning. */
  static final class ReflectiveCleaner extends CertificateChainCleaner {
    private final X509TrustManager trustManager;
    private final Method findByIssuerAndSignatureMethod;

    ReflectiveCleaner(X509TrustManager trustManager,
        Method findByIssuerAndSignatureMethod) {
      this.findByIssuerAndSignatureMethod = findByIssuerAndSignatureMethod;
      this.trustManager = trustManager;
    }

    @Override public X509Certificate clean(X509Certificate cert) {
      try {
        TrustAnchor trustAnchor =
            (TrustAnchor) findByIssuerAndSignatureMethod.invoke(trustManager, cert);
        return trustAnchor != null
            ? trustAnchor.getTrustedCert()
            : null;
      } catch (IllegalAccessException e) {
        // Access was already granted by setAccessible(true) in fromTrustManager, so this branch is
        // treated as unreachable.
        throw new AssertionError();
      } catch (InvocationTargetException e) {
        // An exception thrown inside the looked-up method counts as no anchor found, not as a
        // failure of clean.
        return null;
      }
    }

    @Override public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof ReflectiveCleaner)) return false;
      ReflectiveCleaner that = (ReflectiveCleaner) o;
      return trustManager.equals(that.trustManager)
          && findByIssuerAndSignatureMethod.equals(that.findByIssuerAndSignatureMethod);
    }

    @Override public int hashCode() {
      // Uses the same two fields that equals compares, so equal cleaners hash equally.
      return trustManager.hashCode() + 31 * findByIssuerAndSignatureMethod.hashCode();
    }
  }

  /** Finds the issuer among a fixed set of CA certificates, keyed by subject. */
  static final class IssuerMapCleaner extends CertificateChainCleaner {
    private final Map<X500Principal, Set<X509Certificate>> subjectToCaCerts = new LinkedHashMap<>();

    /**
     * Groups CA certificates by subject; several CAs may share one subject, and the set drops
     * duplicate certificates while keeping insertion order.
     */
    IssuerMapCleaner(X509Certificate... caCerts) {
      for (X509Certificate caCert : caCerts) {
        X500Principal subject = caCert.getSubjectX500Principal();
        Set<X509Certificate> subjectCaCerts = subjectToCaCerts.get(subject);
        if (subjectCaCerts == null) {
          subjectCaCerts = new LinkedHashSet<>(1);
          subjectToCaCerts.put(subject, subjectCaCerts);
        }
        subjectCaCerts.add(caCert);
      }
    }

    @Override public X509Certificate clean(X509Certificate cert) {
      // Candidates are chosen by the certificate's issuer name and then confirmed by signature, so
      // a name match alone is never enough.
      X500Principal subject = cert.getIssuerX500Principal();
      Set<X509Certificate> subjectCaCerts = subjectToCaCerts.get(subject);
      if (subjectCaCerts == null) return null;

      for (X509Certificate caCert : subjectCaCerts) {
        PublicKey publicKey = caCert.getPublicKey();
        // Any verification failure, such as a wrong key or unsupported algorithm, just moves on to
        // the next candidate; the first key that verifies wins.
        try {
          cert.verify(publicKey);
          return caCert;
        } catch (Exception ignored) {
        }
      }
      return null;
    }

    @Override public boolean equals(Object o) {
      if (o == this) return true;
      // Equality depends only on the subject-to-certificates map, not on the order the
      // certificates were passed in.
      return o instanceof IssuerMapCleaner
          && ((IssuerMapCleaner) o).subjectToCaCerts.equals(subjectToCaCerts);
    }

    @Override public int hashCode() {
      return subjectToCaCerts.hashCode();
    }
  }
}
