/**
 * Walks the first 22 actor slots, showing the page of each enabled, available actor and sending
 * key 108 to the current scene. The constructor clears the scene and every actor slot.
 */
public final class InputHandler extends Job {

    // Leaves the queue once no listed actor is left waiting.
    public final void checkKeys(int major, int minor) {
        boolean waiting = false;
        // Only 22 slots are scanned, while the constructor clears the whole actorList.
        for (int i = 0; i < 22; i++) {
            Actor actor = GameCore.actorList[i];
            if (actor != null && LayoutUtil.isSlotValid(i)) {
                if (actor.enabled && GameCore.isAvailable(i, this)) {
                    GameCore.showPage(i);
                    if (GameCore.currentScene != null) {
                        // keys[4] carries the slot index to the scene along with key 108.
                        this.keys[4] = i;
                        GameCore.currentScene.dispatchKey(108, true, this);
                    }
                } else {
                    waiting = true;
                }
            }
        }
        if (!waiting) {
            GameCore.appContext.handler.queue.remove(this);
        }
    }

    public InputHandler() {
        GameCore.currentScene = null;
        LayoutUtil.setRoot(false, this);
        for (int i = 0; i < GameCore.actorList.length; i++)
            GameCore.actorList[i] = null;
    }
}
