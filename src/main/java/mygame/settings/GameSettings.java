package mygame.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jme3.input.KeyInput;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import mygame.util.AppPaths;
import mygame.util.JsonFileStore;

/**
 * User-tunable options plus the action to key map, persisted as JSON
 * (see {@link AppPaths#settingsFile}).
 */
public class GameSettings {

    /** The actions that may be rebound. */
    public static final String[] BINDABLE_ACTIONS = {
            "Forward", "Backward", "Left", "Right", "Jump", "Shift", "Sprint",
            "Pickup", "Drop", "Craft", "ToggleInventory", "ToggleView",
            "ToggleFullscreen", "EmberLines", "Rotate"
    };

    /** The menu label for an action's internal id: the bindings screen shows these names, the ids stay the save keys. */
    public static String displayName(String action) {
        // Sprint has no case, so the bindings screen shows its id as it is.
        return switch (action) {
            case "Forward" -> "Move Forward";
            case "Backward" -> "Move Back";
            case "Left" -> "Move Left";
            case "Right" -> "Move Right";
            case "Jump" -> "Jump";
            case "Shift" -> "Sneak";
            case "Pickup" -> "Pick Up";
            case "Drop" -> "Drop Item";
            case "Craft" -> "Craft by Hand";
            case "ToggleInventory" -> "Inventory";
            case "ToggleView" -> "Camera View";
            case "ToggleFullscreen" -> "Fullscreen";
            case "EmberLines" -> "Ember Lines";
            case "Rotate" -> "Turn Piece";
            default -> action;
        };
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static GameSettings instance;

    /**
     * Action to {@link KeyInput} key code.
     */
    public Map<String, Integer> bindings = new LinkedHashMap<>();
    /**
     * 0..1.
     */
    public float musicVolume = 0.4f;
    /**
     * 0..1.
     */
    public float sfxVolume = 0.7f;
    /**
     * Camera FOV in degrees.
     */
    public float fov = 100f;
    /**
     * Render distance in chunks.
     */
    public int renderDistance = 5;
    public boolean vsync = true;
    /**
     * Frame cap: 0 means unlimited, values outside 30..360 fall back to 120.
     */
    public int frameLimit = 120;

    public int effectiveFrameLimit() {
        // 0 maps to -1, meaning unlimited. An out-of-range value such as 400 gives 120, the same
        // rule applyDefaults uses.
        return frameLimit == 0 ? -1 : (frameLimit >= 30 && frameLimit <= 360 ? frameLimit : 120);
    }
    /**
     * Real-time shadows from the sun.
     */
    public boolean directionalShadows = true;
    /**
     * The shadow tier: LOW/BALANCED/HIGH.
     */
    public String shadowQuality;
    /**
     * The graphics preset the settings came from, or "CUSTOM".
     */
    public String graphicsPreset = "CUSTOM";
    /**
     * Bloom post-effect.
     */
    public boolean bloom = true;
    /**
     * The budget of fire lights kept lit (4..64).
     */
    public int maxFireLights = 24;
    /**
     * Accessibility: reduce camera motion.
     */
    public boolean reducedMotion = false;
    /**
     * Character appearance, stored as enum names; read through
     * {@code CharacterAppearance.from}.
     */
    public String characterSex = "MALE";
    public String skinTone = "WARM";
    public String hairColor = "BROWN";
    /**
     * See {@link mygame.settings.CharacterAppearance#normalize} for what
     * happens to an unknown name.
     */
    public String shirtColor = "OLIVE";
    public String trouserColor = "CARGO";

    /**
     * Whether trial notices are shown.
     */
    public boolean trialToasts = true;

    public static GameSettings get() {
        // Loaded on the first call and shared after that; the file is not read again.
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static GameSettings load() {
        GameSettings s=null;
        Path file = AppPaths.settingsFile();
        // A read is attempted when either the file or its backup exists.
        if (Files.exists(file) ||
                (Files.exists(JsonFileStore.backupPath(file)) ))
        {
            try {
                s = JsonFileStore.read(file, GSON, GameSettings.class);
            
            } catch (Exception e) {
                // Any read failure falls back to defaults. The file on disk is only replaced when
                // save() runs.
                System.err.println("Could not read settings.json, using defaults: " + e);
            }
            }
            // A file may hold bindings as null.
            if (s == null) {
            s=new GameSettings();
            }
            if (s.bindings == null) {
            	s.bindings = new LinkedHashMap<>();
            }
            // Runs for loaded and fresh settings alike, so values from the file are also filled
            // in, clamped and normalized.
            s.applyDefaults();
            return s;
        }

        /**
         * Moves Inventory off E, its old default, onto I when Pickup has never
         * been bound.
         */

    private void migrateInventoryOffE()
    {
        Integer inventory=bindings.get("ToggleInventory");
    	// Only a binding still on E with Pickup never set is moved. A player who chose E for
    	// Pickup keeps their own layout.
    	if ((inventory!=null) &&
    			(inventory==KeyInput.KEY_E) &&
    			(!bindings.containsKey("Pickup")))
    	{
            bindings.put("ToggleInventory", KeyInput.KEY_I);
    	}
    }

    private void applyDefaults() {
        bindings.putIfAbsent("Forward", KeyInput.KEY_W);
        bindings.putIfAbsent("Backward", KeyInput.KEY_S);
        bindings.putIfAbsent("Left", KeyInput.KEY_A);
        bindings.putIfAbsent("Right", KeyInput.KEY_D);
        bindings.putIfAbsent("Jump", KeyInput.KEY_SPACE);
        bindings.putIfAbsent("Shift", KeyInput.KEY_LSHIFT);
        bindings.putIfAbsent("Sprint", KeyInput.KEY_LCONTROL);
        // This must run before Pickup gets its E default. After that Pickup is always present, the
        // migration could not fire, and both actions would sit on E.
        migrateInventoryOffE();
        bindings.putIfAbsent("Pickup", KeyInput.KEY_E);
        bindings.putIfAbsent("Drop", KeyInput.KEY_Q);
        bindings.putIfAbsent("ToggleInventory", KeyInput.KEY_I);
        bindings.putIfAbsent("ToggleView", KeyInput.KEY_V);
        bindings.putIfAbsent("EmberLines", KeyInput.KEY_J);
        bindings.putIfAbsent("ToggleFullscreen", KeyInput.KEY_F11);
        // Craft and Rotate take the first of their candidate keys that is still free.
        if (!bindings.containsKey("Craft")) {
            for (int candidate : new int[]{
            		KeyInput.KEY_R, KeyInput.KEY_G, KeyInput.KEY_B, KeyInput.KEY_K}) {
                // A candidate is skipped if any action already holds it. For example, Craft gets G
                // when R is taken.
                if (!bindings.containsValue(candidate)) {
                    bindings.put("Craft", candidate);
                    break;
                }
            }
            // This only has an effect when all four candidates were taken. Then Craft shares R
            // with another action.
            bindings.putIfAbsent("Craft", KeyInput.KEY_R);
        }
        if (!bindings.containsKey("Rotate"))
        {
            for (int candidate : new int[]
            		{
            		KeyInput.KEY_F, KeyInput.KEY_T, KeyInput.KEY_X,
            		KeyInput.KEY_H
            		})
            {
                if (!bindings.containsValue(candidate))
                {
                    bindings.put("Rotate", candidate);
                    break;
                }
            }
            // This only has an effect when all four candidates were taken. Then Rotate shares F
            // with another action.
            bindings.putIfAbsent("Rotate", KeyInput.KEY_F);
        }
        // Clamped ranges: volumes 0..1, fov 60..110, render distance 3..8 and fire lights 4..64.
        // For example, a stored fov of 120 becomes 110.
        musicVolume = Math.max(0f, Math.min(1f, musicVolume));
        sfxVolume = Math.max(0f, Math.min(1f, sfxVolume));
        fov = Math.max(60f, Math.min(110f, fov));
        renderDistance = Math.max(3, Math.min(8, renderDistance));
        // 0 (unlimited) is kept, and anything outside 30..360 becomes 120.
        if (frameLimit != 0 && (frameLimit < 30 || frameLimit > 360)) {
            frameLimit = 120;
        }
        maxFireLights = Math.max(4, Math.min(64, maxFireLights));
        if (graphicsPreset == null) graphicsPreset = "CUSTOM";
        // An unknown or missing shadow tier follows the preset.
        shadowQuality = effectiveShadowQuality();
        // Unknown appearance names fall back to the defaults.
        CharacterAppearance.normalize(this);
    }

    /** Put back the defaults; the character's appearance is kept. */
    public void resetToDefaults() {
        // Bindings are emptied so applyDefaults rebuilds every one. The appearance fields are not
        // touched here.
        bindings.clear();
       musicVolume=0.4f;
        sfxVolume=.7f;
        fov=100f;
        renderDistance=5;
        vsync=true;
        frameLimit=120;
        directionalShadows=true;
        shadowQuality=ShadowQuality.BALANCED.name();
        graphicsPreset = "CUSTOM";
        bloom=true;
        maxFireLights=24;
        reducedMotion=false;
                trialToasts=true;
        applyDefaults();
    }

    /**
     * The key bound to an action, or 0 when unbound.
     */
    public int key(String action) {
        Integer code=bindings.get(action);
        return code!=null ?  code.intValue() :  0 ;
    }

    /**
     * Bind an action to a key. An action already on that key takes this
     * action's old key instead.
     */
    public void bind(String action, int keyCode) {
        // Swap: with A on K and B on J, bind(A, J) leaves A on J and B on K. Only the first other
        // action found on the key is moved.
        Integer old = bindings.get(action);
       for (Map.Entry<String,Integer> e:bindings.entrySet())
       {
    	   if (!e.getKey().equals(action)
    			   && e.getValue().intValue()==keyCode)
    	   {
              // Setting an entry's value is not a structural change, so iterating continues
              // safely. The put for this action comes after the loop.
              e.setValue(old);
    		   break;
    	   }
       }
        bindings.put(action, keyCode);
    }

    public void save() {
      Path file = AppPaths.settingsFile();
      try
      {
	     // If the directory cannot be created, the save stops and the existing file is left as it
	     // is.
	     Files.createDirectories(file.getParent());
      } catch (IOException e) {
         e.printStackTrace();
        return;
    }
        try {
            JsonFileStore.write(file, GSON, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Map<Integer, String> keyNames;

    /**
     * Human name for a key code, for the bindings screen.
     */
    public static String keyName(int code) {
        // Built once by reflection. putIfAbsent keeps the first name found for a code held by
        // several fields, and getFields promises no order.
        if (keyNames == null) {
            keyNames = new LinkedHashMap<>();
            for (Field f : KeyInput.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("KEY_") && f.getType() == int.class) {
                    try {
                        // Drops the "KEY_" prefix, so KEY_SPACE shows as "SPACE".
                        keyNames.putIfAbsent(f.getInt(null), f.getName().substring(4));
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
        // A code with no constant shows as "KEY " plus the number.
        return keyNames.getOrDefault(code, "KEY " + code);
    }
    
    
    
    public String effectiveShadowQuality()
    {
    if ("LOW".equals(shadowQuality)
    		|| "BALANCED".equals(shadowQuality)
    		|| "HIGH".equals(shadowQuality))
    {
    	return shadowQuality;
    }
    		// An unknown tier follows the preset. Only a HIGH preset gives HIGH; every other
    		// preset, LOW included, gives BALANCED.
    		return "HIGH".equals(graphicsPreset) ? "HIGH" : "BALANCED" ;
    }
}
