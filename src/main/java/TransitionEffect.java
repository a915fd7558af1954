/**
 * 过渡效果
 */
public final class TransitionEffect {

    GameState game = null;

    boolean fading = false;
    
    /**
     * While true, every applyEffects call paints the whole screen black and calls afterBlackout
     * before any other effect runs.
     */
    boolean covered = false;

    public TransitionEffect(GameState g) {
        game = g;
    }

    /**
     * 更新
     */
    public final void update() {
        applyEffects();
    }

    /**
     * 开始黑屏
     */
    public void startFadeOut() {
        // Sets flag 1 with frame 0, so applyEffects darkens the screen over 8 frames and then
        // keeps filling it black until flag 1 is cleared.
        game.effectFlags[0] = false;
        game.effectFlags[1] = true;
        game.effectFrame = 0;
    }

    /**
     * 开始显示
     */
    public void startFadeIn() {
        // Sets flag 0 with frame 0, so applyEffects fades a black overlay away over 8 frames and
        // then clears flag 0.
        game.effectFlags[0] = true;
        game.effectFlags[1] = false;
        game.effectFrame = 0;
    }

    /**
     * 开始闪屏
     */
    public void startFlash() {
        //闪屏
        game.effectFlags[9] = true;
        //显示
        game.effectFlags[10] = false;
        // Starting at frame 8 makes the flag-9 branch skip the fade, so each frame fills the
        // screen black and calls afterBlackout while flag 9 stays set.
        game.effectFrame = 8;
    }
    
    /**
     * 结束闪屏
     */
    public void stopFlash() {
        //闪屏
        game.effectFlags[9] = false;
        //显示
        game.effectFlags[10] = true;
        //帧
        game.effectFrame = 0;
    }

    /**
     * 开始效果
     */
    public void setCovered(boolean state) {
        // Both fields take the same value; applyEffects reads only covered.
        covered = state;
    fading = covered;
    }

    /**
     * 执行效果
     */
    public void applyEffects() {

        //是否进行
        if (covered) {

            //变更裁剪
            game.setClipEnabled(false);
            //背景颜色
            game.setColor(0);
            //填充全屏
            game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            game.afterBlackout();
        }

        //存在黑屏
        if (game.effectFlags[0] || game.effectFlags[10]) {

            // effectFrame is shared by every fade branch, so two active fades in one frame each
            // advance it.
            if (game.effectFrame < 8) {

                //关闭显示
                game.effectFlags[1] = false;

                game.effectFrame++;

                // Alpha falls by 32 a frame, e.g. frame 1 gives 223 (0xDF000000) and frame 8 gives
                // 255 - 256 clamped to 0, which is fully clear.
                int color = Math.max(0, 255 - (game.effectFrame << 5)) << 24 & 0xFF000000;

                //变更裁剪
                game.setClipEnabled(false);

                // A full-screen ARGB buffer is allocated on each call, e.g. 240×320 gives 76800
                // ints, and drawRGB with alpha processing blends it over the frame.
                int[] array = new int[game.screenWidth * game.screenHeight];

                for (int i = 0; i < array.length; i++) {
                    array[i] = color;
                }

                game.graphics.drawRGB(array, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight, true);

            } else {

                //关闭黑屏
                fading = false;
                game.effectFlags[0] = false;
                //显示
                game.effectFlags[10] = false;
            }
        }

        //存在显示
        if (game.effectFlags[1] || game.effectFlags[9]) {

            if (game.effectFrame < 8) {

                game.effectFrame++;

                // Alpha rises by 32 a frame, e.g. frame 1 gives 32 and frame 8 gives 256 clamped
                // to 255, which is opaque.
                int color = Math.min(255, game.effectFrame << 5) << 24 & 0xFF000000;

                //变更裁剪
                game.setClipEnabled(false);

                int[] array = new int[game.screenWidth * game.screenHeight];

                for (int i = 0; i < array.length; i++) {
                    array[i] = color;
                }

                game.graphics.drawRGB(array, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight, true);

            } else {

                //关闭显示
                fading = false;
                //变更裁剪
                game.setClipEnabled(false);
                //背景颜色
                game.setColor(0);
                //填充全屏
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);

                //闪屏
                if (game.effectFlags[9]) {
                    game.afterBlackout();
                }

            }
        }

        //存在2
        if (game.effectFlags[2]) {
        }

        //存在3
        if (game.effectFlags[3]) {
        }

        //存在4
        if (game.effectFlags[4]) {

            //变更裁剪
            game.setClipEnabled(false);

            int color = 0xEEEEEE;
            int offsetX = -10;
            int offsetY = -10;
            // The screen is split into quarter-width, half-height cells, with one short line at a
            // random spot in each. The loops run one step past the edges, so a 240×320 screen
            // gives 6 × 4 = 24 lines.
            int stepX = game.screenWidth >> 2;
            int stepY = game.screenHeight >> 1;
            int lineWidth = 1;
            int lineHeight = 4;

            //设置颜色 
            game.setColor(color);
            for (int row = 0; row <= game.screenHeight + stepY; row += stepY) {
                for (int col = 0; col <= game.screenWidth + stepX; col += stepX) {
                    int x = offsetX + nextRandom(stepX) + col;
                    int y = offsetY + nextRandom(stepY) + row;
                    game.drawLine(x, y, x + lineWidth, y + lineHeight);
                }
            }
        }

