package mygame.settings;

/**
 * The player's chosen look: body, skin tone, hair colour and clothing colours,
 * each picked from a fixed list.
 *
 * <p>Palette entries are sRGB bytes.</p>
 */
public record CharacterAppearance(Sex sex, SkinTone skin, HairColor hair, ClothColor shirt, ClothColor trousers) {

    /** The bodies the picker offers, with their body and hand model paths. */
    public enum Sex {
        MALE("Male", "Models/player.glb", "Models/hand.glb"),
        FEMALE("Female", "Models/player_female.glb", "Models/hand_female.glb");

        private final String label;
        private final String modelPath;
        private final String handPath;

        Sex(String label, String modelPath, String handPath) {
            this.label = label;
            this.modelPath = modelPath;
            this.handPath = handPath;
        }

        public String label() {
            return label;
        }

        public String modelPath() {
            return modelPath;
        }

        /** The empty-hand model for this body. */
        public String handPath() {
            return handPath;
        }
    }

    /** A menu-listable colour choice; {@code rgb} is sRGB bytes. */
    public interface Swatch {
        String label();

        int rgb();
    }

    /** A male body with the given colours. */
    public CharacterAppearance(SkinTone skin, HairColor hair, ClothColor shirt, ClothColor trousers) {
        this(Sex.MALE, skin, hair, shirt, trousers);
    }

    public enum SkinTone implements Swatch {

        /**
         * Packed as 0xRRGGBB in sRGB.
         */
        PORCELAIN("Porcelain", 0xE1BDA5),
        SAND("Sand", 0xCDA384),
        WARM("Warm", 0xBA8E70),
        COPPER("Copper", 0xA16E4E),
        UMBER("Umber", 0x7B4C35),
        EBONY("Ebony", 0x503526);

        private final String label;
        private final int rgb;

        SkinTone(String label, int rgb) {
            this.label = label;
            this.rgb = rgb;
        }

        /** sRGB bytes. */
        public int rgb() {
            return rgb;
        }

        @Override
        public String label() {
            return label;
        }
    }

    public enum HairColor implements Swatch {

        BROWN("Brown", 0x503B29),
        BLACK("Black", 0x201E1C),
        CHESTNUT("Chestnut", 0x6B4130),
        STRAW("Straw", 0xA58B58),
        GREY("Grey", 0x85817A);

        private final String label;
        private final int rgb;

        HairColor(String label, int rgb) {
            this.label = label;
            this.rgb = rgb;
        }

        @Override
        public int rgb() {
            return rgb;
        }

        @Override
        public String label() {
            return label;
        }
    }

    public enum ClothColor implements Swatch {

        FLAX("Flax", 0xACA38A),
        PEAT("Peat", 0x514F42),
        MOSS("Moss", 0x687055),
        CLAY("Clay", 0x926C58),
        INDIGO("Indigo", 0x586779),
        CHARCOAL("Charcoal", 0x42464A),
        OLIVE("Olive", 0x64674A),
        /**
         * The stored name is CARGO, which is GameSettings' default; "Earth" is only the label.
         * Renaming the constant would send saved choices back to the fallback.
         */
        CARGO("Earth", 0x68563D);

        private final String label;
        private final int rgb;

        ClothColor(String label, int rgb) {
            this.label = label;
            this.rgb = rgb;
        }

        @Override
        public int rgb() {
            return rgb;
        }

        @Override
        public String label() {
            return label;
        }
    }

    /** Read the appearance from the settings; unknown or missing names fall back to the defaults. */
    public static CharacterAppearance from(GameSettings settings) {
        // These fallbacks match the field defaults in GameSettings.
        return new CharacterAppearance(
                parse(Sex.class, settings.characterSex, Sex.MALE),
                parse(SkinTone.class, settings.skinTone, SkinTone.WARM),
                parse(HairColor.class, settings.hairColor, HairColor.BROWN),
                parse(ClothColor.class, settings.shirtColor, ClothColor.OLIVE),
                parse(ClothColor.class, settings.trouserColor, ClothColor.CARGO));
    }

    /** Rewrite the settings' stored names to valid ones, in place. */
    public static void normalize(GameSettings settings) {
        CharacterAppearance a = from(settings);
        // Enum names are written back, so the next from() parses them without falling back.
        settings.characterSex = a.sex.name();
        settings.skinTone = a.skin.name();
        settings.hairColor = a.hair.name();
        settings.shirtColor = a.shirt.name();
        settings.trouserColor = a.trousers.name();
    }

    private static <T extends Enum<T>> T parse(Class<T> type, String value, T fallback) {
        try {
            // Matching is case-sensitive: "warm" is unknown and gets the fallback. A null value
            // throws NullPointerException and also gets the fallback.
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return fallback;
        }
    }

}
