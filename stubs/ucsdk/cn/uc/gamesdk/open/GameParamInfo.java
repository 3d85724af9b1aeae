// Stand-in for the UC (九游) game SDK, which no registry serves: only what the app calls.
package cn.uc.gamesdk.open;

public class GameParamInfo {
    private int gameId;
    private UCOrientation orientation;

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }
}
