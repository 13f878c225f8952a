package cc.k2.game.params;

public class GameConfigParams
{
    public String metadata = "";
    public String language = "en-US"; //默认英文
    public int coinType = 0; //游戏币类型
    public int amountRate = 1;//汇率 默认为1
    public int bgmSwitch = 1;//是否需要bgm
    public String gameId = "";//游戏id
    public int gsp = 101; //服务商
    public String currencyIcon = "";//币种icon
}
