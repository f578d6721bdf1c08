/*
 * Apache HttpClient response handler that reads the whole response body into a byte array.
 */
package rentetix.eltabu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class ChunkedResponseHandler implements ResponseHandler<byte[]> {

	final int CHUNK_SIZE = 32768;
	
	@Override
	public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		InputStream ris = response.getEntity().getContent();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads one byte per call until read returns -1 at the end of the stream; an empty body
		// gives an empty array.
		int i = ris.read();
		while(i != -1) {
			baos.write(i);
			i = ris.read();
		}
		return(baos.toByteArray());
	}
}