        //存在5
        if (game.effectFlags[5]) {

            // For 8 frames each frame has a one-in-two chance of a full white fill, after which
            // flag 5 clears itself.
            if (game.effectFrame < 8) {

                game.effectFrame++;

                if (nextRandom(2) == 0) {
                    game.setClipEnabled(false);
                    //设置颜色 
                    game.setColor(0x00FFFFFF);
                    //填充
                    game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                }

            } else {

                //关闭标识
                game.effectFlags[5] = false;
            }
        }

        //存在6
        if (game.effectFlags[6]) {
            // The text is drawn bottom-left, 2 pixels in from the left and one font height plus 2
            // above the bottom edge.
            game.drawBorderedString("返回", 2, game.screenHeight - game.fontHeight - 2, 0x00FFFFFF, 0);
        }

        //存在7
        if (game.effectFlags[7]) {
            // Flag 4 is tested before this point, so its lines still draw in the frame where flag
            // 7 turns it off, while flag 8 is stopped before it draws.
            game.effectFlags[4] = false;
            game.effectFlags[8] = false;
        }

        //存在8
        if (game.effectFlags[8]) {

            //变更裁剪
            game.setClipEnabled(false);

            int color = 0xEEEEEE;
            int offsetX = -10;
            int offsetY = -10;
            // The cells are finer here, with lines that grow with the cell size; e.g. 240×320
            // gives cells of 30×40 and lines of max(2,3)=3 by max(3,10)=10.
            int stepX = game.screenWidth >> 3;
            int stepY = game.screenHeight >> 3;
            int lineWidth = Math.max(2, stepX >> 3);
            int lineHeight = Math.max(3, stepY >> 2);

            //设置颜色 
            game.setColor(color);
            for (int row = 0; row <= game.screenHeight + stepY; row += stepY) {
                for (int col = 0; col <= game.screenWidth + stepX; col += stepX) {
                    int x = offsetX + nextRandom(stepX) + col;
                    int y = offsetY + nextRandom(stepY) + row;
                    game.drawLine(x, y, x + lineWidth, y + lineHeight);
                }
            }

            if (randomChance(1, 100)) {
                // The colour here is still 0xEEEEEE from setColor above, so roughly 1 frame in 100
                // the whole screen is filled with it.
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            }
        }

        if (game.effectFlags[12]) {
            if (game.effectFrame < 8) {

                game.effectFrame++;

                // This is the same falling alpha as the black fade but OR'd with white, so a white
                // overlay fades out over 8 frames and then flag 12 clears.
                int color = Math.max(0, 255 - (game.effectFrame << 5)) << 24 & 0xFF000000;
                color = color | 0x00FFFFFF;

                //变更裁剪
                game.setClipEnabled(false);

                int[] array = new int[game.screenWidth * game.screenHeight];

                for (int i = 0; i < array.length; i++) {
                    array[i] = color;
                }

                game.graphics.drawRGB(array, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight, true);

            } else {

                //关闭黑屏
                fading = false;
                game.effectFlags[12] = false;
            }
        }
        if (game.effectFlags[13]) {
            if (game.effectFrame < 8) {

                game.effectFrame++;

                // A white overlay fades in over 8 frames; after that the screen is filled solid
                // white on every frame until flag 13 is cleared elsewhere.
                int color = Math.min(255, game.effectFrame << 5) << 24 & 0xFF000000;
                color = color | 0x00FFFFFF;

                //变更裁剪
                game.setClipEnabled(false);

                int[] array = new int[game.screenWidth * game.screenHeight];

                for (int i = 0; i < array.length; i++) {
                    array[i] = color;
                }

                game.graphics.drawRGB(array, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight, true);

            } else {

                //关闭显示
                fading = false;
                //变更裁剪
                game.setClipEnabled(false);
                //背景颜色
                game.setColor(0x00FFFFFF);
                //填充全屏
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            }
        }
    }

    /**
     * 取0到num-1之间的随机数，num不大于0时返回num
     */
    public int nextRandom(int num) {

        // A random value is drawn even when num is not positive; otherwise the result is in
        // 0..num-1, e.g. nextRandom(60) gives 0..59.
        int i = Math.abs(game.random.nextInt());
        if (num <= 0) {
            return num;
        }
        return i % num;
    }
    
    /**
     * 以cnt/total的概率返回true
     */
    public boolean randomChance(int cnt, int total) {
        // Certainty returns without drawing a random value; otherwise true happens with odds
        // cnt/total, e.g. (1, 100) is true when the value mod 100 is 0.
        if (cnt >= total) {
            return true;
        }
        if (Math.abs(game.random.nextInt()) % total < cnt) {
            return true;
        }
        return false;
    }
    
    /**
     * 解析整数，失败返回-1
     */
    public int parseIntSafe(String string) {

        // Any parse exception leaves -1, so a real "-1" looks the same as a failure.
        int value = -1;

        try {
            value = Integer.parseInt(string);
        } catch (Exception e) {
        }

        return value;
    }
    
    /**
     * 填充整数数组
     */
    public void fillInts(int[] array, int value) {

        // A null array throws NullPointerException, and an empty array is left unchanged.
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * 填充字符串数组
     */
    public void fillStrings(String[] array, String value) {

        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * 填充短整数数组
     */
    public void fillShorts(short[] array, int value) {

        for (int i = 0; i < array.length; i++) {
            // The cast truncates, e.g. 70000 becomes 4464.
            array[i] = (short)value;
        }
    }
    
    /**
     * 填充字节数组
     */
    public void fillBytes(byte[] array, int value) {

        for (int i = 0; i < array.length; i++) {
            // The cast keeps the low 8 bits, e.g. 300 becomes 44.
            array[i] =  (byte)value;
        }
    }
}
