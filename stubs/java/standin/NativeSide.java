package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native side: the JNI library stubs/native/game.c hands each native call
 * here as one line, which is printed on standard output and kept for a run to read.
 */
public final class NativeSide {
	private static final List<String> calls = new ArrayList<String>();

	public static void print(String line) {
		System.out.println("[native] " + line);
		synchronized (calls) {
			calls.add(line);
			calls.notifyAll();
		}
	}

	/** The calls printed so far. */
	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}
}
