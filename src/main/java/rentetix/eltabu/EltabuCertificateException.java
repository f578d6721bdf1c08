/*
 * Exception that carries a certificate chain, a URL and a flag telling whether another certificate
 * was present, so the code that catches it can read all three back through its getters.
 */
package rentetix.eltabu;

import java.security.cert.X509Certificate;

public class EltabuCertificateException extends Exception {
  private static final long serialVersionUID = 1L;

  private X509Certificate[] _certs;
  private boolean _bHaveOtherCertificate;
  private String _strURL;

  public EltabuCertificateException(X509Certificate[] certs, boolean bHaveOtherCertificate, String strURL) {
    _certs = certs;
    _bHaveOtherCertificate = bHaveOtherCertificate;
    _strURL = strURL;
  }
  
  public X509Certificate[] getCerts() {
    return _certs;
  }
  
  public boolean HadOtherCertificate() {
    return _bHaveOtherCertificate;
  }
  
  public Object getURL() {
    return _strURL;
  }
}
