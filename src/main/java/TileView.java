/**
 * Adds an optional ViewContext to the PaletteData lifecycle. build links the context's item under
 * the view's line and makes it a root. reset gives the context a new handle, and isReady also
 * requires that handle to be non-null and valid. release detaches the context and dispose releases
 * it.
 */
public class TileView extends PaletteData {

    public void release() {
        if (this.context != null)
            LayoutUtil.detach(this.context);
        // Cache slot 0 is set whether or not a context exists.
        LayoutUtil.setSlot(0, GameCore.getCache());
        super.release();
    }

    public void build() {
        super.build();
        if (this.context != null) {
            ViewContext lvConf = this.context;
            Line lvLayer = this.line;
            Item item = lvConf.item;
            if (item != null) {
                LayoutUtil.link(lvLayer, item);
            }
            ViewContext lvConf2 = this.context;
            if (lvConf2.item != null) {
                LayoutUtil.setRoot(true, lvConf2.item);
            }
        }
    }

    public final boolean isReady() {
        if (super.isReady()) {
            if (this.context != null) {
                Handle handle = this.context.handle;
                // A null handle, as before any reset, keeps the view not ready even when the base
                // class is ready.
                if (handle == null || !GameCore.hasValidHandler(handle)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void reset() {
        super.reset();
        if (this.context != null) {
            this.context.handle = LayoutUtil.createHandle(8193);
        }
    }

    public void dispose() {
        super.dispose();
        if (this.context != null) {
            GameCore.releaseRef(this.context);
        }
    }

    public TileView(int id, int flags) {
        super(id, flags);
        // Overwrites whatever flags the super constructor set with exactly 2.
        this.flags = 2;
    }

    public ViewContext context;
}
