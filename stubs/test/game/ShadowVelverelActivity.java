// Stand-in for the game's native side (C++/Lua behind JNI, not part of this project): the calls
// the Java side makes into the game are recorded, in order, in CALLS.
package game;

import com.velverel.lib.VelverelActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(VelverelActivity.class)
public class ShadowVelverelActivity extends ShadowActivity {
	public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

	@Implementation
	protected static void sendEvent(int ev, int param, String data) {
		CALLS.add("sendEvent " + ev + " " + param + " " + data);
	}

	@Implementation
	protected static void alertCallback(int index) {
		CALLS.add("alertCallback " + index);
	}
}
