/*
 * Bundles base and config parameters; the one-argument constructor leaves configParams null, and
 * getConfig then skips every config field.
 */
package cc.k2.game.params;

public class GameParams
{
    /**
     * Defaults to empty, so a ROOM_MODE load fails until a roomId is set.
     */
    public String roomId = "";
    public GameBaseParams baseParams;
    public GameConfigParams configParams;

    public GameParams( GameBaseParams baseParams  )
    {
        this.baseParams = baseParams;
    }

    public GameParams( GameBaseParams baseParams, GameConfigParams configParams  )
    {
        this.baseParams = baseParams;
        this.configParams = configParams;
    }
}
