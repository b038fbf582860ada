/*
 * Carries one order as seven text fields with a getter and setter each; nothing is parsed or
 * checked, so counts and amounts stay strings and a field never set stays null. The fields are
 * package-private, so code in this package can also read and write them without the accessors.
 */
package com.evvenix.android.evvenix;

/**
 * One order row of the order lists; every value is kept as the server's text.
 */
public class MyOrderItem {
    String order_id;
    String order_code;
    String order_date;
    String order_status;
    String shop_name;
    /**
     * The item count is text, so any arithmetic on it needs a parse by the caller.
     */
    String no_of_items;
    String total_amount;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }

    public String getOrder_date() {
        return order_date;
    }

    public void setOrder_date(String order_date) {
        this.order_date = order_date;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public String getShop_name() {
        return shop_name;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }

    public String getNo_of_items() {
        return no_of_items;
    }

    public void setNo_of_items(String no_of_items) {
        this.no_of_items = no_of_items;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }
}
