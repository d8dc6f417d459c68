package com.dalvadex.example;

import android.app.Activity;
import android.content.Context;

import com.dalvadex.stub.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the tests that run a job as a player does: the stand-in server on a free loopback port, the shipped config
 * pointed at it through the SharedPreferences copy, the example game as the host, and {@link Phone} playing the commands.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected static StubServer server;
    private static final PrintStream CONSOLE = System.out;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    protected JSONObject config;
    protected Phone phone;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void loadConfig() throws Exception {
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try (InputStream in = app().getAssets().open("dalvadex_config.json")) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("127.0.0.1:" + StubServer.DEFAULT_PORT, "127.0.0.1:" + server.port()));
        }
    }

    @After
    public void closeGame() {
        if (phone != null) phone.close();
        System.setOut(CONSOLE);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the game with {@link #config} (first call) and plays the commands; returns all the phone showed since the start. */
    protected String play(String... commands) throws Exception {
        if (phone == null) {
            app().getSharedPreferences("dalvadex_config", 0).edit().putString("dalvadex_config_json", config.toString()).commit();
            phone = new Phone(new PrintStream(console, true, StandardCharsets.UTF_8));
            phone.start(ExampleGameActivity.class);
        }
        phone.run(new BufferedReader(new StringReader(String.join("\n", commands))));
        return console.toString(StandardCharsets.UTF_8);
    }

    /** The example game's activity (the host's screen), at the bottom of the phone's activities. */
    protected Activity game() {
        List<ActivityController<?>> stack = ReflectionHelpers.getField(phone, "stack");
        return stack.get(0).get();
    }

    /** Posts a form to the stand-in server directly, as another device or the game's server would; returns its reply. */
    protected static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The last code the server sent by SMS (it prints each one on its console). */
    protected String lastSmsCode() {
        Matcher m = Pattern.compile("SMS to \\S+: your \\w+ code is (\\d+)").matcher(console.toString(StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** What the phone showed after the last command only. */
    protected String lastScreen() {
        String all = console.toString(StandardCharsets.UTF_8);
        return all.substring(Math.max(0, all.lastIndexOf("\n> ")));
    }
}
