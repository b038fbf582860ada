/*
 * Holds one product of the regular list together with every shop offer for it, as text fields plus
 * a list of nested ShopWiseContent entries. Nothing is parsed or validated, so prices, ratings and
 * distances stay strings. Several fields have setters but no getters; being package-private, they
 * are still readable by code in this package.
 */
package com.evvenix.android.evvenix;

import java.util.ArrayList;
import java.util.List;

/**
 * One product of the regular list with the offers of the shops that sell it. Every value is kept
 * as the server's text.
 */
public class RegularListItem {
    String master_id;
    String product_name;
    String brand;
    String packing;
    String master_pro_desc;
    String master_pro_video;
    String img_path;
    String mVideo;
    /**
     * Starts as an empty list, so getShopList returns a list even before any offer is added;
     * setShopList replaces this reference rather than copying into it.
     */
    List<ShopWiseContent> shopList = new ArrayList<ShopWiseContent>();

    public void setMaster_id(String master_id) {
        this.master_id = master_id;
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

    public void setMaster_pro_desc(String master_pro_desc) {
        this.master_pro_desc = master_pro_desc;
    }

    public void setMaster_pro_video(String master_pro_video) {
        this.master_pro_video = master_pro_video;
    }

    public String getImg_path() {
        return img_path;
    }

    public void setImg_path(String img_path) {
        this.img_path = img_path;
    }

    public void setmVideo(String mVideo) {
        this.mVideo = mVideo;
    }

    /**
     * Returns the live list, so adding to it changes this item's offers directly.
     */
    public List<ShopWiseContent> getShopList() {
        return shopList;
    }

    public void setShopList(List<ShopWiseContent> shopList) {
        this.shopList = shopList;
    }

    /**
     * One shop's offer for the product: the price, the shop and the ids the buy request needs.
     */
    public static class ShopWiseContent {
        /**
         * A static nested class, so an offer keeps no reference to its product; its own master_id
         * field, set separately, is what ties it to a RegularListItem.
         */
        String msp;
        String shop_name;
        String shop_id;
        String master_id;
        String nid;
        String product_id;
        String rating;
        String shop_distance;
        String currency;
        String productSchemes;

        /**
         * Returned as the server's text; any price arithmetic needs a parse by the caller.
         */
        public String getMsp() {
            return msp;
        }

        public void setMsp(String msp) {
            this.msp = msp;
        }

        public String getShop_name() {
            return shop_name;
        }

        public void setShop_name(String shop_name) {
            this.shop_name = shop_name;
        }

        public String getShop_id() {
            return shop_id;
        }

        public void setShop_id(String shop_id) {
            this.shop_id = shop_id;
        }

        public void setMaster_id(String master_id) {
            this.master_id = master_id;
        }

        public void setNid(String nid) {
            this.nid = nid;
        }

        public String getProduct_id() {
            return product_id;
        }

        public void setProduct_id(String product_id) {
            this.product_id = product_id;
        }

        public void setRating(String rating) {
            this.rating = rating;
        }

        public void setShop_distance(String shop_distance) {
            this.shop_distance = shop_distance;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setProductSchemes(String productSchemes) {
            this.productSchemes = productSchemes;
        }
    }
}
