package cc.k2.game;

//    Game Send App Event
public interface IK2GameSendAppEvent
{
    /** 游戏加载过程中的事件 */
    void gameLoading( String progress );

    /** 游戏加载完毕 */
    void gameLoaded();

    /** 游戏开始 */
    void gameStart();

    /** 游戏销毁 */
    void destroy();

    /** 游戏加载失败 */
    void loadGameError( String error );

    /** 更新余额 */
    void refreshBalance( int balance );

    /** 游戏充值 */
    void gameRecharge();
}
