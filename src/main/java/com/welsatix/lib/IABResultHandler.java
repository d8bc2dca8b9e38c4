/*
 * Callbacks that report billing outcomes; consumption also passes the purchase's original JSON
 * text.
 */
package com.welsatix.lib;

public interface IABResultHandler
{
    public void IABResult_QueryInventoryHandler(boolean isSuccess);
    public void IABResult_PurchaseHandler(boolean isSuccess);
    public void IABResult_SetupHandler(boolean isSuccess);
    public void IABResult_ConsumeAsync(boolean isSuccess, String inAppData);
}
