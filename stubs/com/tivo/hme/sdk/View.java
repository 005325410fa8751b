// Stand-in for TiVo's HME SDK, which no reachable registry serves: only what Mahjongg calls.
// It keeps the view tree; the TiVo box that draws it is a device and is not rebuilt.
package com.tivo.hme.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle on the screen, inside its parent, showing one resource.
 */
public class View {
    View parent;
    List children = new ArrayList();
    int x;
    int y;
    int width;
    int height;
    boolean visible = true;
    Object resource;

    public View(View parent, int x, int y, int width, int height) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (parent != null) parent.children.add(this);
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    /**
     * The flags place the resource in the view; nothing is drawn here.
     */
    public void setResource(Object resource, int flags) {
        setResource(resource);
    }

    /**
     * Takes this view, and its children with it, off its parent.
     */
    public void remove() {
        if (parent != null) parent.children.remove(this);
        parent = null;
    }

    public View getParent() {
        return parent;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
