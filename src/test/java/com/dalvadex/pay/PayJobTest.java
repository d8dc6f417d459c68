package com.dalvadex.pay;

import com.dalvadex.example.GameTest;

import org.junit.Test;

public class PayJobTest extends GameTest {
    @Test
    public void explore() throws Exception {
        config.put("firstlogin", "guest");
        String out = play("tap login", "list", "tap pay", "link 4", "tap img_close", "tap pay", "tap img_close", "tap dialog_btn02", "tap img_close", "tap dialog_btn01", "tap pay", "link 1", "link 6");
        System.err.println("OUT>>>\n" + out);
    }
}
