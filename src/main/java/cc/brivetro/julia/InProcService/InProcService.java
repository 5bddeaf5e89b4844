/*
 * Bound service that hands every client the one InProcBinder made at construction, and starts and
 * stops that binder's workers with its own lifecycle.
 */
package cc.brivetro.julia.InProcService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InProcService extends Service 
{
	InProcBinder binder;
	
	public InProcService() {
		this.binder = new InProcBinder();		
	}
	
	// LocalService runs in the same thread of UI
	@Override public void onCreate() {
		super.onCreate();
		binder.onCreate(this);
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		binder.onDestroy();
	}
	
	@Override public IBinder onBind(Intent i) {
		return binder;
	}
}
