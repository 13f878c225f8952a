/*
 * Carries appId, userId, code and mode; loadGame rejects an empty userId or code, and ROOM_MODE
 * also requires a roomId.
 */
package cc.k2.game.params;

public class GameBaseParams
{
    public long appId;
    public String code;
    public String userId;
    public GameMode mode;

    public GameBaseParams( long appId, String code, String userId, GameMode mode)
    {
        this.appId = appId;
        this.code = code;
        this.userId = userId;
        this.mode = mode;
    }

}
