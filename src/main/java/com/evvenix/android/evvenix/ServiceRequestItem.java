/*
 * Holds one service request as it arrives in JSON. Gson fills each private field from the key
 * named in its @SerializedName. When Gson is built to honour only exposed fields, @Expose keeps
 * each field in. The getters and setters only read and write the fields, with no checks or
 * conversion, so each value stays the string the server sent, or null when its key is absent.
 */
package com.evvenix.android.evvenix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceRequestItem {
    @SerializedName("service_request_id")
    @Expose
    private String serviceRequestId;
    @SerializedName("shop_id")
    @Expose
    private String shopId;
    @SerializedName("shop_name")
    @Expose
    private String shopName;
    @SerializedName("purpose")
    @Expose
    private String purpose;
    @SerializedName("customer_remarks")
    @Expose
    private String customerRemarks;
    /**
     * Gson matches keys exactly, so "closer_comment" must stay spelled as the server sends it.
     */
    @SerializedName("closer_comment")
    @Expose
    private String closerComment;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * The JSON key "open_date" fills createdDate, so getCreatedDate returns the opening date as
     * unparsed text.
     */
    @SerializedName("open_date")
    @Expose
    private String createdDate;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getServiceRequestId() {
        return serviceRequestId;
    }

    public void setServiceRequestId(String serviceRequestId) {
        this.serviceRequestId = serviceRequestId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getCustomerRemarks() {
        return customerRemarks;
    }

    public void setCustomerRemarks(String customerRemarks) {
        this.customerRemarks = customerRemarks;
    }

    public String getCloserComment() {
        return closerComment;
    }

    public void setCloserComment(String closerComment) {
        this.closerComment = closerComment;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

}
