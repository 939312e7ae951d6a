/*
 * Event that holds one integer type, set at construction and read through getType.
 */
package com.valdazo.event;

public class OrderListRefreshEvent {
    private int type;

    public OrderListRefreshEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }


}
