package id.tallefen.studio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class LocalExport {
    private static final String DIRECTORY = Environment.DIRECTORY_DOWNLOADS + "/Ruang Edit/";
    private static ContentResolver resolver;

    public static synchronized void initialize(Context owner) {
        resolver = owner.getContentResolver();
    }

    /**
     * The name comes from kind and the source file name: kind "video" with source ".../clip.mp4"
     * gives "Studio-video-clip.mp4". The query ignores pending rows, so only a completed entry
     * with the same name and folder short-circuits the copy. The return value is a relative path,
     * not a content URI.
     */
    public static synchronized String publish(String source, String kind) throws IOException {
        var input = Paths.get(source);
        String name = "Studio-" + kind + "-" + input.getFileName();
        try (var found = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=? AND "
                        + MediaStore.Downloads.IS_PENDING + "=0",
                new String[]{name, DIRECTORY}, null)) {
            if (found != null && found.moveToFirst()) return DIRECTORY + name;
        }

        try (var stream = Files.newInputStream(input)) {
            // MIME type is chosen only by a ".jpg" suffix; any other name is stored as MP4.
            store(stream, name,
                    name.endsWith(".jpg") ? "image/jpeg" : "video/mp4", DIRECTORY);
        }
        return DIRECTORY + name;
    }

    public static void saveFromLoopback(String address, String cookie,
            String userAgent, String name, String type) throws IOException {
        var url = new URL(address);
        if (!"http".equals(url.getProtocol()) || !"127.0.0.1".equals(url.getHost()))
            throw new IOException("Lokasi ekspor tidak sesuai");
        var connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(60_000);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("File hasil tidak tersedia");
            try (var stream = connection.getInputStream()) {
                store(stream, name, type, Environment.DIRECTORY_DOWNLOADS);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The row is inserted with IS_PENDING set to 1 and the data is copied in 128 KiB chunks. The
     * row is then published by updating only IS_PENDING to 0, and exactly one row must change. Any
     * IOException or RuntimeException deletes the row before rethrowing.
     */
    private static void store(InputStream in, String name,
            String type, String directory) throws IOException {
        var values = new ContentValues();
        values.put(MediaStore.Downloads.RELATIVE_PATH, directory);
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, type);
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        var target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException("Tidak bisa menyiapkan file ekspor");
        try {
            try (var stream = resolver.openOutputStream(target, "w")) {
                if (stream == null) throw new IOException("Penyimpanan tidak tersedia");
                var buffer = new byte[131_072];
                for (int read; (read = in.read(buffer)) != -1;)
                    stream.write(buffer, 0, read);
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            if (resolver.update(target, values, null, null) != 1)
                throw new IOException("Tidak bisa menerbitkan file ekspor");
        } catch (IOException | RuntimeException e) {
            resolver.delete(target, null, null);
            throw e;
        }
    }
}
