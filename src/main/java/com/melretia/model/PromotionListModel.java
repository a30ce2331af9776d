package com.melretia.model;

import java.util.ArrayList;

/**
 * An outlet's Eddystone promotion as eddystoneURLPromotion/GetAll gives it, with its redemption
 * history.
 */
public class PromotionListModel {

    /** One day of a promotion's history: how many were notified and how many redeemed. */
    public static class PromotionListDetailModel {
        public String promotion_detail_date;
        public String promotion_detail_notification;
        public String promotion_detail_redemption;
    }

    public String promotion_url;
    public int icon_back;
    public ArrayList<PromotionListDetailModel> promotionListDetailArraylist;
    public String pro_title;
    public String pro_CountRedeemed;
    public String pro_CountNotified;
    public String pro_DateCreated;
    public String pro_ActiveOn;
    public String pro_DatePreviousActivation;
    public String pro_DatePreviousDeActivation;
    public String pro_EddystonePromotionId;
    public boolean IsActive;
    public boolean IsEditable;
    public String pro_BarCodeId;
    public String pro_OutletId;
    private String pro_id;

    public String getPro_id() {
        return pro_id;
    }

    public void setPro_id(String pro_id) {
        this.pro_id = pro_id;
    }
}
