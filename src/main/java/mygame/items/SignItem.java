package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;

/** Sign block item (see {@link mygame.signs.SignManager}). */
public class SignItem extends Item {
    public SignItem() { super("sign", Blocks.SIGN); }

    /** Tells the SignManager about the placed sign, along with the camera's
     *  look direction when a camera is available. */
    @Override
    public void onPlaced(Main app, Vector3f pos) {
        // With no sign manager the placed sign isn't recorded.
        if (app.getSignManager() == null) return;
        // The manager receives a null direction when there is no camera.
        app.getSignManager().onSignPlaced(pos,
            (app.getCamera() == null) ? null : app.getCamera().getDirection());
    }
}
