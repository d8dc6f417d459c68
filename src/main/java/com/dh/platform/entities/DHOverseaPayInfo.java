package com.dh.platform.entities;

import java.util.List;

/**
 * The pay-type reply (Gson): the pay methods the server offers for an order.
 */
public class DHOverseaPayInfo {
    public List<PayItem> payList;

    public static class PayItem {
        /** 0 = pay through the union named payName; anything else = the web page at linkUrl. */
        public int typeId;
        public String payName;
        public String linkUrl;
        public String rebateIcon;
        public int sort;
    }
}
