// Stand-in for TiVo's HME SDK, which no reachable registry serves: only what Mahjongg calls.
// The TiVo box is a device and is not rebuilt: nothing is drawn, and sounds print as lines.
package com.tivo.hme.sdk;

import com.tivo.hme.interfaces.IContext;

import java.awt.Color;

/**
 * One session of the program on the box.
 */
public class Application {
    Factory factory;
    View root;
    boolean active = true;

    public void init(IContext context) {
    }

    public Factory getFactory() {
        return factory;
    }

    public View getRoot() {
        return root;
    }

    public Object createText(String font, Color color, String text) {
        return new Text(font, color, text);
    }

    /**
     * Sends the pending view changes to the box; there is no box here.
     */
    public void flush() {
    }

    /**
     * The box's speaker.
     */
    public void play(String sound) {
        System.out.println("play " + sound);
    }

    /**
     * False ends the session.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns whether the key was used; the base uses none.
     */
    public boolean handleKeyPress(int code, long rawcode) {
        return false;
    }

    public boolean handleKeyRepeat(int code, long rawcode) {
        return false;
    }

    /**
     * A text resource: the font, the colour and the text.
     */
    public static class Text {
        final String font;
        final Color color;
        final String text;

        Text(String font, Color color, String text) {
            this.font = font;
            this.color = color;
            this.text = text;
        }
    }
}
