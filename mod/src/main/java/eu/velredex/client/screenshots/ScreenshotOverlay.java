/*
 * Computes the position, size, countdown bar and click areas of the corner card that shows a
 * screenshot, all from timestamps passed in. show starts the card's lifetime. update runs each
 * frame and returns false once the card should vanish; otherwise it refreshes the package fields
 * that drawing and hit read. close starts an early exit, freezing the slide and countdown progress
 * at that moment so the exit animation continues from there. hit relies on the fields from the
 * last update, so update must run first.
 */
package eu.velredex.client.screenshots;

import eu.velredex.client.ui.Transition;

/** Timer-aware layout and hit testing for the screen-corner card. */
final class ScreenshotOverlay {
    /**
     * Times share the unit of the now arguments: DURATION is the card's lifetime, while ENTER and
     * EXIT are the slide-in and slide-out spans.
     */
    static final long DURATION = 5_000_000_000L;
    static final long ENTER = 180_000_000L;
    static final long EXIT = 240_000_000L;

    enum Hit { NONE, CHROME, IMAGE, OPEN, COPY, DELETE, CLOSE }

    int x, y, width, height, imageWidth, imageHeight, buttonY, barLeft, barRight;
    float remaining;
    boolean exiting;
    private long started;
    /**
     * Long.MIN_VALUE marks that close has not been called since the last show.
     */
    private long closing = Long.MIN_VALUE;
    private float closeSlide;
    private float closeRemaining;

    void show(long now) {
        started = now;
        closing = Long.MIN_VALUE;
        exiting = false;
    }

    void close(long now) {
        // Repeated calls are ignored, including after the card has started its natural exit.
        if (exiting || closing != Long.MIN_VALUE) return;
        long age = Math.max(0L, now - started);
        closing = now;
        exiting = true;
        // closeSlide records how far the card still was from its resting place; it is 0 once the
        // enter slide has finished.
        closeSlide = 1.0f - Transition.ease(Math.min(age, ENTER) / (float)ENTER);
        // This snapshots the countdown fraction, so closing at half of DURATION gives 0.5.
        closeRemaining = (float) Math.clamp(1.0 - age / (double)DURATION, 0.0, 1.0);
    }

    boolean update(long now, int screenWidth, int screenHeight, int imgWidth, int imgHeight, String corner, boolean animated) {
        long age = Math.max(0L, now - started);
        // Without close, exitAge is negative until DURATION has passed and then counts up; after
        // close it counts from the close time. For example, an age of DURATION minus ENTER gives a
        // negative exitAge, so the card is still showing.
        long exitAge = closing == Long.MIN_VALUE ? age - DURATION : Math.max(0L, now - closing);
        // With animation off, the card disappears as soon as exitAge reaches 0; otherwise it stays
        // for EXIT more.
        if (exitAge >= (animated ? EXIT : 0L)) return false;
        // The corner test is case-sensitive: "Bottom right" places the card bottom-right.
        boolean right = corner.endsWith("right"), bottom = corner.startsWith("Bottom");
        imageWidth = Math.max(1, Math.min(145, screenWidth - 16));
        // The height keeps the aspect ratio, with integer division: a 1920x1080 capture at width
        // 145 gives 81, never less than 20, and 80 when the width is unknown.
        imageHeight = imgWidth > 0 ? Math.max(20, imageWidth * imgHeight / imgWidth) : 80;
        width = imageWidth + 6;
        height = imageHeight + 44;
        remaining = (float) Math.clamp(1.0 - age / (double) DURATION, 0.0, 1.0);
        exiting = exitAge >= 0L;
        float slide = 0.0f, exit = Transition.ease(exitAge / (float) EXIT);
        // After close, the bar shrinks from its snapshot to zero over the exit.
        if (closing != Long.MIN_VALUE) remaining = closeRemaining * (1.0f - exit);
        // slide 0 means the card is in place and 1 means it is pushed width+5 toward its edge. On
        // a manual close the slide blends from closeSlide to 1.
        if (animated) slide = exiting ? (closing == Long.MIN_VALUE ? exit : closeSlide + (1.0f - closeSlide) * exit)
                : 1.0f - Transition.ease(Math.min(age, ENTER) / (float) ENTER);
        int off = Math.round(slide * (width + 5));
        x = right ? screenWidth - width - 5 + off : 5 - off;
        y = bottom ? screenHeight - height - 5 : 5;
        buttonY = y + 17 + imageHeight + 4;
        int barWidth = Math.round(imageWidth * remaining);
        // The bar stays anchored to the card's outer side, so on right-side cards it shrinks
        // toward the right.
        barLeft = right ? x + 3 + imageWidth - barWidth : x + 3;
        barRight = right ? x + 3 + imageWidth : x + 3 + barWidth;
        return true;
    }

    /**
     * Three buttons share imageWidth+2 with 2-pixel gaps: for imageWidth 145 they start at x+3,
     * x+52 and x+101, each 47 pixels wide.
     */
    int buttonX(int index) { return x + 3 + index * (imageWidth + 2) / 3; }
    int buttonWidth(int index) { return (index==2 ? x+3+imageWidth : buttonX(index+1)-2) - buttonX(index); }

    /**
     * The checks run in order: during an exit the whole card counts as CHROME, so none of its
     * controls react. Next come the 13x13 close box at the top right, then the image, then the
     * button row, and any other point on the card is CHROME.
     */
    Hit hit(double mx, double my) {
        if (mx < x || mx >= x + width || my < y || my >= y + height) return Hit.NONE;
        if (exiting) return Hit.CHROME;
        if (mx >= x + width - 16 && mx < x + width - 3 && my >= y + 2 && my < y + 15) return Hit.CLOSE;
        if (mx >= x + 3 && mx < x + 3 + imageWidth && my >= y + 17 && my < y + 17 + imageHeight) return Hit.IMAGE;
        if (my >= buttonY && my < buttonY + 14) for (int i=0; i<3; i++) if (mx >= buttonX(i) && mx < buttonX(i)+buttonWidth(i))
            return switch (i) { case 0 -> Hit.OPEN; case 1 -> Hit.COPY; default -> Hit.DELETE; };
        return Hit.CHROME;
    }
}
