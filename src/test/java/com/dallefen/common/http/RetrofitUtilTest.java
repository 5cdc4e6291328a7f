/*
 * Tests RetrofitUtil's multipart builders and its download method. One test uploads a file as the
 * signed-in user, takes the avatar URL from the response and downloads it into a temporary folder.
 * It then checks the progress reports and the bytes. The other tests cover failed downloads and
 * the Content-Disposition headers and bodies of the parts the helpers build.
 */
package com.dallefen.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.TestUsers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class RetrofitUtilTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Records what download() reports. */
    private static class Progress implements ProgressListener {
        final List<Long> written = new ArrayList<>();
        long total;
        /**
         * Stays null until onComplete, which makes it the signal that the waits below poll for.
         */
        Boolean complete;
        String path;

        @Override
        public void onPublishProgress(long total, long byteWrite) {
            this.total = total;
            written.add(byteWrite);
        }

        @Override
        public void onComplete(boolean complete, String path) {
            this.complete = complete;
            this.path = path;
        }
    }

    @Before
    public void setUp() {
        AppRun.server();
    }

    private Progress download(String url) {
        Progress progress = new Progress();
        // The target is an in subfolder that the test never creates. The later read from
        // in/got.jpg shows the download ends up there.
        RetrofitUtil.getInstance().download(url, "got.jpg", folder.getRoot() + "/in", progress);
        AppRun.idleUntil(() -> progress.complete != null);
        return progress;
    }

    @Test
    public void uploadsAFileAsMultipartAndDownloadsItBackWithProgress() throws Exception {
        TestUsers.signIn();
        byte[] image = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run, so the byte comparison after the
        // round trip is repeatable.
        new Random(6).nextBytes(image);
        File file = folder.newFile("avatar.png");
        Files.write(file.toPath(), image);
        Map<String, RequestBody> params =
                RetrofitUtil.addParam(new HashMap<>(), "token", App.getInstance().getUserToken());
        List<MultipartBody.Part> parts = RetrofitUtil.files2Parts("file",
                new String[]{file.getPath()}, MediaType.parse("image/png"));
        // Index 0 inserts the text part before the file part.
        RetrofitUtil.addTextPart(parts, "note", "first", 0);
        String avatar = RetrofitUtil.getInstance().create(Api.class).uploadAvatar(params, parts)
                .execute().body().getData().getAvatar();

        Progress progress = download(avatar);
        assertTrue(progress.complete);
        assertEquals(3000, progress.total);
        // One report per read of at most 1024 bytes, the last one at the full size.
        assertTrue(progress.written.size() >= 3);
        // The total equals the uploaded size, and the last report reaches it.
        assertEquals(3000L, (long) progress.written.get(progress.written.size() - 1));
        assertEquals(folder.getRoot() + "/in/got.jpg", progress.path);
        assertArrayEquals(image, Files.readAllBytes(new File(progress.path).toPath()));
    }

    @Test
    public void aMissingFileOrABadUrlCompletesUnsuccessfully() {
        Progress missing = download(AppRun.server().baseUrl() + "avatar/none.jpg");
        // A URL on the right server with no file behind it completes with false and a null path.
        assertFalse(missing.complete);
        assertNull(missing.path);

        Progress progress = new Progress();
        // An unparsable URL makes download return null at once, yet the listener still gets a
        // false completion.
        assertNull(RetrofitUtil.getInstance().download("not a url", "got.jpg", folder.getRoot().getPath(), progress));
        AppRun.idleUntil(() -> progress.complete != null);
        assertFalse(progress.complete);
    }

    @Test
    public void multipartHelpersBuildNamedFormParts() throws Exception {
        String a = folder.newFile("a.png").getPath();
        String b = folder.newFile("b.png").getPath();
        MultipartBody body = RetrofitUtil.filesToMultipartBody("file", new String[]{a, b},
                MediaType.parse("image/png"));
        assertEquals(MultipartBody.FORM, body.type());
        // Parts keep the array order, so part 1 is b.png, under the form field name file.
        assertEquals("form-data; name=\"file\"; filename=\"b.png\"",
                body.part(1).headers().get("Content-Disposition"));

        List<MultipartBody.Part> parts = RetrofitUtil.files2Parts("file", new String[]{a}, null);
        RetrofitUtil.addTextPart(parts, "note", "hello", 0);
        // A null media type is accepted. The inserted text part carries only a name, with no
        // filename.
        assertEquals("form-data; name=\"note\"", parts.get(0).headers().get("Content-Disposition"));
        // A null path array gives an empty list rather than an exception.
        assertTrue(RetrofitUtil.files2Parts("file", null, null).isEmpty());

        Buffer text = new Buffer();
        // The builder overload sets the text as the part body, which is read back here as UTF-8.
        RetrofitUtil.addTextPart(new MultipartBody.Builder(), "note", "hello").build()
                .part(0).body().writeTo(text);
        assertEquals("hello", text.readUtf8());
    }
}
