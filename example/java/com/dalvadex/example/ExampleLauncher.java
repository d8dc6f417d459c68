package com.dalvadex.example;

import com.dalvadex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server on the port the shipped config names, then runs the example game under
 * Robolectric with {@link Phone} playing the phone: commands on standard input, the screen on standard output.
 * Run by {@code mvn -q test-compile exec:exec@example}; main hands this class to JUnit for Robolectric's runner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleLauncher {
    /** The port src/main/assets/dalvadex_config.json names. */
    static final int PORT = 18765;

    public static void main(String[] args) {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Result result = new JUnitCore().run(ExampleLauncher.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        StubServer.start(PORT);
        Phone phone = new Phone(System.out);
        phone.start(ExampleGameActivity.class);
        phone.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }
}
