/*
 * Singleton bridge between the game activity and Android services: it shows toasts, dials numbers,
 * opens the SMS composer or an in-app web page, reports the connection type and starts
 * direct-billing payments. onFinishLaunch must run first, because every other method reads
 * mainActivity, and outside debug mode it is also where zme and db are obtained.
 * showDirectBillingGui turns a numeric type into a billing channel. In debug mode it then opens a
 * payment URL in the web view; otherwise it stores the transaction id and app data in fields and
 * starts RequestBilling. That task reads those fields and the chosen channel, then calls
 * requestBill on the UI thread, with results shown as toasts.
 */
package com.dravelix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Error;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.directbill.DB_BillingListener;
import com.android.zing.directbill.DB_DirectBillChannel;
import com.android.zing.directbill.DB_RequestData;
import com.torletor.SocialConnector;
import com.quadeno.thoiloan.ThoiLoan;
import com.quadeno.thoiloan.ZingPlayWebview;
import com.lorrotro.DirectBillingSDK;
import com.lorrotro.LorroTroSDK;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;

public class Connector {
	public static final String TAG = "ZME_Example";

	public static final String ZP_BUNDLE_SOCIAL_TYPE = "zp_bundle_socialType";
	public static final String ZP_BUNDLE_SOCIAL_ID = "zp_bundle_socialId";
	public static final String ZP_BUNDLE_TOKEN = "zp_bundle_token";
	public static final String ZP_BUNDLE_GAMEID = "zp_sdk_game_id";
	public static final String ZP_BUNDLE_PACKAGE = "zp_sdk_package";
	public static final String ZP_BUNDLE_KEY = "zp_sdk_bundle";
	public static final String ZP_BUNDLE_CALL_BACK = "zp_bundle_call_back";
	public static final String ZP_BUNDLE_ERROR = "zp_bundle_error";
	public static final String ZP_BUNDLE_SESSION = "zp_bundle_session";

	/**
	 * Sent as the appid query parameter of the debug payment URL and as the app id argument of
	 * requestBill.
	 */
	public static final String DBG_APP_ID = "9";

	/**
	 * Values accepted in the type string of showDirectBillingGui; 5 and any other unlisted value
	 * map to the UNKNOWN channel.
	 */
	public static final int PAYMENT_ZINGCARD = 1;
	public static final int PAYMENT_MOBIFONE = 2;
	public static final int PAYMENT_VINAPHONE = 3;
	public static final int PAYMENT_VIETTEL = 4;
	public static final int PAYMENT_ATM = 6;

	public ThoiLoan mainActivity;
	public Cocos2dxGLSurfaceView glSurface;
	public Bundle mainBundle;

	private static Connector _inst;

	/**
	 * Assigned only in onFinishLaunch when isDebug is false, so they stay null in debug mode,
	 * where payment goes through the web view instead.
	 */
	private ZME_Base zme;
	private DirectBillingSDK db;
	/**
	 * Written by showDirectBillingGui and read later by RequestBilling, so they hold the values of
	 * the most recent call at the moment the task reads them.
	 */
	private DB_DirectBillChannel channel;
	private String transitionId;
	private String transitionAppData;

	/**
	 * Creates the connector on the first call and returns that same object on every later call.
	 */
	public static Connector instance() {
		if (_inst == null)
			_inst = new Connector();

		return _inst;
	}

	/**
	 * Must be called before any other method; savedInstance is only stored here.
	 */
	public void onFinishLaunch(ThoiLoan act, Bundle savedInstance) {
		mainActivity = act;
		mainBundle = savedInstance;
		SocialConnector.instance().onActiveApp();

		if (!mainActivity.isDebug) {
			zme = LorroTroSDK.getInstance().getZME_Base();
			db = DirectBillingSDK.getInstance(zme);
		}
	}

	public void onFinishLaunchCocos(Cocos2dxGLSurfaceView glSurfaceView) {
		glSurface = glSurfaceView;
	}

	public void onResumeApp() {
		SocialConnector.instance().onResume();
	}

	public void onNewIntent(Intent intent) {

	}

	public void makeToast(final String msg) {
		mainActivity.runOnUiThread(new Runnable() {

			@SuppressLint("ShowToast")
			@Override
			public void run() {
				Toast.makeText(mainActivity.getApplicationContext(), msg, 1000)
						.show();
			}
		});
	}

