package webbridge;

public final class BridgeHolder
{
    public final String currencyIcon;

    public BridgeHolder( String currencyIcon )
    {
        this.currencyIcon = currencyIcon;
    }
}
