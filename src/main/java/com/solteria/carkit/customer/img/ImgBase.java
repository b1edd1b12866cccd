package com.solteria.carkit.customer.img;

import android.util.Log;

public class ImgBase {
    private static final String TAG = ImgBase.class.getSimpleName();

    /**
     * Returns the first three characters of the model, lowercased, but only when the model is
     * longer than six characters. For example, "ABCDEFG" gives "abc". Null, empty or short models
     * give "".
     */
    public String devImgID(String model){
        String img_id = "";
        if(model != null && !model.equals("")) {
            if(model.length() > 6) {
                img_id = model.substring(0, 3).toLowerCase();
            }
            Log.w(TAG, "bearlog devImgID:" + img_id);
        }
        return img_id;
    }

    private static final String SU = "cdv01_img_su";
    private static final String SA = "cdv01_img_sa";
    private static final String SD = "cdv01_img_sd";
    private static final String SDA = "cdv01_img_sda";
    private static final String IMG_1080 = "_1080";
    private static final String IMG_720 = "_720";
    /**
     * Builds an image key from the model. The series part is picked by the first match in the
     * order SU, SA, SDA, SD. Then "_1080" is appended for RM0 or "_720" for RM1. For example, "XSU-RM0"
     * gives "cdv01_img_su_1080". If only RM0 or RM1 matches, the result is the suffix alone.
     */
    public String devImgModel(String model){
        String img_model = "";
        if(model != null && !model.equals("")) {
            if (model.contains("SU")) {
                img_model = SU;
            } else if (model.contains("SA")) {
                img_model = SA;
            } else if (model.contains("SDA")) {
                img_model = SDA;
            } else if (model.contains("SD")) {
                img_model = SD;
            }
            if (model.contains("RM0")) {
                img_model += IMG_1080;
            } else if (model.contains("RM1")) {
                img_model += IMG_720;
            }
            Log.w(TAG, "bearlog img_model:" + img_model);
        }
        return img_model;
    }
}
