/*
 * Base for client variants: each subclass supplies clientID, while the three CarDVUsb getters
 * return fixed strings shared by every subclass.
 */
package com.solteria.carkit.customer.app;


public abstract class ClientBase {
    public abstract String clientID();

    private static final String CARDV_USB_SU = "cardv_usb_su";
    private static final String CARDV_USB_SA = "cardv_usb_sa";
    private static final String CARDV_USB_SD = "cardv_usb_sd";
    public String CarDVUsbSU(){
        return CARDV_USB_SU;
    }
    public String CarDVUsbSA(){
        return CARDV_USB_SA;
    }

    public String CarDVUsbSD(){
        return CARDV_USB_SD;
    }
}
