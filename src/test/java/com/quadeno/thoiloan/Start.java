/*
 * Starts the game activity with a MAIN intent after Runs.fresh(), then waits until the native side
 * has received responseReferrerDownloadSource, searching from call 0. It then prints whether
 * Connector holds this activity, the class of its GL view, the Facebook session state and the
 * service started for the expansion files. Finally it pauses, stops and destroys the activity and
 * stops the server.
 */
package com.quadeno.thoiloan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dravelix.Connector;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Runs;
import standin.StandInServer;

/**
 * The start: launches ThoiLoan under Robolectric with the stand-ins and the stand-in server, and
 * prints what it set going (README: mvn -q test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		StandInServer server = Runs.fresh();
		System.out.println("[start] stand-in server at " + server.url());
		ActivityController<ThoiLoan> controller = Robolectric.buildActivity(ThoiLoan.class, new Intent(Intent.ACTION_MAIN)).setup();
		ThoiLoan game = controller.get();
		// Searching from index 0 covers every native call made during start-up, and this call
		// arriving means start-up has handed the install source over.
		Runs.awaitNative(0, "responseReferrerDownloadSource");
		System.out.println("[start] " + game.getClass().getName() + " resumed; connector activity: " + (Connector.instance().mainActivity == game)
				+ "; GL view: " + Connector.instance().glSurface.getClass().getSimpleName()
				+ "; Facebook session: " + Session.getActiveSession().getState());
		// The first service the activity started is taken as the expansion-file download.
		Intent service = shadowOf(game).getNextStartedService();
		System.out.println("[start] expansion files missing, download service started: " + service.getComponent().getClassName());
		// The lifecycle is run down before the server is stopped, so nothing started by the
		// activity is left pointing at a dead server.
		controller.pause().stop().destroy();
		server.stop();
	}
}
