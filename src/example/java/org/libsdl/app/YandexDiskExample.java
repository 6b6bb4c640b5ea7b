package org.libsdl.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yandexdisk.YandexDiskServer;

/**
 * The game's part, which is not in this project: signs in through YandexAuth, builds the client
 * from the stored token and runs each of its calls against the Yandex Disk stand-in on this
 * machine, printing what each hook gets. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class YandexDiskExample {

    /** A client whose hooks report each result as one line: the hook, what it got, "ok" or "error". */
    static class ReportingClient extends YandexDiskClient {
        private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        ReportingClient(String token) {
            super(token);
        }

        /** The next result, or null when none comes within five seconds. */
        String next() throws InterruptedException {
            return results.poll(5, TimeUnit.SECONDS);
        }

        private void report(String hook, Object got, boolean isError) {
            results.add(hook + " " + got + (isError ? " error" : " ok"));
        }

        @Override public void onMetadataGathered(String from, ArrayList<String> result, boolean isError) { report("onMetadataGathered", from + " " + result, isError); }
        @Override public void onMetadataGatheredNoExtension(String from, ArrayList<String> result, boolean isError) { report("onMetadataGatheredNoExtension", from + " " + result, isError); }
        @Override public void onFileDownloaded(String to, boolean isError) { report("onFileDownloaded", to, isError); }
        @Override public void onDeletionComplete(String path, boolean isError) { report("onDeletionComplete", path, isError); }
        @Override public void onUserNameGathered(String name) { results.add("onUserNameGathered " + name.replace("\n", " / ")); }
        @Override public void onFolderCreated(String path, boolean isError) { report("onFolderCreated", path, isError); }
        @Override public void onFileUploaded(String url, boolean isError) { report("onFileUploaded", url, isError); }
    }

    /** Delivers the sign-in redirect to YandexAuth and builds the client from the token it stored. */
    static ReportingClient signIn(String token) {
        Application app = RuntimeEnvironment.getApplication();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("yxsaga://authorize#access_token=" + token + "&token_type=bearer&expires_in=31536000"));
        redirect.setComponent(redirect.resolveActivity(app.getPackageManager()));
        Robolectric.buildActivity(YandexAuth.class, redirect).setup();
        return new ReportingClient(PreferenceManager.getDefaultSharedPreferences(app).getString("saga.yandex_token", ""));
    }

    @Test
    public void run() throws Exception {
        File local = Files.createTempDirectory("local").toFile();
        YandexDiskServer server = new YandexDiskServer(Files.createTempDirectory("disk").toFile(), "AQAb-example", "Anna Petrova", "Anna.Petrova");
        YandexDiskClient.mApiUrl = server.url();
        ReportingClient client = signIn("AQAb-example");
        Files.write(new File(local, "rose garden.saga").toPath(), "rose".getBytes());
        Files.write(new File(local, "tulips.xsd").toPath(), "tulips".getBytes());

        client.CreateFolder("/Saga Patterns");
        System.out.println(client.next());
        client.UploadFile(local + "/rose garden.saga", "/Saga Patterns/rose garden.saga");
        System.out.println(client.next());
        client.UploadFile(local + "/tulips.xsd", "/Saga Patterns/tulips.xsd");
        System.out.println(client.next());
        client.GetListOfFilesAtPath("/Saga Patterns", new String[] {"saga"});
        System.out.println(client.next());
        client.GetListOfFilesAtPath("/Saga Patterns", null);
        System.out.println(client.next());
        client.DownloadFile("/Saga Patterns/tulips.xsd", local + "/back/tulips.xsd");
        System.out.println(client.next() + ": " + new String(Files.readAllBytes(new File(local, "back/tulips.xsd").toPath())));
        client.GetCurrentAccount();
        System.out.println(client.next());
        client.DeleteRemote("/Saga Patterns/rose garden.saga");
        System.out.println(client.next());
        server.stop();
    }
}
