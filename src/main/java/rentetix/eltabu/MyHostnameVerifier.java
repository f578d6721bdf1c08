/*
 * Wraps another X509HostnameVerifier and forwards every check to it unchanged, except the
 * socket-based check. When the delegate's socket check fails, the host is compared for exact
 * equality with each string entry in the subject alternative names of every X.509 peer
 * certificate. A match ends the check without error.
 */
package rentetix.eltabu;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public class MyHostnameVerifier implements X509HostnameVerifier 
{
	private final X509HostnameVerifier delegate;
	
	public MyHostnameVerifier(X509HostnameVerifier delegate) 
	{
	     this.delegate = delegate;
	}
	
	public void verify(String host, SSLSocket ssl) throws IOException 
	{
		try {
			delegate.verify(host, ssl);
		} catch (Exception e) {
			// Fall back to matching the host against the subject alternative names
			for (Certificate cert : ssl.getSession().getPeerCertificates()) {
				if (cert instanceof X509Certificate) {
					X509Certificate x509 = (X509Certificate)cert;
					
					// A certificate without readable alternative names is skipped and the search
					// goes on with the next one, since getSubjectAlternativeNames may return null
					// or throw.
					try	{
						for (List<?> entry : x509.getSubjectAlternativeNames()) {
							for (int j=0; j<entry.size(); j++) {
								Object o = entry.get(j);
								if ((o instanceof String) && ((String)o).equals(host))
									return;
							}
						}
					}
					catch (Exception eDummy) { }
				}
			}	
			// No entry matched, so the delegate's original exception is rethrown.
			throw e;
		}
	}

	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException 
   {
		delegate.verify(host, cns, subjectAlts);
	}

	public boolean verify(String host, SSLSession session) 
   { 
		return delegate.verify(host, session);
	}

	public void verify(String host, X509Certificate cert) throws SSLException 
   {
		delegate.verify(host, cert);
	}
}
