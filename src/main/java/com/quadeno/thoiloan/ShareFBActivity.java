/*
 * Shares a link post or a stored photo to Facebook, records the outcome in ThoiLoan.shareResult,
 * and then finishes itself. Callers set the static fields before starting the activity. When the
 * native share dialog is available, it is presented and its result arrives in onActivityResult
 * through the lifecycle helper. Otherwise a session is found, restored or created, and once call()
 * sees it open, the web feed dialog is shown. Each dialog completion first sets shareResult to -1
 * and raises it to 1 only when a post is confirmed.
 */
package com.quadeno.thoiloan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.torletor.SocialConnector;

import java.util.ArrayList;
import java.util.Collection;

public class ShareFBActivity extends Activity implements Session.StatusCallback{

	/**
	 * Created only on the native share path and left null on the feed-dialog path, which is why
	 * every lifecycle method checks it before delegating.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Held so the anonymous dialog callbacks can finish this activity.
	 */
	private Activity instance;
	/**
	 * Post content read by both paths; the native photo share ignores these and uploads only the
	 * stored image.
	 */
	static  String name,caption,des,url,picture;
	/**
	 * Cleared before a session is opened and set true once call() sees an open session.
	 */
	static boolean needLog;
	/**
	 * Chooses the photo share over the link share, but only on the native path; the feed-dialog
	 * fallback always posts the link.
	 */
	static boolean sharePhoto;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.e("ShareFBActivity", "create share activity");
		instance =this;
		uiHelper =null;
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// Publish the post using the Share Dialog

			uiHelper = new UiLifecycleHelper(this, null);
			uiHelper.onCreate(savedInstanceState);
			FacebookDialog shareDialog=null;
			if (sharePhoto)
			{
				Collection<Bitmap> bmps = new ArrayList<Bitmap>();
				Log.e("ShareFBActivity", ""+getFilesDir().getPath()+"/test.jpg");
				 // The image is read from the app's private files directory; decodeFile returns
				 // null when the file is missing or cannot be decoded.
				 bmps.add(BitmapFactory.decodeFile(getFilesDir().getPath()+"/test.jpg"));

				 shareDialog= new FacebookDialog.PhotoShareDialogBuilder(this)
				 .addPhotos(bmps)
				 .build();
				
			}
			else
			{
				 shareDialog= new FacebookDialog.ShareDialogBuilder(ShareFBActivity.this)
				.setLink(url).setName(name)
				.setCaption(caption).setDescription(des).setPicture(picture)
				.build();
			}
			
