/*
 * Reads the table-top quad vertex arrays from a bundled JSON resource into QUADS once, when the
 * class is initialised.
 */
package mygame.world;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Table-top quad vertices loaded from a bundled JSON resource.
 */
final class WorkbenchSurface {
    private WorkbenchSurface() {}

    /**
     * A missing or unreadable resource throws during class initialisation, so the first use of the
     * class fails with ExceptionInInitializerError.
     */
    static final float[][] QUADS = load();

    private static float[][] load() {
        InputStream in = WorkbenchSurface.class.getResourceAsStream("/Models/Blocks/workbench-surface.json");
        if (in == null) throw new IllegalStateException("Missing workbench surface mesh");
        try (var r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, float[][].class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load workbench surface mesh", e);
        }
    }
}
