// Stand-in for the game's native side: the plugin results the game receives, recorded in the same
// list as the activity's calls.
package game;

import com.velverel.plugin.PluginUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginUtils.class)
public class ShadowPluginUtils {

	@Implementation
	protected static void onPluginResult(int reqCode, int resultCode, String jsonDetails) {
		ShadowVelverelActivity.CALLS.add("onPluginResult " + reqCode + " " + resultCode + " " + jsonDetails);
	}
}
