// Stand-in for the UC (九游) game SDK, which no registry serves: only what the app calls.
package cn.uc.gamesdk.param;

import java.util.HashMap;

/** The parameters of an SDK call: names to values. */
public class SDKParams extends HashMap<String, Object> {
}
