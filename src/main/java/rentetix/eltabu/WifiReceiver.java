/*
 * Receives broadcasts but ignores them, since onReceive is empty.
 */
package rentetix.eltabu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