			// present() launches the native dialog and returns a pending call; tracking it lets
			// uiHelper match the later onActivityResult to this share.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			// Fallback. For example, publish the post using the Feed Dialog
			needLog =false;
			// Reuses the active session, else restores it from saved state, else creates a new
			// one, and makes it active so publishFeedDialog can fetch it.
			Session ss = Session.getActiveSession();
			if (ss ==null)
			{
				if (savedInstanceState != null) {
					ss = Session.restoreSession(this, null, this, savedInstanceState);
				}
			    if (ss == null) {
			    	ss = new Session(this);
			    }
				Session.setActiveSession(ss);
			}
		    // A session that is neither opened nor closed is opened for read with this activity as
		    // callback; otherwise openActiveSession is asked, with login UI allowed, to open it
		    // and report back through call().
		    if (!ss.isOpened() && !ss.isClosed()) {
		    	Log.e("login fb","open ss");
		    	ss.openForRead(new Session.OpenRequest(this)
		        .setCallback(this));
		    } else {
		    	Session.openActiveSession(this, true, this);
		    }
		}
		
	}
	@Override
	public void call(Session ss, SessionState state, Exception error) {

		Log.e("login fb","finish"+error+" state ="+state.isOpened() +" ss = "+ss.isOpened());
		// Only an open session without error shows the feed dialog; an error finishes the activity
		// without touching shareResult.
		if (error==null && ss.isOpened()) {
			Log.e("zzzzzzzzzzzzzzzzz","do share");
			needLog =true;
			publishFeedDialog();	         
		}
		if (error!=null)
			instance.finish();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("zzzzzzzzzzzzzzzzz","finish share fb use fb");
		// Every result goes to SocialConnector; only the native path also routes it through
		// uiHelper, which fires the callback below for the tracked share call.
		SocialConnector.instance().onActivityResult(requestCode, resultCode, data);
		if (uiHelper!=null)
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
		    @Override
		    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		    	ThoiLoan.shareResult =-1;
		        Log.e("Activity", String.format("Error: %s", error.toString()));	         
		        instance.finish();
		    }

		    @Override
		    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		    	// Starts from failure; only a completion gesture equal to "post" sets 1, so a
		    	// cancel or a missing gesture leaves -1.
		    	ThoiLoan.shareResult =-1;
		    	boolean didcancel = FacebookDialog.getNativeDialogDidComplete(data);
		    	String completion = FacebookDialog.getNativeDialogCompletionGesture(data);
		    	Log.i("Activity", "Success!"+didcancel+completion);
		    	if (completion!=null && completion.compareTo("post")==0)
		    		ThoiLoan.shareResult=1;
		    	instance.finish();
		    }
		});
	}
	@Override
	  protected void onResume() {
	    super.onResume();
	    Log.e("ShareFBActivity", "onResume");
	    if (uiHelper!=null)
	    uiHelper.onResume();	    
	  }
	@Override
	  protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Log.e("ShareFBActivity", "onSaveInstanceState");
	    if (uiHelper!=null)
	    uiHelper.onSaveInstanceState(outState);
	  }
	@Override
	public void onPause() {
	    super.onPause();
	    Log.e("ShareFBActivity", "onPause");
	    if (uiHelper!=null)
	    uiHelper.onPause();
	}
	@Override
	  public void onDestroy() {
	    super.onDestroy();	    
	    Log.e("ShareFBActivity", "onDestroy");
	    if (uiHelper!=null)
	    uiHelper.onDestroy();

	  }
	/**
	 * Builds the web feed dialog from name, caption, des and url against the active session opened
	 * in onCreate.
	 */
	private void publishFeedDialog() {
	    Bundle params = new Bundle();
	    params.putString("name", name);
	    params.putString("caption", caption);
	    params.putString("description", des);
	    params.putString("link", url);

	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	    	    	// A returned post_id is the only case that sets 1; a null id or a cancel
	    	    	// exception means the user cancelled, and every branch ends by finishing the
	    	    	// activity.
	    	    	ThoiLoan.shareResult =-1;
	                if (error == null) {
	                    // When the story is posted, echo the success
	                    // and the post Id.
	                    final String postId = values.getString("post_id");
	                    if (postId != null) {
	                        Toast.makeText(instance,
	                            "Posted story, id: "+postId,
	                            Toast.LENGTH_SHORT).show();
	        	    		ThoiLoan.shareResult=1;
	                    } else {
	                        // User clicked the Cancel button
	                    
	                        Toast.makeText(instance.getApplicationContext(), 
	                            "Publish cancelled",
	                            Toast.LENGTH_SHORT).show();
	                    }
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    // User clicked the "x" button
	                
	                    Toast.makeText(instance.getApplicationContext(), 
	                        "Publish cancelled", 
	                        Toast.LENGTH_SHORT).show();
	                } else {
	                    // Generic, ex: network error
	                    Toast.makeText(instance.getApplicationContext(),
	                        "Error posting story", 
	                        Toast.LENGTH_SHORT).show();
	                }
	                Log.e("publishFeedDialog","publishFeedDialog finish");
	                instance.finish();
	            }

	        })
	        .build();
	    Log.e("ZZZZZZZZZZ","share dialog"+feedDialog);
	    feedDialog.show();
	}
}
