/*
 * Builds a tree for each listed species with TreeVisual.create and checks that each one has a
 * child named BlenderTimber. The asset manager is configured from jME's Desktop.cfg on the
 * classpath, so assets load without a running application.
 */
package mygame.forestry;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jme3.asset.AssetManager;
import com.jme3.scene.Node;
import com.jme3.system.JmeSystem;

import java.util.List;

import org.junit.jupiter.api.Test;

class ForestMeshesTest {
    @Test
    void everySpeciesGrowsALitTreeFromTheForestMeshes() {
        // Loads Models/Trees/forest-meshes.json and sets every WorldLit parameter the trees use.
        AssetManager assets = JmeSystem.newAssetManager(
                JmeSystem.class.getResource("/com/jme3/asset/Desktop.cfg"));
        for (String species : List.of("ASH", "SILVERBIRCH", "PINESPIRE", "REDBARK", "WILLOWBIND", "DEADFALL")) {
            // Each tree starts from a fresh record of a definition placed at (0, 64, 0).
            Node tree = TreeVisual.create(assets, TreeRecord.fresh(new TreeDefinition(0, 64, 0, species, 10)), true);
            assertNotNull(tree.getChild("BlenderTimber"), species);
        }
    }
}
