package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yandexdisk.YandexDiskServer;

@RunWith(RobolectricTestRunner.class)
public class YandexDiskClientTest {

    private static final String TOKEN = "AQAb-test";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private File disk;
    private File local;
    private YandexDiskServer server;
    private YandexDiskExample.ReportingClient client;

    @Before
    public void signIn() throws Exception {
        disk = temp.newFolder("disk");
        local = temp.newFolder("local");
        server = new YandexDiskServer(disk, TOKEN, "Anna Petrova", "Anna.Petrova");
        YandexDiskClient.mApiUrl = server.url();
        client = YandexDiskExample.signIn(TOKEN);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File write(File folder, String name, String text, long modified) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void createFolderMakesOneFolderAndAnExistingOneIsAnError() throws Exception {
        client.CreateFolder("/My Docs");
        assertEquals("onFolderCreated /My%20Docs ok", client.next());
        assertTrue(new File(disk, "My Docs").isDirectory());

        client.CreateFolder("/My Docs");
        assertEquals("onFolderCreated /My%20Docs error", client.next());
    }

    @Test
    public void uploadStoresTheFileAndReportsTheUploadUrl() throws Exception {
        new File(disk, "My Docs").mkdir();
        File rose = write(local, "rose.saga", "rose", 0);

        client.UploadFile(rose.getPath(), "/My Docs/rose.saga");
        assertEquals("onFileUploaded " + server.url() + "/file/My%20Docs/rose.saga ok", client.next());
        assertEquals("rose", new String(Files.readAllBytes(new File(disk, "My Docs/rose.saga").toPath())));

        File readme = write(local, "README", "read me", 0);
        client.UploadFile(readme.getPath(), "/My Docs/README");
        assertEquals("onFileUploaded " + server.url() + "/file/My%20Docs/README ok", client.next());
        assertEquals("read me", new String(Files.readAllBytes(new File(disk, "My Docs/README").toPath())));

        client.UploadFile(new File(local, "missing.saga").getPath(), "/My Docs/missing.saga");
        assertEquals("onFileUploaded " + server.url() + "/file/My%20Docs/missing.saga error", client.next());
    }

    @Test
    public void namesWithQueryCharactersReachTheirOwnResourceAndListedPathsWorkAgain() throws Exception {
        client.CreateFolder("/Rose & Tulip #2+\u0451");
        assertEquals("onFolderCreated /Rose%20%26%20Tulip%20%232%2B\u0451 ok", client.next());
        assertTrue(new File(disk, "Rose & Tulip #2+\u0451").isDirectory());
        write(disk, "Rose & Tulip #2+\u0451/a+b.saga", "ab", 0);

        client.GetListOfFilesAtPath("/Rose & Tulip #2+\u0451", null);
        assertEquals("onMetadataGatheredNoExtension /Rose%20%26%20Tulip%20%232%2B\u0451 "
                + "[/Rose%20%26%20Tulip%20%232%2B\u0451/a+b.saga;is_fil] ok", client.next());
        client.DownloadFile("/Rose%20%26%20Tulip%20%232%2B\u0451/a+b.saga", local + "/ab.saga");
        assertEquals("onFileDownloaded " + local + "/ab.saga ok", client.next());
        assertEquals("ab", new String(Files.readAllBytes(new File(local, "ab.saga").toPath())));
    }

    @Test
    public void listingPutsFoldersBeforeFilesEachNewestFirst() throws Exception {
        File folder = new File(disk, "My Docs");
        new File(folder, "old").mkdirs();
        new File(folder, "old").setLastModified(1000_000);
        write(folder, "first.saga", "", 2000_000);
        new File(folder, "new").mkdirs();
        new File(folder, "new").setLastModified(3000_000);
        write(folder, "second.txt", "", 4000_000);

        client.GetListOfFilesAtPath("/My Docs", null);
        assertEquals("onMetadataGatheredNoExtension /My%20Docs [/My%20Docs/new;is_dir, /My%20Docs/old;is_dir, "
                + "/My%20Docs/second.txt;is_fil, /My%20Docs/first.saga;is_fil] ok", client.next());
    }

    @Test
    public void extensionFilterKeepsExactExtensionsFoldersAndNamesWithoutOne() throws Exception {
        write(disk, "a.saga", "", 1000_000);
        write(disk, "b.SAGA", "", 2000_000);
        write(disk, "notes.txt", "", 3000_000);
        write(disk, ".cfg", "", 4000_000);
        write(disk, "README", "", 5000_000);
        new File(disk, "dir.txt").mkdir();

        client.GetListOfFilesAtPath("", new String[] {"saga"});
        assertEquals("onMetadataGathered / [/dir.txt;is_dir, /README;is_fil, /.cfg;is_fil, /a.saga;is_fil] ok", client.next());
    }

    @Test
    public void downloadWritesTheFileCollapsingDoubledSlashes() throws Exception {
        write(disk, "My Docs/tulips.xsd", "tulips", 0);

        String to = local.getPath() + "//back/tulips.xsd";
        client.DownloadFile("/My Docs/tulips.xsd", to);
        assertEquals("onFileDownloaded " + to + " ok", client.next());
        assertArrayEquals("tulips".getBytes(), Files.readAllBytes(new File(local, "back/tulips.xsd").toPath()));

        client.DownloadFile("/My Docs/missing.xsd", to);
        assertEquals("onFileDownloaded " + to + " error", client.next());
    }

    @Test
    public void accountNameIsDisplayNameThenLowerCaseLogin() throws Exception {
        client.GetCurrentAccount();
        assertEquals("onUserNameGathered Anna Petrova / anna.petrova@yandex.ru", client.next());

        server.stop();
        server = new YandexDiskServer(disk, TOKEN, "", "Anna.Petrova");
        YandexDiskClient.mApiUrl = server.url();
        client.GetCurrentAccount();
        assertEquals("onUserNameGathered anna.petrova@yandex.ru", client.next());
    }

    @Test
    public void deleteRemovesAFolderWithItsFilesAndAMissingOneIsAnError() throws Exception {
        write(disk, "My Docs/rose.saga", "rose", 0);

        client.DeleteRemote("/My Docs");
        assertEquals("onDeletionComplete /My%20Docs ok", client.next());
        assertFalse(new File(disk, "My Docs").exists());

        client.DeleteRemote("/My Docs");
        assertEquals("onDeletionComplete /My%20Docs error", client.next());
    }

    @Test
    public void wrongTokenReachesEachErrorHook() throws Exception {
        write(disk, "My Docs/rose.saga", "rose", 0);
        File rose = write(local, "rose.saga", "rose", 0);
        YandexDiskExample.ReportingClient stranger = YandexDiskExample.signIn("AQAb-stolen");

        stranger.CreateFolder("/New");
        assertEquals("onFolderCreated /New error", stranger.next());
        stranger.UploadFile(rose.getPath(), "/My Docs/rose.saga");
        assertEquals("onFileUploaded /My%20Docs/rose.saga error", stranger.next());
        stranger.GetListOfFilesAtPath("/My Docs", new String[] {"saga"});
        assertEquals("onMetadataGathered /My%20Docs [] error", stranger.next());
        stranger.GetListOfFilesAtPath("/My Docs", null);
        assertEquals("onMetadataGatheredNoExtension /My%20Docs [] error", stranger.next());
        stranger.DownloadFile("/My Docs/rose.saga", local + "/back.saga");
        assertEquals("onFileDownloaded " + local + "/back.saga error", stranger.next());
        stranger.GetCurrentAccount();
        assertEquals("onUserNameGathered ", stranger.next());
        stranger.DeleteRemote("/My Docs");
        assertEquals("onDeletionComplete /My%20Docs error", stranger.next());
        assertTrue(new File(disk, "My Docs/rose.saga").exists());
    }

    @Test
    public void unreachableServerReachesTheListingHookOfEachKind() throws Exception {
        server.stop();

        client.GetListOfFilesAtPath("/My Docs", new String[] {"saga"});
        assertEquals("onMetadataGathered /My%20Docs [] error", client.next());
        client.GetListOfFilesAtPath("/My Docs", null);
        assertEquals("onMetadataGatheredNoExtension /My%20Docs [] error", client.next());
    }

    @Test
    public void emptyPathsGiveNoCallback() throws Exception {
        client.CreateFolder("");
        client.DeleteRemote(null);
        client.UploadFile("", "/My Docs/rose.saga");
        client.DownloadFile("/My Docs/rose.saga", "");

        client.GetCurrentAccount();
        assertEquals("onUserNameGathered Anna Petrova / anna.petrova@yandex.ru", client.next());
    }
}
