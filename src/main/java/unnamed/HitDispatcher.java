package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * manager hit with queue, un-block duty process.
 */
final class HitDispatcher implements Runnable {
	// queue to wait thread handle
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * thread used to process queue
	 */
	private Thread thread;
	/**
	 * connectivity state
	 */
	private volatile boolean connected = false;
	/**
	 * application context
	 */
	private final Context appContext;

	/**
	 * private constructor
	 * 
	 * @param context	app's context
	 */
	private HitDispatcher(Context context) {
		if(null != context) {
			this.appContext = context.getApplicationContext();
		}
		else {
			this.appContext = context;
		}
	}
	private static HitDispatcher instance = null;
	/**
	 * method to get singleton of HitDispatcher.
	 * 
	 * @param context	app's context
	 * @return
	 */
	static HitDispatcher getInstance(Context context){
		if(null == instance) {
			instance = new HitDispatcher(context);
		}
		return instance;
	}
	private static String logTag = "ZME_MZT_Thread";
	private static int maxQueueSize = 1000;
	/**
	 * push hit data to un-block process thread.
	 * 
	 * @param hitData
	 */
	public final void enqueue(HitData hitData) {
		if(queue.size() >= HitDispatcher.maxQueueSize) {
			Log.d(logTag, "exceed max queue");
		}
		else {
			HitTask task = new HitTask(hitData);
			queue.add(task);

			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}
	}

	/**
	 * indicate connectivity state
	 * @param value
	 */
	public final void setConnected(boolean value) {
		this.connected = value;
	}

	@Override
	/** 
	 * block until queue want to be processed.
	 */
	public final void run() {
		do {
			try {
				if (!connected) {
					// stop thread for 100 seconds
					Thread.sleep(100 * 1000);
					continue;
				}

				Runnable task = queue.take();
				if (task != null) {
					task.run();
				}
				// stop thread 5 seconds before next time
				Thread.sleep(5 * 1000);
			}catch(Exception e) {
				Log.d(logTag, "Exception:"+e.getMessage(), e);
			}
		} while (true);
	}

	/**
	 * run hit in other thread.
	 */
	final class HitTask implements Runnable {

		/**
		 * data to be sent
		 */
		private HitData data = null;

		public HitTask(HitData data) {
			this.data = data;
		}

		@Override
		public final void run()
		{
			try{
				if(data != null) {
					Map<String,String> params = HitParams.buildParams(data.appName, data);
					if(params != null) {
						HitPoster.send(HitParams.getHitUrl(), params);
					}
				}
				Log.d(logTag, "sendHit");
			} catch(Exception e) {
				Log.d(logTag, "Exception:"+e.getMessage(), e);
			}
		}
	}
}
