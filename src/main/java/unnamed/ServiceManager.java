/*
 * Singleton that turns hit requests into HitData and hands them to the HitDispatcher queue. A
 * ConnectivityReceiver registered on the application context reports network changes, which
 * onConnectivityChanged passes to the dispatcher. dispatchHit throttles sending: once a hit is
 * sent, later non-immediate hits within throttleSeconds are dropped.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.zing.ZME_IR;

/**
 * managing call to ZME by in queue and on demand.
 */
public class ServiceManager implements ConnectivityListener {
	private static String logTag = "ZME_MZT_ServiceManager";
	
	public static String defaultAction = "1";// DEFAULT;
	public static String secondaryAction = "2"; //SECONDARY;
	
	public static String actionCode = "69";
	
	 
	/**
	 * private property
	 */
	private static int throttleSeconds = 60*60; 

	/**
	 * HitPoster copies this into a static final field when that class initialises, so later
	 * changes do not reach the poster.
	 */
	protected static boolean debugEnabled = false;

	private static ServiceManager instance;
	public static ServiceManager getInstance(Context context) {
		// Only the context passed on the first call is used; contexts passed later are ignored.
		if (instance == null) {
			instance = new ServiceManager(context);
		}
		return instance;
	}

	private Context context;
	private ConnectivityReceiver receiver;

	private HitDispatcher dispatcher;

	private ServiceManager(Context context) {
		this(context, HitDispatcher.getInstance(context));
	}

	private ServiceManager(Context context, HitDispatcher dispatcher) {
		this.context = context != null ? context.getApplicationContext() : null;
		this.dispatcher = dispatcher;
		receiver = new ConnectivityReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		if (context != null) {
			try {
				// A failed registration is swallowed, and then this receiver never updates the
				// dispatcher's connected flag.
				context.getApplicationContext().registerReceiver(receiver, filter);
			} catch (Exception e) {
				// may be not allow receiver
			}
		}
	}

	@Override
	public void finalize() {
		if (context != null) {
			if (receiver != null) {
				try {
					context.unregisterReceiver(receiver);
					receiver = null;
				} catch (Exception ex) {
					// receiver is not available
				}
			}
		}
	}

	/**
	 * send hit with action default = 1
	 * @param context
	 * @param appId
	 * @param privateKey
	 */

	public final void sendHit(Context context, String appId, String privateKey) {
		dispatchHit(context, appId, privateKey, defaultAction, false);
	}

	/**
	 * Epoch seconds of the last hit that passed the throttle check; 0 means none yet, which skips
	 * the throttle.
	 */
	private int lastSendTime = 0;

	public final void dispatchHit(Context context, String appId, String privateKey, String act, boolean isImmediate) {

		int time = (int)(System.currentTimeMillis()/1000);
		String mzt = ZmeSdk.readInstallId(context);
		String ir = ZME_IR.getir(context);

		if(null == appId) {
			appId = "";
		}
		if(null == act) {
			act = "";
		}
		if(null == privateKey) {
			privateKey = "";
		}

		if(lastSendTime != 0){
			// With throttleSeconds 3600, a hit at t=1000 after one at t=0 is skipped unless
			// isImmediate is true; a hit at t=3600 passes.
			if(time - lastSendTime < throttleSeconds) {
				// last hit was sent within the throttle window
				if(debugEnabled) {
					Log.d(logTag,"sh skipped with appname="+appId+"-mzt="+mzt+"-act="+act+"-at=***");
				}

				// immediate hits bypass the throttle
				if(!isImmediate) {
					return;
				}
			}
		}

		if(debugEnabled) {
			Log.d(logTag,"sh with appname="+appId+"-mzt="+mzt+"-act="+act+"-at=***"+"-ir="+ir);
		}

		HitData data = new HitData();
		String encryptedPkey = privateKey;

		// encrypt
		if(null != privateKey && "" != privateKey) {
			try {
				encryptedPkey = CryptoProvider.cipherFor(CryptoProvider.version).encrypt(appId, privateKey);
			}catch (Exception ex) {
			}
		}

		data.installId = mzt;
		data.appName = appId;
		data.action = act;
		data.encryptedKey = encryptedPkey;
		data.timestamp = time;
		data.ir = ir;

		try {
			if(null == this.dispatcher) {
				this.dispatcher = HitDispatcher.getInstance(context);
			}

			if(null != this.dispatcher) {
				dispatcher.enqueue(data);
			}
		} catch (Exception e) {
			Log.e(ServiceManager.class.getName(),
					e.getMessage(), e);
		}

		// Set after every hit that gets past the check, even if enqueue failed, so immediate hits
		// also restart the throttle window.
		lastSendTime = (int)(System.currentTimeMillis()/1000);
	}

	@Override
	public final void onConnectivityChanged(boolean connected) {
		// Connectivity changes only go to the dispatcher; when there is none they are ignored.
		if (this.dispatcher != null) {
			Log.d(ServiceManager.logTag, "mThread dispatch with internet connected=" + String.valueOf(connected));
			this.dispatcher.setConnected(connected);
		}
	}

}
