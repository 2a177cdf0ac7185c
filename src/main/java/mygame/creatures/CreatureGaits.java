package mygame.creatures;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Per-model gait measurements loaded from {@code /Models/creature-gaits.json}, scaled to the
 * runtime model scale on lookup.
 */
final class CreatureGaits {
    /** Measured walk and run speeds and run threshold, with the scale they were measured at. */
    record Profile(float walkSpeed, float runSpeed, float runThreshold, float runtimeScale) {
        /**
         * Measurements travel with geometry, so a scale change scales speed linearly.
         *
         * @param scale runtime model scale to apply to the measured profile
         * @return profile proportional to {@code scale}
         */
        Profile atScale(float scale) {
            // Example: walk 2 measured at scale 1.0 becomes 3 at scale 1.5. A zero runtimeScale in
            // the data makes the factor infinite or NaN.
            float factor = scale / runtimeScale;
            return new Profile(walkSpeed * factor, runSpeed * factor, runThreshold * factor, scale);
        }
    }

    /**
     * Field names must match the JSON keys for Gson to fill them.
     */
    private static final class Data {
        Map<String, Profile> models;
    }

    /**
     * Loaded once when the class initializes. A missing or malformed file fails that
     * initialization, so every later use of the class fails too.
     */
    private static final Map<String, Profile> MODELS = load();

    private CreatureGaits() {}

    /**
     * Scaled gait profile for a model path, or {@code null} for unmeasured models.
     *
     * @param resourcePath model path
     * @param runtimeScale runtime model scale
     * @return scaled gait profile, or {@code null} when the model has no measurement
     */
    static Profile forModel(String resourcePath, float runtimeScale) {
        Profile measured = MODELS.get(resourcePath);
        return measured == null ? null : measured.atScale(runtimeScale);
    }

    private static Map<String, Profile> load() {
        try (InputStream in = CreatureGaits.class.getResourceAsStream("/Models/creature-gaits.json")) {
            if (in == null) throw new IllegalStateException("Missing creature gait measurements");
            Data data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
            // An empty file, or a missing "models" key, leaves data or data.models null, and the
            // copy throws NullPointerException. Null keys or values in the map throw here too.
            return Map.copyOf(data.models);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
