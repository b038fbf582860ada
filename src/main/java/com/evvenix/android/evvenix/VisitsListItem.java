/*
 * Holds one visit or visitor entry as plain strings, filled in through its setters. Only title,
 * visitor name, purpose, to-meet, description, in and out times and image have getters. The other
 * fields are read through their package-private access.
 */
package com.evvenix.android.evvenix;

/**
 * One visit or visitor entry; type tells which of the two lists it came from.
 */
public class VisitsListItem {
    /**
     * Every field is package-private, so classes in this package can read the ones without a
     * getter directly. Each one is null until it is set.
     */
    String type;
    String id;
    String hostCode;
    String visitorCode;
    String hostName;
    String hostMobileNo;
    String houseNo;
    String status;
    String title;
    String sequenceId;
    String visitorName;
    String purpose;
    String toMeet;
    String description;
    String inTime;
    String outTime;
    String image;

    /**
     * None of the setters checks its value: null, empty and duplicate values are stored exactly as
     * given.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHostCode(String hostCode) {
        this.hostCode = hostCode;
    }

    public void setVisitorCode(String visitorCode) {
        this.visitorCode = visitorCode;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setHostMobileNo(String hostMobileNo) {
        this.hostMobileNo = hostMobileNo;
    }

    public void setHouseNo(String houseNo) {
        this.houseNo = houseNo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getToMeet() {
        return toMeet;
    }

    public void setToMeet(String toMeet) {
        this.toMeet = toMeet;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Times stay as the text that was set. Nothing here parses them or checks their format.
     */
    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
