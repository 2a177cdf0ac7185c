/*
 * Maps each cast item name to a shape and a refractory flag, and turns a cast plus a metal into a
 * pour plan giving the result item, the metal units and the cooling time. plan looks up both
 * inputs and applies the steel and refractory rules. It then picks the result name and unit count
 * from the cast's shape. The tool helpers read a MetalToolItem name back into a metal and a shape,
 * so castAcceptsTool can check a tool against an installed cast. The only state is the CASTS
 * table, which cannot be changed.
 */
package mygame.foundry;

import java.util.Map;

import mygame.items.MetalToolItem;

public final class CastSpec {
    public enum Shape { INGOT, PICK, AXE, BLADE }

    /** Everything needed to validate and perform one cast in one pour. */
    public record PourPlan(String resultItemName, int units, float coolingSeconds) {}

    /**
     * Per-cast data: the shape it forms and whether it is a refractory cast.
     */
    private record Definition(Shape shape, boolean refractory) {}

    /**
     * Map.ofEntries builds a map that cannot be modified and throws at class initialisation on a
     * duplicate key; each shape has one plain and one refractory name.
     */
    private static final Map<String, Definition> CASTS = Map.ofEntries(
            entry("ingotCast", Shape.INGOT, false),
            entry("pickCast", Shape.PICK, false),
            entry("axeCast", Shape.AXE, false),
            entry("bladeCast", Shape.BLADE, false),
            entry("refractoryIngotCast", Shape.INGOT, true),
            entry("refractoryPickCast", Shape.PICK, true),
            entry("refractoryAxeCast", Shape.AXE, true),
            entry("refractoryBladeCast", Shape.BLADE, true));

    private CastSpec() {}

    public static boolean isCast(String itemName) {
        return CASTS.containsKey(itemName);
    }

    public static boolean isRefractory(String itemName) {
        Definition definition = CASTS.get(itemName);
        // Unknown names, including null lookups that miss, give false instead of throwing.
        return definition != null && definition.refractory;
    }

    public static Shape shapeOf(String itemName) {
        Definition definition = CASTS.get(itemName);
        return definition == null ? null : definition.shape;
    }

    /** The pour produced by this cast and metal, or null when they don't combine. */
    public static PourPlan plan(String castItemName, String metalId) {
        // An unknown cast name or a metal id that MetalSpec.byId cannot resolve ends the plan with
        // null.
        Definition cast = CASTS.get(castItemName);
        MetalSpec metal = MetalSpec.byId(metalId);
        if (cast == null || metal == null) return null;
        // Steel needs a refractory cast; other metals may use a refractory cast only for ingots.
        if (metal == MetalSpec.STEEL && !cast.refractory) return null;
        // For example, bronze with refractoryPickCast is rejected here, while bronze with
        // refractoryIngotCast passes on to the ingot result.
        if (metal != MetalSpec.STEEL && cast.refractory && cast.shape != Shape.INGOT) return null;

        String result = switch (cast.shape) {
            case INGOT -> metal.ingotItemName();
            case PICK -> head(metal, "PickHead");
            case AXE -> head(metal, "AxeHead");
            case BLADE -> head(metal, "BladeHead");
        };
        // head returns null for shapes a metal has no part for, such as copper with axeCast, so
        // the whole plan becomes null.
        if (result == null) return null;
        // These counts match unitsForShape: an ingot uses 1 unit, a blade 2, and a pick or axe
        // head 3.
        int units = switch (cast.shape) {
            case INGOT -> 1;
            case PICK, AXE -> 3;
            case BLADE -> 2;
        };
        return new PourPlan(result, units, metal.coolingSeconds());
    }

    /**
     * Metal encoded by the prefix of a MetalToolItem name.
     */
    public static MetalSpec toolMetal(String toolName) {
        if (toolName == null) return null;
        // The first metal in declaration order whose id prefixes the name wins; requiring a tool
        // shape keeps names that only start with a metal id from matching.
        for (MetalSpec metal : MetalSpec.values()) {
            if (toolName.startsWith(metal.id()) && toolShape(toolName) != null) return metal;
        }
        return null;
    }

    public static Shape toolShape(String toolName) {
        if (toolName == null) return null;
        String base = toolName;
        // Removes at most one haft suffix, the first non-empty one that matches. Empty suffixes
        // are skipped because endsWith("") is always true and would end the loop without stripping
        // anything.
        for (MetalToolItem.Haft haft : MetalToolItem.Haft.values()) {
            String suffix = haft.suffix();
            if (!suffix.isEmpty() && base.endsWith(suffix)) {
                base = base.substring(0, base.length() - suffix.length());
                break;
            }
        }
        // Matching is case-sensitive and never yields INGOT, so tool names only ever map to PICK,
        // AXE or BLADE.
        if (base.endsWith("Pickaxe")) return Shape.PICK;
        if (base.endsWith("Axe")) return Shape.AXE;
        if (base.endsWith("Sword")) return Shape.BLADE;
        return null;
    }

    public static int unitsForShape(Shape shape) {
        // A null shape counts as 0 units.
        if (shape == null) return 0;
        return switch (shape) {
            case INGOT -> 1;
            case PICK, AXE -> 3;
            case BLADE -> 2;
        };
    }

    /** True when the installed cast can produce the exact shape and metal being extracted. */
    public static boolean castAcceptsTool(String castItemName, String toolName) {
        Definition cast = CASTS.get(castItemName);
        Shape shape = toolShape(toolName);
        MetalSpec metal = toolMetal(toolName);
        // The shapes must match exactly. Since toolShape never returns INGOT, refractory casts
        // accept only steel tools and plain casts accept only non-steel tools, the same rule plan
        // applies to non-ingot shapes.
        if (cast == null || shape == null || metal == null || cast.shape != shape) return false;
        if (metal == MetalSpec.STEEL) return cast.refractory;
        return !cast.refractory;
    }

    private static Map.Entry<String, Definition> entry(
            String name, Shape shape, boolean refractory) {
        return Map.entry(name, new Definition(shape, refractory));
    }

    private static String head(MetalSpec metal, String part) {
        // The result is the lowercase metal prefix plus the part, such as "ironAxeHead"; copper
        // has only pick and blade heads, and tin, nickel and silver have no heads.
        return switch (metal) {
            case COPPER -> part.equals("PickHead") || part.equals("BladeHead")
                    ? "copper" + part : null;
            case BRONZE -> "bronze" + part;
            case IRON -> "iron" + part;
            case STEEL -> "steel" + part;
            case TIN, NICKEL, SILVER -> null;
        };
    }
}
