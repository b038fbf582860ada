/*
 * Holds one product of a shop search as plain strings. ShopSearchResultActivity's search task sets
 * it field by field from one JSON object, and the list and the text filter read it back through
 * the getters. The accessors only read and write fields, and the package-private fields can also
 * be reached directly from the same package.
 */
package com.evvenix.android.evvenix;

public class ShopSearchResultItem {
    String product_name;
    String brand;
    String packing;
    String unit;
    String product_category;
    String sub_category;
    /**
     * mrp and msp hold the shop currency joined to the raw price text, e.g. "$12.50", so they are
     * display text, not numbers.
     */
    String mrp;
    String msp;
    /**
     * Kept as the raw "hide_price" string; nothing here interprets it.
     */
    String hide_price;
    /**
     * Set with optString, so a product without a video holds "" rather than null.
     */
    String _product_video;
    String product_img;
    String nid;
    /**
     * The search task compares this id to drop repeated products within one page.
     */
    String shop_product_id;
    String seller_product_id;
    String product_desc;
    /**
     * The search task never sets this, so its items hold null here.
     */
    String shop_name;
    /**
     * Both keywords are matched along with the name, ignoring case, by setFilteredProductResults.
     */
    String product_keyword1;
    String product_keyword2;
    String product_schemes;

    public String getProduct_keyword1() {
        return product_keyword1;
    }

    public void setProduct_keyword1(String product_keyword1) {
        this.product_keyword1 = product_keyword1;
    }

    public String getProduct_schemes() {
        return product_schemes;
    }

    public void setProduct_schemes(String product_schemes) {
        this.product_schemes = product_schemes;
    }

    public String getProduct_keyword2() {
        return product_keyword2;
    }

    public void setProduct_keyword2(String product_keyword2) {
        this.product_keyword2 = product_keyword2;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getPacking() {
        return packing;
    }

    public void setPacking(String packing) {
        this.packing = packing;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getProduct_category() {
        return product_category;
    }

    public void setProduct_category(String product_category) {
        this.product_category = product_category;
    }

    public String getSub_category() {
        return sub_category;
    }

    public void setSub_category(String sub_category) {
        this.sub_category = sub_category;
    }

    public String getMsp() {
        return msp;
    }

    public void setMsp(String msp) {
        this.msp = msp;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getHidePrice() {
        return hide_price;
    }

    public void setHidePrice(String hide_price) {
        this.hide_price = hide_price;
    }

    public String get_product_video() {
        return _product_video;
    }

    public void set_product_video(String _product_video) {
        this._product_video = _product_video;
    }

    public String getProduct_img() {
        return product_img;
    }

    public void setProduct_img(String product_img) {
        this.product_img = product_img;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getShop_product_id() {
        return shop_product_id;
    }

    public void setShop_product_id(String shop_product_id) {
        this.shop_product_id = shop_product_id;
    }

    public String getSeller_product_id() {
        return seller_product_id;
    }

    public void setSeller_product_id(String seller_product_id) {
        this.seller_product_id = seller_product_id;
    }

    public String getProduct_Desc() {
        return product_desc;
    }

    public void setProduct_Desc(String product_desc) {
        this.product_desc = product_desc;
    }

    public String getShop_name() {
        return shop_name;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }

}
