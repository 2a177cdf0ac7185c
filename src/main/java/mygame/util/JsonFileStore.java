package mygame.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.function.Predicate;

/**
 * Crash-safe JSON files and their single previous generation.  Writes are flushed to a uniquely
 * named temporary file, the current valid generation is copied to a unique {@code .bak} temporary
 * file and then atomically moved to {@code .bak}, and the new generation is atomically moved onto
 * the target.  The backup is only refreshed when the current primary generation is valid, so a
 * malformed primary never overwrites the recovery copy.
 */
public final class JsonFileStore {
    private JsonFileStore() {}

    /**
     * For "settings.json" the backup is the sibling "settings.json.bak".
     */
    public static Path backupPath(Path target) { return target.resolveSibling(target.getFileName() + ".bak"); }

    public static void write(Path target, Gson gson, Object value) throws IOException {
        writeInternal(target, gson, value, JsonFileStore::isValidJson);
    }

    /** Backs up the current generation only when it is both readable and accepted by the validator. */
    public static <T> void write(Path target, Gson gson, T value, Class<T> type, Predicate<T> validator) throws IOException {
        writeInternal(target, gson, value, path -> {
            try {
                // readExact never falls back to the .bak, so only the current primary is judged;
                // any failure skips the backup refresh.
                T current = readExact(path, gson, type);
                return current != null && validator.test(current);
            } catch (IOException | RuntimeException e) { return false; }
        });
    }

    private static void writeInternal(Path target, Gson gson, Object value, Predicate<Path> mayBackUpCurrent) throws IOException {
        Path absolute = target.toAbsolutePath().normalize();
        Path parent = absolute.getParent();
        // Fails before anything is created on disk.
        if (parent == null) throw new IOException("JSON target has no parent: " + target);
        Files.createDirectories(parent);
        String prefix = "." + absolute.getFileName() + ".";
        // The temp file is in the target's own directory, so the final move stays on one file
        // system and can be atomic.
        Path temp = Files.createTempFile(parent, prefix, ".tmp");
        Path copy = null;
        try {
            // The temp file already exists and is empty, so it is opened without CREATE.
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING)) {
                gson.toJson(value, writer);
            }
            // Flushes data and metadata to disk before any rename, so a crash cannot publish a
            // primary whose contents never reached the disk.
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
            // Rejected output leaves both the primary and the backup untouched.
            if (!isValidJson(temp)) throw new IOException("Refusing to commit invalid JSON: " + absolute);

            Path backup = backupPath(absolute);
            // The first write, with no existing primary, creates no backup.
            if (Files.isRegularFile(absolute) && mayBackUpCurrent.test(absolute)) {
                // Copying into a temp file and then moving means the .bak is never seen
                // half-written.
                copy = Files.createTempFile(parent, prefix, ".bak.tmp");
                Files.copy(absolute, copy, StandardCopyOption.REPLACE_EXISTING);
                moveReplace(copy, backup);
                // The moved file no longer exists under this name, so finally has nothing to clean
                // up.
                copy = null;
            }

            // Only the final rename can change the visible primary generation.
            moveReplace(temp, absolute);
            // Committed; finally must not delete anything now.
            temp = null;
        } finally {
            if (temp != null) Files.deleteIfExists(temp);
            if (copy != null) Files.deleteIfExists(copy);
        }
    }

    public static <T> T read(Path target, Gson gson, Class<T> type) throws IOException {
        return read(target, gson, (Type) type);
    }

    public static <T> T read(Path target, Gson gson, Type type) throws IOException {
        // Order is primary, then .bak. A failing backup carries the primary's error as suppressed.
        // With neither file present the result is null.
        IOException current = null;
        if (Files.isRegularFile(target)) {
            try { return readOne(target, gson, type); }
            catch (IOException e) { current = e; }
        }
        Path backup = backupPath(target);
        if (Files.isRegularFile(backup)) {
            try { return readOne(backup, gson, type); }
            catch (IOException e) { if (current != null) e.addSuppressed(current); throw e; }
        }
        if (current != null) throw current;
        return null;
    }

    /** Reads only the requested primary file and never consults recovery material. */
    public static <T> T readExact(Path path, Gson gson, Class<T> type) throws IOException {
        if (!Files.isRegularFile(path)) return null;
        return readOne(path, gson, type);
    }

    private static <T> T readOne(Path path, Gson gson, Type type) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            T value = gson.fromJson(reader, type);
            // A document that maps to null (for example a literal null) counts as unreadable,
            // which sends read() to the backup.
            if (value == null) throw new IOException("JSON contained null: " + path);
            return value;
        } catch (JsonParseException | IllegalStateException e) {
            // Parse and shape errors become IOException, so callers and the backup fallback handle
            // a single type.
            throw new IOException("Malformed JSON: " + path, e);
        }
    }

    private static boolean isValidJson(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Syntax check only: any well-formed document passes whatever the target type.
            return JsonParser.parseReader(reader) != null;
        } catch (IOException | JsonParseException | IllegalStateException e) { return false; }
    }

    private static void moveReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Used where atomic moves are unsupported; this replacing move then carries no
            // atomicity guarantee.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
