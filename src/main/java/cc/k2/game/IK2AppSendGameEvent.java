package cc.k2.game;

//    App Send Game Event

public interface IK2AppSendGameEvent
{
    /** 
     * 钱包状态改变
    */
    void walletUpdate( String data );
}
