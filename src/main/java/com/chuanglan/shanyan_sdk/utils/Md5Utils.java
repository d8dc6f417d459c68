package com.chuanglan.shanyan_sdk.utils;

import android.text.TextUtils;

import java.security.MessageDigest;

public class Md5Utils {


    private static final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


    /**
     * 利用java原生的摘要实现md5加密
     *
     * @param strSrc 需要加密的字符串
     * @return 加密之后的字符串
     */
    public static String md5(String strSrc) {
        String data = null;
        // Null or empty input returns null instead of a digest.
        if (!TextUtils.isEmpty(strSrc)) {
            byte[] srcBytes;
            try {
                srcBytes = strSrc.getBytes("UTF-8");
            } catch (Exception e) {
                return data;
            } 
            data = md5(srcBytes);
        }
        return data;
    }

    public static String md5(byte[] bytes) {
        String data = null;
        // Null returns null; an empty array is still hashed.
        if (bytes != null) {

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(bytes);
            } catch (Exception e) {
                return data;
            } 
            byte[] digest = md.digest();
            data = toHexString(digest);

        }
        return data;


    }

    private static String toHexString(byte[] b) {
        if (null == b) return null;
        // Two hex chars per byte: a 16-byte MD5 digest gives 32 uppercase chars.
        char[] chars = new char[b.length * 2];
        int index = 0;
        for (byte value : b) {
            // The shift binds before the mask, and the mask drops sign-extension bits; byte -1
            // (0xFF) becomes "FF".
            chars[index++] = hexDigits[value >>> 4 & 0x0f];
            chars[index++] = hexDigits[value & 0x0f];
        }
        String hex = new String(chars);
        return hex;

    }
}
