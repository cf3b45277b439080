public class Label extends TextCell {

    // The label's text through the game's bitmap font, at the label's place.
    public void render(DrawContext g) {
        if (this.text != null && this.text.chars != null) {
            GameCore.drawText(g.surface, new Text(this.text.chars, 0), this.x, this.y, 0, -1, GameCore.textRenderer);
        }
    }
}
