/*
 * Builds a custom-type event and stores each constructor argument as a details field named c1, c2
 * and so on, in argument order.
 */
package com.telratro.sdk.api;

@SuppressWarnings("WeakerAccess")
public class CustomEvent extends Event {
    public CustomEvent() {
        super(Type.CUSTOM_EVENT);
    }
    public CustomEvent(String ...keys) {
        this();

        int index = 1;
        for(String key: keys) {
            try {
                setCustomField(index, key);
                index++;
            } catch (Exception e) {
                //ignore
            }
        }
    }
}
