// Stand-in for the UC (九游) game SDK, which no registry serves: only what the app calls.
package cn.uc.gamesdk.exception;

public class AliNotInitException extends Exception {
}
