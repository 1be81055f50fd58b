/*
 * Lays out a container from absolute positions kept in a table per component. addLayoutComponent
 * stores the constraints, removeLayoutComponent drops them, and layoutContainer applies them,
 * scaled when a design size is set. Components added without ResizableXYConstraints get no bounds
 * from this layout. preferredLayoutSize reports the design size, or without one the far edge of
 * the constrained components.
 */
package pdthinclient.displayplugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.Hashtable;

/**
 * Places components at their ResizableXYConstraints. With a design size, x, y, width and height
 * are scaled by the container's real size over that design size.
 */
public class ResizableXYLayout implements LayoutManager2 {

  /**
   * A design dimension of 0 or less turns scaling off on that axis; the no-argument constructor
   * sets both to 0.
   */
  int designWidth;
  int designHeight;
  Hashtable<Component, ResizableXYConstraints> constraints = new Hashtable<Component, ResizableXYConstraints>();

  public ResizableXYLayout() {
    this(0, 0);
  }

  public ResizableXYLayout(int width, int height) {
    designWidth = width;
    designHeight = height;
  }

  public void addLayoutComponent(Component comp, Object constr) {
    if (constr instanceof ResizableXYConstraints) {
      // Adding the same component again replaces its earlier entry, because the Hashtable is keyed
      // by the component.
      constraints.put(comp, (ResizableXYConstraints) constr);
    }
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      // Each axis has its own factor; e.g. design 700x600 in a 1400x300 parent gives sx = 2.0 and
      // sy = 0.5.
      double sx = designWidth > 0 ? (double) parent.getWidth() / designWidth : 1.0;
      double sy = designHeight > 0 ? (double) parent.getHeight() / designHeight : 1.0;
      for (Component comp : parent.getComponents()) {
        ResizableXYConstraints c = constraints.get(comp);
        if (c == null) {
          continue;
        }
        Dimension pref = comp.getPreferredSize();
        int w = c.width == -1 ? pref.width : c.width;
        int h = c.height == -1 ? pref.height : c.height;
        // Every value is scaled and rounded separately, so x=100, y=60, w=70, h=30 become 200, 30,
        // 140, 15 with the factors above.
        comp.setBounds((int) Math.round(c.x * sx), (int) Math.round(c.y * sy), (int) Math.round(w * sx), (int) Math.round(h * sy));
      }
    }
  }

  public Dimension preferredLayoutSize(Container parent) {
    // Both design dimensions must be positive; with only one set, the extent is computed from the
    // components, unscaled.
    if (designWidth > 0 && designHeight > 0) {
      return new Dimension(designWidth, designHeight);
    }
    int width = 0;
    int height = 0;
    for (Component comp : parent.getComponents()) {
      ResizableXYConstraints c = constraints.get(comp);
      if (c == null) {
        continue;
      }
      Dimension pref = comp.getPreferredSize();
      // Extent is the far edge x + width, with preferred size for -1; e.g. x=270 with preferred
      // width 40 needs 310.
      width = Math.max(width, c.x + (c.width == -1 ? pref.width : c.width));
      height = Math.max(height, c.y + (c.height == -1 ? pref.height : c.height));
    }
    return new Dimension(width, height);
  }

  public Dimension minimumLayoutSize(Container parent) {
    // The minimum is reported as equal to the preferred size, never smaller.
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  /**
   * Nothing is cached, so nothing needs clearing; each layout pass reads constraints and preferred
   * sizes afresh.
   */
  public void invalidateLayout(Container target) {
  }
}
