/**
 * A panel whose selected index LayoutUtil.setHighlight sets before redrawing it.
 */
public class Highlighter extends Panel {
}
