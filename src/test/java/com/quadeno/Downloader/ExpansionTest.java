/*
 * Checks the game's start-up around its expansion files: with both OBB files present at the
 * expected sizes and valid CRCs the game loads, otherwise it validates, downloads or waits. Files
 * are built as zips with one stored entry of zero bytes, sized exactly by writing them twice; a
 * bad CRC is made by changing one content byte. Calls the game makes to its native side are read
 * from NativeSide.calls() after the index Runs.nativeMark() returns. Private fields of the game
 * and the downloader activity are read by reflection to follow the download state.
 */
package com.quadeno.Downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.quadeno.thoiloan.ThoiLoan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.NativeSide;
import standin.Runs;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
	/**
	 * The exact byte sizes the main and patch files must have; the download test shows a main file
	 * one byte short counts as missing.
	 */
	private static final long MAIN_SIZE = 44615733L;
	private static final long PATCH_SIZE = 8259829L;
	private Application app;
	private File obbDir;

	@Before
	public void setUp() throws Exception {
		Runs.fresh();
		app = RuntimeEnvironment.getApplication();
		obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.quadeno.thoiloan");
	}

	/**
	 * Both files are deleted after each test so none sees files another one wrote.
	 */
	@After
	public void removeFiles() {
		new File(obbDir, "main.48.com.quadeno.thoiloan.obb").delete();
		new File(obbDir, "patch.54.com.quadeno.thoiloan.obb").delete();
	}

	/** A zip of exactly `size` bytes holding one stored entry; with a bad CRC one content byte is changed after. */
	private void writeZip(String name, long size, boolean goodCrc) throws Exception {
		// The first write holds an empty entry, so its length is the zip's own overhead; the
		// second write fills the rest with content, and the assert proves the total came out at
		// exactly size bytes.
		obbDir.mkdirs();
		File file = new File(obbDir, name);
		writeStored(file, 0);
		long content = size - file.length();
		writeStored(file, content);
		assertEquals(size, file.length());
		if (!goodCrc) {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// Offset 100 lies past the 38-byte local header (30 bytes plus the 8-byte name
			// data.bin), so the byte changed is entry content, turning a zero into 7 while the
			// stored CRC stays that of all zeros.
			raf.seek(100);
			raf.write(7);
			raf.close();
		}
	}

	private static void writeStored(File file, long length) throws Exception {
		// The chunk is never filled, so the content is all zero bytes.
		byte[] chunk = new byte[64 * 1024];
		// A STORED entry must have its size and CRC set before putNextEntry, so the CRC is
		// computed in a first pass over the same zeros that are written below.
		CRC32 crc = new CRC32();
		// Each pass takes a full 64 KiB chunk except the last, which takes the remainder; a length
		// of 0 skips the loop entirely.
		for (long left = length; left > 0; left -= chunk.length) {
			crc.update(chunk, 0, (int) Math.min(left, chunk.length));
		}
		ZipEntry entry = new ZipEntry("data.bin");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(length);
		entry.setCrc(crc.getValue());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(entry);
		for (long left = length; left > 0; left -= chunk.length) {
			zip.write(chunk, 0, (int) Math.min(left, chunk.length));
		}
		zip.closeEntry();
		zip.close();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static SampleDownloaderActivity downloader(ThoiLoan game) throws Exception {
		return (SampleDownloaderActivity) field(game, "downloader");
	}

	@Test
	public void filesWithTheirSizesAndGoodCrcsLoadTheGame() throws Exception {
		writeZip("main.48.com.quadeno.thoiloan.obb", MAIN_SIZE, true);
		writeZip("patch.54.com.quadeno.thoiloan.obb", PATCH_SIZE, true);
		int mark = Runs.nativeMark();
		Robolectric.buildActivity(ThoiLoan.class).setup();
		// Waits until startLoadGame() shows up among the native calls made after mark.
		Runs.awaitNative(mark, "startLoadGame()");
	}

	@Test
	public void oneBadCrcLoadsNothing() throws Exception {
		writeZip("main.48.com.quadeno.thoiloan.obb", MAIN_SIZE, true);
		writeZip("patch.54.com.quadeno.thoiloan.obb", PATCH_SIZE, false);
		int mark = Runs.nativeMark();
		Robolectric.buildActivity(ThoiLoan.class).setup();
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				// Validation logs under LVLDL; the second entry naming the patch file shows the
				// bad CRC was found there.
				return ShadowLog.getLogsForTag("LVLDL").size() == 2;
			}
		});
		assertTrue(ShadowLog.getLogsForTag("LVLDL").get(1).msg.endsWith("patch.54.com.quadeno.thoiloan.obb"));
		// Idling the main looper runs anything validation posted back, so a load started late
		// would still be caught by the loop below.
		shadowOf(Looper.getMainLooper()).idle();
		for (String call : NativeSide.calls().subList(mark, NativeSide.calls().size())) {
			assertFalse(call, call.startsWith("startLoadGame"));
		}
	}

	@Test
	public void validationCancelledByTheHostsDestroyLoadsNothing() throws Exception {
		writeZip("main.48.com.quadeno.thoiloan.obb", MAIN_SIZE, true);
		writeZip("patch.54.com.quadeno.thoiloan.obb", PATCH_SIZE, true);
		final List<Runnable> validations = new ArrayList<Runnable>();
		// AsyncTask work is collected instead of run, so the validation can be started by hand
		// after the downloader is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable validation) {
				validations.add(validation);
			}
		});
		int mark = Runs.nativeMark();
		// onDestroy runs before the validation task starts, and running the task afterwards must
		// not lead to startLoadGame.
		downloader(Robolectric.buildActivity(ThoiLoan.class).setup().get()).onDestroy();
		validations.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		for (String call : NativeSide.calls().subList(mark, NativeSide.calls().size())) {
			assertFalse(call, call.startsWith("startLoadGame"));
		}
	}

	@Test
	public void missingFilesStartTheDownloadWhichEndsUnlicensed() throws Exception {
		SampleDownloaderService service = Robolectric.buildService(SampleDownloaderService.class).create().get();
		// Binding to the downloader service is served by this service's binder, so the activity
		// talks to the real service object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SampleDownloaderService.class), service.onBind(new Intent()));
		// A main file one byte short of MAIN_SIZE counts as missing and makes the game start the
		// download service.
		writeZip("main.48.com.quadeno.thoiloan.obb", MAIN_SIZE - 1, true);

		ActivityController<ThoiLoan> controller = Robolectric.buildActivity(ThoiLoan.class).setup();
		final SampleDownloaderActivity downloader = downloader(controller.get());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SampleDownloaderService.class.getName(), start.getComponent().getClassName());
		// The start intent carries a parcelable extra under EPI.
		assertNotNull(start.getParcelableExtra("EPI"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IDownloaderClient.STATE_IDLE, field(downloader, "mState"));

		// The service is started by hand with the intent the game sent; the download ends
		// unlicensed and leaves the downloader paused.
		service.onStartCommand(start, 0, 1);
		Runs.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field(downloader, "mState").equals(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
		assertEquals(true, field(downloader, "mStatePaused"));

		// Stopping the activity unbinds from the service exactly once.
		controller.stop();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void progressGoesToTheGameAndACompletedDownloadLoadsIt() throws Exception {
		ThoiLoan game = Robolectric.buildActivity(ThoiLoan.class).setup().get();
		int mark = Runs.nativeMark();
		// The expected texts match 30000000 of 44615733 bytes: 67 percent, and 28 and 42 after
		// dividing by 1048576 and dropping the fraction.
		downloader(game).onDownloadProgress(new DownloadProgressInfo(MAIN_SIZE, 30000000L, 0, 0));
		assertEquals("setPercent(67)", NativeSide.calls().get(mark));
		assertEquals("setText(28 MB/ 42 MB (67%))", NativeSide.calls().get(mark + 1));

		writeZip("main.48.com.quadeno.thoiloan.obb", MAIN_SIZE, true);
		writeZip("patch.54.com.quadeno.thoiloan.obb", PATCH_SIZE, true);
		// With both files now valid, a completed download state makes the game load.
		downloader(game).onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		Runs.awaitNative(mark, "startLoadGame()");
	}
}
