/*
 * Carries one block's wear as plain public fields that callers read and write directly; the full
 * constructor fills all five, and nothing here checks their ranges.
 */
package mygame;

/**
 * Plain mutable record of the wear on one block at integer coordinates: {@code w} is the top
 * face's worn slices, {@code f} the packed shell of every face. The no-argument constructor leaves
 * all fields 0.
 */
public class WearState {
    public int x, y, z;
    public int w;
    public int f;

    public WearState() {}

    public WearState(int x, int y, int z, int w, int f) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        this.f = f;
    }
}
