/*
 * Downloads the app package for the version given to the constructor and hands it to the system
 * installer. doInBackground stores the Context passed to execute, writes the download into a temp
 * file in the external cache directory and returns that file, or returns null with strError set
 * when an IOException occurs. onPostExecute runs on the UI thread and either shows that error as a
 * toast or opens the file with an ACTION_VIEW intent of the package MIME type.
 */
package rentetix.eltabu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncLoadUpdate extends AsyncTask<Context, Object, File> {

	Context _parent;
	String strError;
	String _strVersion;
		
	public AsyncLoadUpdate(String strVersion) {
		super();
		_strVersion = strVersion;
	}

	@Override
	protected void onPostExecute(File result) {
		if(result == null) {
			// nothing to do but to complain..
			if(!strError.equals(""))
				Toast.makeText(_parent, strError, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
			// Needed because _parent can be any Context, not only an Activity, and starting an
			// activity from a non-Activity context requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				_parent.startActivity(intent);
			} catch(Exception e) {
				Toast.makeText(_parent, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}	
	}

	@Override
	protected File doInBackground(Context... cont) {
		// execute must be called with a Context as its first argument, because onPostExecute also
		// uses _parent for toasts and for starting the installer.
		_parent = cont[0];
		File f = null;
		try {
			f = File.createTempFile("eltabu", "apk", _parent.getExternalCacheDir());
			URL url = new URL("https://www.appserver.example/download/app/" + _strVersion + "/Eltabu.apk");
			URLConnection ucon = url.openConnection();
			int contentLength = ucon.getContentLength();
			InputStream is = ucon.getInputStream();
			DataInputStream dis = new DataInputStream(is);
			byte[] buffer;
			try {
				// When the server reports a length, exactly that many bytes are read; readFully
				// throws EOFException, an IOException, if the stream ends early, and the catch
				// below handles it.
				if (contentLength >= 0) {
					buffer = new byte[contentLength];
					dis.readFully(buffer);
				} else { // no content length (e.g. chunked): read to the end
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					int n;
					while ((n = dis.read(chunk)) != -1)
						bos.write(chunk, 0, n);
					buffer = bos.toByteArray();
				}
			} finally {
				dis.close();
			}
			// The whole download is already held in buffer, so the file is written in a single
			// call.
			DataOutputStream fos = new DataOutputStream(new FileOutputStream(f));
			try {
				fos.write(buffer);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			// Each catch branch fills strError before returning null, and onPostExecute shows that
			// text.
			strError = _parent.getString(R.string.error) + ": " + e.getMessage();
			return null;
		} catch (IOException e) {
			strError = _parent.getString(R.string.error) + ": " + e.getMessage();
			return null;
		}
		return f;
	}

}
