/**
 * Moves an animation away from a base point in one of sixteen directions, one whole-pixel step at
 * a time. The constructor turns dir into a (dx, dy) step and speed into a period. advance adds the
 * step to accumX and accumY only when the step number divides evenly by period. draw renders the
 * looping animation at the base plus that offset, less the caller's view offset.
 */
public class Mover {
    public int dx = 0;
    public int dy = 0;
    public int accumX = 0;
    public int accumY = 0;
    public int stepOffset = 0;
    public int baseX;
    public int baseY;
    public int period;
    public int anim;
    public Mover(int anim, int dir, int speed, int baseX, int baseY) {
        this.baseX = baseX;
        this.baseY = baseY;
        this.anim = anim;
        // stepOffset is still 0 here, so period is 4 - speed: speed 2 steps on every second count,
        // speed 3 on every count; speed must stay below 4 because advance takes step % period.
        this.period = (stepOffset + 1) * 3 - speed + 1;
        // Directions run round in order: 0 is (0, 1), 4 is (-1, 0), 8 is (0, -1), 12 is (1, 0),
        // with the rest lying between; any other dir keeps dx and dy at 0.
        switch (dir) {
            case 0:
                dx = 0;
                dy = 1;
                break;
            case 1:
                dx = -1;
                dy = 2;
                break;
            case 2:
                dx = -1;
                dy = 1;
                break;
            case 3:
                dx = -2;
                dy = 1;
                break;
            case 4:
                dx = -1;
                dy = 0;
                break;
            case 5:
                dx = -2;
                dy = -1;
                break;
            case 6:
                dx = -1;
                dy = -1;
                break;
            case 7:
                dx = -1;
                dy = -2;
                break;
            case 8:
                dx = 0;
                dy = -1;
                break;
            case 9:
                dx = 1;
                dy = -2;
                break;
            case 10:
                dx = 1;
                dy = -1;
                break;
            case 11:
                dx = 2;
                dy = -1;
                break;
            case 12:
                dx = 1;
                dy = 0;
                break;
            case 13:
                dx = 2;
                dy = 1;
                break;
            case 14:
                dx = 1;
                dy = 1;
                break;
            case 15:
                dx = 1;
                dy = 2;
                break;
        }
    }

    public void advance(int step){
        if (step % this.period == 0) {
            this.accumX += this.dx;
            this.accumY += this.dy;
        }
    }

    public void draw(GameState state, int offsetX, int offsetY){
        // The frame cycles from 1 to frameCounts[anim]: 4 frames at tick 10 gives frame 3.
        state.drawAnimFrame(null, this.anim, state.tick % state.entities.frameCounts[this.anim] + 1, this.baseX + this.accumX - offsetX, this.baseY + this.accumY - offsetY, 0, 0);
    }
}
