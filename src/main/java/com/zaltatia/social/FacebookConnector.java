/*
 * Connects the app to Facebook through the Facebook Android SDK session and passes profile and
 * friend data to native code. The constructor reuses, restores or creates the active session and
 * silently reopens a cached token. login() opens the session, and once it is open the status
 * callback fetches the profile. getFriendList() runs a query and resolves each friend's avatar.
 * Both results are queued onto the GL thread before the native methods are called, so
 * setGLSurfaceView must run before any response arrives. Avatar URLs come from reading the
 * Location header of the picture endpoint instead of following its redirect.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookConnector{
	/**
	 * statusCallback serves login() and leads to a profile fetch, while statusCallBackFirst serves
	 * restored or reopened sessions and does nothing.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private Session.StatusCallback statusCallBackFirst = new SessionStatusCallbackFirst();
	
	/**
	 * Static, so each new instance replaces the activity that every instance and callback uses.
	 */
	private static Activity activity;
	private static Bundle savedInstanceState;
	private Context context;
	private String[] permissions;

	/**
	 * Shared GL view that receives profile and friend results, and it must be set before those
	 * responses arrive.
	 */
	static GLSurfaceView mGLSurfaceView = null; 
	
	/**
	 * The three arrays are index-aligned, so entry i of each describes the same friend.
	 */
	public static native void nativeLoadDataFriendDone(String[] userNames, String[] uids, String[] avatarUrls);
	public static native void nativeLoadDataUserDone(String name, String uid, String avatarUrl, String link);
	
	public void setGLSurfaceView(GLSurfaceView mGLSurfaceView){
		FacebookConnector.mGLSurfaceView = mGLSurfaceView;
	}
	
	//Constructor is called from activity to create instance of FacebookConnector
	public FacebookConnector(String AppID, Activity activity, Context context, String[] permissions, Bundle savedInstanceState) {
		this.context = context;
		this.permissions = permissions;
		this.activity = activity;
		this.savedInstanceState = savedInstanceState;

        // An existing active session is kept, and only when there is none is one restored from the
        // saved bundle or created fresh.
        Session session = Session.getActiveSession();
        if (session == null) 
        {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, statusCallBackFirst, savedInstanceState);
            }
            if (session == null) {
                session = new Session(activity);
            }
            Session.setActiveSession(session);
            
        }
        // CREATED_TOKEN_LOADED means a cached token exists, so the session is opened with the
        // no-op callback and no profile fetch follows.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
    		session.openForRead(new Session.OpenRequest(activity).
            		setCallback(statusCallBackFirst));
        }
	}
	
	public class SessionStatusCallbackFirst implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    }
	
	public void onStart(){
	}
	
	public void onStop(){
	}
	
	//Login call that will open the facebook activity
	public void login() {
		// A session that is neither opened nor closed, such as one just created, is opened on the
		// UI thread. Otherwise openActiveSession builds a new active session and allows the login
		// UI.
		final Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
        	activity.runOnUiThread(new Runnable() {
    			public void run() {
            		session.openForRead(new Session.OpenRequest(activity).
                    		setCallback(statusCallback));
    			}
    		});
        } else {
            Session.openActiveSession(activity, true, statusCallback);
        }
	}
	
	public boolean isSessionValid(){
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
			return true;
		return false;
	}

	//Logout call
	public void logout() {
		Session session = Session.getActiveSession();
		// An already closed session is skipped, so a repeated logout shows no second toast.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, "\u00c4\ufffd\u0102\u00a3 \u00c4\u2018\u00c4\u0192ng xu\u00e1\u00ba\u00a5t kh\u00e1\u00bb\ufffdi facebook!", Toast.LENGTH_LONG).show();
					SessionStore.clear(context);
				}
			});
		}
	}

	//Class that is invoked each time there is a change in the session
	public class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only opened states act, so opening, closed and failed transitions, and any
			// exception, are ignored.
			if (session.isOpened()) {
				activity.runOnUiThread(new Runnable() {
	    			public void run() {
				        Toast.makeText(activity, "\u00c4\ufffd\u00c4\u0192ng nh\u00e1\u00ba\u00adp th\u0102\u00a0nh c\u0102\u00b4ng", Toast.LENGTH_LONG).show();
	    			}
	    		});
				getInfoProfile();
			}
		}
	}

	public static void getInfoProfile(){
		 Session session = Session.getActiveSession();
		 if (session != null && session.isOpened()) {
			// make request to the /me API
			 Bundle params = new Bundle();
			 String field = "name,picture";
			 params.putString("fields", field);
			 Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
				 public void onCompleted(GraphUser user, Response response) {
					 try {
						 if (response != null) {
							 final String name     = user.getName();
							 final String userUID  = user.getId();
							 final String link     = user.getLink();
							 final String address  = "https://graph.facebook.com/" + userUID +"/picture";
							 // Arguments go to native in the order name, id, avatar URL, profile
							 // link. The blocking avatar lookup runs on the GL thread, not on the
							 // request callback's (main) thread.
							 FacebookConnector.mGLSurfaceView.queueEvent(new Runnable() {
					                public void run() {
					                	String avatarUrl = getAvatarUrl(address);
					                	Log.i("sername", name+userUID+avatarUrl);
					                	FacebookConnector.nativeLoadDataUserDone(name, userUID, avatarUrl, link);
					                }
					            });
						 }
					 } catch (Exception ex){
						 // If a user field fails, the error is printed and dropped, and native
						 // code gets no call.
						 ex.printStackTrace();
					}
				 }
			 });
		 }
	}
	
	public void getFriendList(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				 if (session != null && session.isOpened()) {
		        	// Selects friends of the current user who also use the app. The pic_square
		        	// column is read but never used.
		        	String fqlQuery = "SELECT uid, name, pic_square FROM user WHERE uid IN " +
		        			"(SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user = 1";
		        	Bundle params = new Bundle();
		            params.putString("q", fqlQuery);
		            Request request = new Request(session,
		                "/fql",                         
		                params,                         
		                HttpMethod.GET,                 
		                new Request.Callback(){         
		                    public void onCompleted(Response response) {
		                    	try {
		                    		GraphObject go = response.getGraphObject();
		                    		JSONObject  jso = go.getInnerJSONObject();
		                    		// The response's data field holds the rows as a JSON array
		                    		// string.
		                    		JSONArray   array = new JSONArray(jso.getString("data"));
		                    		int size = array.length();
		                    		final String[] idList = new String[size];
		        					final String[] userNameList = new String[size];
		        					final String[] avatarList = new String[size];
		        					final Thread[] lookups = new Thread[size];
		        					// Each row starts its own lookup thread at once, so three
		        					// friends mean three threads. Until its thread writes,
		        					// avatarList[i] holds the graph picture URL. With zero rows,
		        					// native code gets empty arrays.
		        					for( int i = 0; i < size; i++ ) {
		        						idList[i] = array.getJSONObject(i).getString("uid");
		        						avatarList[i] = "https://graph.facebook.com/" + idList[i] + "/picture";
		        						lookups[i] = getAvatarUrl(avatarList[i], avatarList, i);
		        						userNameList[i] = array.getJSONObject(i).getString("name");
		        					}
		                            // The joins block the GL thread instead of the UI thread. join
		                            // also makes each worker's write to avatarList visible before
		                            // native code reads the array.
		                            FacebookConnector.mGLSurfaceView.queueEvent(new Runnable() {
		                                public void run() {
		                                	for (Thread lookup : lookups) {
		                                		try {
		                                			lookup.join();
		                                		} catch (InterruptedException e) {
		                                		}
		                                	}
		                                	FacebookConnector.nativeLoadDataFriendDone(userNameList, idList, avatarList);
		                                }
		                            });
		                        } catch (Exception ex) {
		                            ex.printStackTrace();
		                        }
		                    }
		            }); 
		            Request.executeBatchAsync(request);
		        }
			}
		});
	}
	
	public void inviteFriend(){
		// The WebDialog is built and shown on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					Bundle params = new Bundle();
					params.putString("message", "M\u0102\u00acnh ch\u00c6\u00a1i Farmery hay l\u00e1\u00ba\u00afm, b\u00e1\u00ba\u00a1n ch\u00c6\u00a1i c\u0102\u00b9ng m\u0102\u00acnh nha !");
					WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
							activity, session, params)).setOnCompleteListener(
							new WebDialog.OnCompleteListener() {
								@Override
								public void onComplete(Bundle values, FacebookException error) {
									// Errors split into cancellation and any other failure. A
									// success with no request id in values is treated as a
									// cancellation.
									if (error != null) {
										if (error instanceof FacebookOperationCanceledException) {
											Toast.makeText(context, "H\u00e1\u00bb\u00a7y ", Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(context, "L\u00e1\u00bb\u2014i m\u00e1\u00ba\u00a1ng ", Toast.LENGTH_SHORT) .show();
										}
									} else {
										final String requestId = values.getString("request");
										if (requestId != null) {
											Toast.makeText(context, "Th\u00e1\u00bb\u00b1c hi\u00e1\u00bb\u2021n th\u0102\u00a0nh c\u0102\u00b4ng", Toast.LENGTH_SHORT).show();
										}else {
											Toast.makeText(context, "H\u00e1\u00bb\u00a7y", Toast.LENGTH_SHORT) .show();
										}
									}
								}
							}).build();
					requestsDialog.show();
				}
			}
		});
	}

	/**
	 * Blocks on the network, so callers run it off the UI thread. It returns the redirect target,
	 * or "" when there is no Location header or the connection fails.
	 */
	static String getAvatarUrl(String address) {
		String urlImage = "";
		try {
			URL urlConnect = new URL(address);
			// setFollowRedirects is a static setting, so it turns off redirects for every
			// HttpURLConnection in the process. Without this, the Location header would not be
			// readable.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection conn = (HttpURLConnection) urlConnect
					.openConnection();
			urlImage = conn.getHeaderField("Location");
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// getHeaderField returns null when the header is absent.
		if (urlImage == null) {
			return "";
		}
		return urlImage;
	}
	
	/**
	 * Does the same lookup on a new thread and writes the result into list[index] at some later
	 * point. Callers join the returned thread to wait for it.
	 */
	private static Thread getAvatarUrl(final String address, final String[] list, final int index) {
		// Each call starts exactly one thread that runs the same lookup as the blocking overload.
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				String urlImage = "";
				try {
					URL urlConnect = new URL(address);
					HttpURLConnection.setFollowRedirects(false);
					HttpURLConnection conn = (HttpURLConnection) urlConnect
							.openConnection();
					urlImage = conn.getHeaderField("Location");
					conn.disconnect();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (urlImage == null) {
					urlImage = "";
				}
				// The write happens on the worker thread, and a reader sees it only after join
				// returns.
				list[index] = urlImage;
			}
		});
		thr.start();
		return thr;
	}
}
