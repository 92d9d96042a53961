/*
 * Shows a modal dialog with a status text and a row of image slots that a worker thread fills one
 * step per second. The constructor sizes and centers the slots, starts the worker and then builds
 * the text list. paintContent draws the slots under the same lock the worker holds while changing
 * them, and dismiss stops the worker.
 */
package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Modal progress with a simple animation.
 */
public final class ProgressScreen extends MessageDialog implements Runnable {

    private boolean ready = false;

    /**
     * Message item
     */
    public RichTextList messageList;

    /**
     * Animation.
     */
    private int slotCount, barY, gap, startX, filledSlots;
    /**
     * run swaps these two each time the bar wraps, so the image used for filled slots alternates.
     */
    private ImageSprite baseImage, progressImage;
    private Thread worker;
    /**
     * Set by dismiss and checked by the worker before each step.
     */
    private boolean stopped;
    /**
     * Guards filledSlots and the two images between the worker and painting.
     */
    private Object lock = new Object();

    /**
     * Creates a new instance of ProgressScreen
     */
    public ProgressScreen(CommandCanvas parent, String title, String text) throws IOException {
        super(parent, title);

        baseImage = Whizzper.loadImageWithCoords(Whizzper.getProperty("app.progress.baseImage"));
        progressImage = Whizzper.loadImageWithCoords(Whizzper.getProperty("app.progress.progressImage"));
        int imgW = baseImage.width, imgH = baseImage.height;
        gap = imgW / 2;
        startX = gap;
        int delta = (imgW + gap);
        // Example: a width of 100 and an image width of 10 give a gap of 5, slotCount (100 - 10 -
        // 10) / 15 = 5 and startX (100 - 85) / 2 = 7, then 6 slots after the increment.
        slotCount = (this.width - (startX * 2) - imgW) / delta;
        startX = (this.width - (slotCount * delta + imgW)) / 2;
        ++slotCount;
        // The bar sits two image heights above the bottom edge.
        barY = height - (imgH * 2);
        filledSlots = 0;
        stopped = false;
        // The worker starts before messageList exists, so paintContent does nothing until ready is
        // set below.
        worker = new Thread(this);
        worker.start();

        messageList = new RichTextList(false);
        messageList.defaultColor = Whizzper.colors[1];
        messageList.drawFrame = false;
        messageList.setVerticalBar(null);
        // The list is placed at x 3 and y rowHeight + 1 with this size, so it keeps 3 pixels clear
        // on each side and its bottom edge meets barY.
        messageList.setSize(this.width - 6, barY - renderer.rowHeight() - 1);
        messageList.setInsetX(0);
        messageList.setInsetY(0);
        messageList.setCommand(0, Integer.MAX_VALUE, null);
        messageList.setCommand(1, Integer.MAX_VALUE, null);
        messageList.addItem(text);

        ready = true;
        addChild(messageList, 3, renderer.rowHeight() + 1);
    }

    /**
     * Stops the animation thread.
     */
    public final void dismiss() {
        // The worker sees the flag only after its current sleep, so it may take one more step
        // before it ends.
        stopped = true;
        super.dismiss();
    }

    /**
     * Change progress status text.
     */
    public final void setStatus(String text) {
        // Replaces the whole text with the new status.
        messageList.clear();
        messageList.addItem(text);
    }
    /**
     * Overrides widget content
     */
    public final void paintContent(Graphics g, boolean hasFocus) {
        if (!ready) return;

        super.paintContent(g, hasFocus);
        synchronized (lock) {
            // Filled slots come first, drawn with the progress image, then the remaining slots
            // with the base image, each followed by the gap.
            int offset = startX;
            for (int slotId = 0; slotId < filledSlots; slotId++) {
                progressImage.draw(g, offset, barY, Graphics.TOP | Graphics.LEFT);
                offset += progressImage.width + gap;
            }

            for (int slotId = filledSlots; slotId < slotCount; slotId++) {
                baseImage.draw(g, offset, barY, Graphics.TOP | Graphics.LEFT);
                offset += baseImage.width + gap;
            }
        }
    }

    public final void run() {
        while (!stopped) {
            synchronized (lock) {
                int next;
                ImageSprite imgTmp;
                // Example with 6 slots: filledSlots goes from 1 to 5, then wraps to 0 and the
                // images swap, so the row that looked full starts refilling with the other image.
                if ((next = filledSlots + 1) == slotCount) {
                    next = 0;
                    imgTmp = baseImage;
                    baseImage = progressImage;
                    progressImage = imgTmp;
                }
                filledSlots = next;
            }
            // Called outside the lock after each step, before the one-second wait.
            propagateBounds();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }
    }
}
