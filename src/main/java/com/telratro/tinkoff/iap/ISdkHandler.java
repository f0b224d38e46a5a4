/*
 * Receives a purchase status change for a product and order id.
 */
package com.telratro.tinkoff.iap;

public interface ISdkHandler
{
    void OnPurchaseChanged(String productId, String uid, int status);
}
