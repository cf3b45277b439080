/**
 * Public data holder: short arrays, a tile count, tiles, an asset and flags.
 */
public class Metrics {

    public short[] data;
    public short[] header;
    public short tileCount;
    public Tile[] tiles;
    public Asset asset;
    public int value;
    public boolean flag;
}
