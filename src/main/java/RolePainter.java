/**
 * Paints the dialog over the map in sub-states 403 (text) and 411 (choice): the box, portrait,
 * text and choices of game.dialog.
 */
public final class RolePainter {

    GameState game = null;

    public RolePainter(GameState game) {
        this.game = game;
    }

    /**
     * All drawing is left to game.dialog, which draws its current page.
     */
    public final void paint() {
        game.dialog.drawPage();
    }
}
