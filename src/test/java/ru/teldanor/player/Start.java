/*
 * Runs one scripted session of the app as a JUnit test and prints a transcript. Its lines are
 * prefixed "host:" for clock and button lines, "page -> app:" for posted calls, "app -> page:" for
 * messages and "system:" for started activities.
 */
package ru.teldanor.player;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app and posts the page's calls from the file named by -Dcalls, one
 * JSON a line as native-bridge.js posts them, printing every reply and event the page gets. Each
 * call's reply is awaited before the next line, unless the line has "async": true; those replies
 * are awaited at the end. A line {"waitMs": N} moves the app's clock on by N ms instead, as time
 * passes for a listening user, and {"mediaButton": "KEYCODE_MEDIA_NEXT"} presses a media button on
 * the app's media session. $DATA_DIR in a line stands for the app's data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        List<String> pending = new ArrayList<>();
        try {
            // If -Dcalls is not set, System.getProperty gives null and Paths.get throws before the
            // app is used.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.isBlank()) continue;
                // $DATA_DIR is replaced in the raw line before parsing, so it works inside any
                // string value.
                JSONObject message = new JSONObject(line.replace("$DATA_DIR", host.activity.getDataDir().getPath()));
                if (message.has("waitMs") || message.has("mediaButton")) System.out.println("host: " + line);
                if (message.has("waitMs")) {
                    host.advance(message.getLong("waitMs"));
                } else if (message.has("mediaButton")) {
                    host.pressMediaButton(message.getString("mediaButton"));
                } else {
                    System.out.println("page -> app: " + line);
                    // remove takes the key out before posting, so the app never sees it. Only a
                    // JSON true counts: the string "true" leaves the call synchronous.
                    boolean async = Boolean.TRUE.equals(message.remove("async"));
                    String id = host.post(message);
                    if (async) pending.add(id);
                    else if (!"addListener".equals(message.optString("methodName"))) host.reply(id);
                }
                // After each line, only the messages and started activities new since the last
                // print are written out.
                for (JSONObject reply : host.newMessages()) System.out.println("app -> page: " + reply);
                for (Intent intent : host.startedActivities()) System.out.println("system: started " + intent);
            }
            // Async replies are awaited in the order their calls were posted, after every line has
            // run.
            for (String id : pending) host.reply(id);
            for (JSONObject reply : host.newMessages()) System.out.println("app -> page: " + reply);
        } finally {
            host.close();
        }
    }
}
