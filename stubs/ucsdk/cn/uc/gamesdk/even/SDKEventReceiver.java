// Stand-in for the UC (九游) game SDK, which no registry serves: only what the app calls.
package cn.uc.gamesdk.even;

/** Receives the SDK's events in its methods marked with {@link Subscribe}. */
public abstract class SDKEventReceiver {
}
