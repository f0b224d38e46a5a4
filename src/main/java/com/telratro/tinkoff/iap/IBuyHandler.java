/*
 * Callback that receives the receipt email once it is known.
 */
package com.telratro.tinkoff.iap;

public interface IBuyHandler {
    public void buy(String userEmail);
}
