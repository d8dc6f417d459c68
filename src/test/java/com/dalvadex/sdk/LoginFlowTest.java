package com.dalvadex.sdk;

import com.dalvadex.example.GameTest;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class LoginFlowTest extends GameTest {
    @Test
    public void explore() throws Exception {
        String out = play("tap login", "tap 其他方式登录", "list", "back", "list");
        Files.writeString(Paths.get("/tmp/logintests-explore1.txt"), out);
    }

    @Test
    public void explore2() throws Exception {
        config.put("oauthValueAndRoid", new org.json.JSONArray("[\"taptap\"]"));
        String out = play("tap login");
        Files.writeString(Paths.get("/tmp/logintests-explore2.txt"), out);
    }
}
