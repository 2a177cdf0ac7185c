/*
 * Reads furniture box geometry from a JSON resource once, when the class initialises, and turns it
 * into ShapeBox lists on request. load parses the resource with Gson and throws
 * IllegalStateException for a missing asset, an empty parse, a version other than 1 or no pieces
 * map. boxes looks up a piece, makes one ShapeBox per row and turns each box.
 */
package mygame.blocks;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads furniture box geometry from {@code /Building/furniture.json}. Each
 * piece is a list of boxes of seven numbers: six bounds and an integer
 * last value, which can be turned in quarter turns.
 */
public final class FurnitureShapes {

    /**
     * Gson fills these fields by matching the JSON keys version and pieces.
     */
    private static final class Data {
        int version;
        Map<String, float[][]> pieces;
    }

    /**
     * Loaded in the static initialiser, so any failure in load shows up the first time the class
     * is used.
     */
    private static final Data DATA = load();

    private FurnitureShapes() {}

    private static Data load() {
        InputStream in = FurnitureShapes.class.getResourceAsStream("/Building/furniture.json");
        if (in == null) throw new IllegalStateException("Missing furniture geometry asset");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            if (data == null || data.version != 1 || data.pieces == null)
                throw new IllegalStateException("Unsupported furniture geometry asset");
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<ShapeBox> boxes(String id, int turns) {
        float[][] source = DATA.pieces.get(id);
        if (source == null) throw new IllegalArgumentException("Unknown furnishing " + id);
        List<ShapeBox> result = new java.util.ArrayList<>();
        for (float[] raw : source) {
            if (raw.length != 7) throw new IllegalArgumentException("Malformed furniture box");
            // The seventh number is cut to an int, so 2.9 becomes 2.
            ShapeBox box = new ShapeBox(raw[0], raw[1], raw[2], raw[3], raw[4], raw[5], (int) raw[6]);
            // floorMod keeps turns in 0 to 3: a value of -1 gives three turns and 5 gives one.
            for (int turn = 0; turn < Math.floorMod(turns, 4); turn++) box = box.turn();
            result.add(box);
        }
        // The returned list cannot be modified.
        return List.copyOf(result);
    }
}
