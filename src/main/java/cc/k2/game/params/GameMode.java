/*
 * Selects room or non-room play; ROOM_MODE makes loadGame require a roomId and append it to the
 * url.
 */
package cc.k2.game.params;

//    房间模式
public enum GameMode
{
    NORMAL(1,"非房间模式"),
    ROOM_MODE(2,"房间模式");

    private GameMode( int mode, String des )
    {
        this.mode = mode;
        this.des = des;
    }

    private int mode;
    private String des;
}