	/**
	 * ACTION_CALL places the call directly rather than opening the dialer, and is started from the
	 * UI thread.
	 */
	public void call(final String phone) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + phone));
				mainActivity.startActivity(intent);
			}
		});
	}

	public void sendSMS(String content) {
		// content must hold a colon, or reading ar[1] throws; for "0901234567:hello" phone is
		// "0901234567" and the message is "hello", and any text after a second colon is dropped.
		String[] ar = content.split(":");
		final String phone = ar[0];
		final String mes = ar[1];

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
				// This MIME type targets the messaging app, and the address and sms_body extras
				// prefill the recipient and the text.
				smsVIntent.setType("vnd.android-dir/mms-sms");
				smsVIntent.putExtra("address", phone);
				smsVIntent.putExtra("sms_body", mes);
				mainActivity.startActivity(smsVIntent);
			}
		});
	}

	public void openWebview(final String url) {

		mainActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(mainActivity.getApplicationContext(),
						ZingPlayWebview.class);

				// The bundle added here is empty; the page address travels in the separate web_url
				// extra.
				final Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				intent.putExtra("web_url", url);
				mainActivity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Returns 1 for mobile data, 2 for Wi-Fi and -1 when no active network is connected.
	 */
	public int getNetworkConnectin() {
		int result = -1; // 1 is 3g ; 2 is wifi; -1 is 'nothing'

		ConnectivityManager conMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			// Mobile is checked first, so when both mobile and Wi-Fi report CONNECTED the result
			// is 1.
			NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null; // mobile
			if (mobile == NetworkInfo.State.CONNECTED) {
				return 1;
			}

			NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null; // wifi
			if (wifi == NetworkInfo.State.CONNECTED) {
				return 2;
			}
		}

		return result;
	}

	public void showDirectBillingGui(final String type, final String transId,
			final String appData, final String appTransId) {
		// A non-numeric type throws NumberFormatException before any channel is chosen; for "6"
		// the channel becomes ATM.
		int paymentType = Integer.parseInt(type);

		switch (paymentType) {
		case PAYMENT_ATM:
			channel = DB_DirectBillChannel.ATM;
			break;
		case PAYMENT_MOBIFONE:
			channel = DB_DirectBillChannel.TELCO_MOBI;
			break;
		case PAYMENT_VINAPHONE:
			channel = DB_DirectBillChannel.TELCO_VINA;
			break;
		case PAYMENT_VIETTEL:
			channel = DB_DirectBillChannel.TELCO_VIETTEL;
			break;
		case PAYMENT_ZINGCARD:
			channel = DB_DirectBillChannel.ZINGCARD;
			break;
		default:
			channel = DB_DirectBillChannel.UNKNOWN;
			break;
		}
		
		Log.e("ZZZZZ", "AAAAAAAAAAA");

		if(mainActivity.isDebug) {
			// For type "2", transId "T1" and appTransId "A1", the query carries transid=T1,
			// appid=9, pmcid=2 and apptransid=A1; appData is inserted as given.
			final String url = "https://m.direct.pay.example/chonkenhthanhtoan?transid="
					+ transId
					+ "&appid="
					+ DBG_APP_ID
					+ "&pmcid="
					+ type
					+ "&appdata="
					+ appData
					+ "&appserverid=NA&apptransid="+appTransId;
			Log.e("ZZZZZ", ""+url);
			openWebview(url);
		} else {
			Log.e("ZZZZZ", "REQUEST");
			// Stored in fields because the AsyncTask reads them later on a background thread
			// rather than receiving them as parameters.
			transitionId = transId;
			transitionAppData = appData;
			// show gui of direct billing
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new RequestBilling().execute("");
				}
			});
		}
	}

	/**
	 * Runs on a background thread only to produce the test request data, then passes the real
	 * billing call back to the UI thread.
	 */
	private class RequestBilling extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			DB_RequestData data = null;
			try {
				// The generated data is only checked for null; requestBill receives the stored
				// transaction id and app data, not this object.
				data = genDataForTestingBill();
			} catch (Exception ex) {
				Log.e(TAG, "Exception in genDataForTestingBill", ex);
			} catch (ZME_Error e1) {
				e1.printStackTrace();
			}

			if (data == null) {
				final String msg = "data for payment empty";
				// toasts must be shown from the UI thread
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
					}
				});
				return "";
			} else {
				// Copied into locals so that the listener uses the values present at this point.
				final String transId = transitionId;
				final String appData = transitionAppData;
				
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses the channel chosen in showDirectBillingGui; db is non-null here
						// only because this path runs when isDebug is false.
						db.requestBill(channel, mainActivity,
								DBG_APP_ID, transId,
								appData,
								new DB_BillingListener() {

									@Override
									public void onError(
											ZME_DialogError zme_DialogError) {
										Log.d(TAG, "onError="
												+ zme_DialogError.getMessage());
									}

									@Override
									public void onBillingError(
											String errorCode, String errorMsg, String transid, String appTransid) {
										final String msg = "Error exception : errorCode="
												+ errorCode + "-errorMsg="
												+ errorMsg+ "-transid="
												+ transid+ "-appTransid="
												+ appTransid;
										Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG)
												.show();
									}

									@Override
									public void onBillingCancel() {
										final String msg = "User cancel payment";
										Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG)
												.show();
									}

									@Override
									public void onBillingComplete(
											String transId, String appTransId,
											DB_DirectBillChannel channelType,
											String grossAmount, String netAmount) {
										final String msg = "Payment success with transid="
												+ transId
												+ "-appTransid="
												+ appTransId
												+ "-channel="
												+ channelType
												+ "-grossAmount="
												+ grossAmount
												+ "-netAmount=" + netAmount;

										Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
									}
								});
					}
				});

				// The return value has no effect, since onPostExecute does nothing with it.
				return null;
			}
		}

		private DB_RequestData genDataForTestingBill() throws ZME_Error,
				JSONException {

			return db.genDataForTestOnly();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

}
