/*
 * Checks ResizableXYLayout on a bare JPanel by calling setSize and then doLayout, so no window is
 * needed. The three cases are scaling by real over design size, preferred size for -1, and
 * re-adding a component with new constraints.
 */
package pdthinclient.displayplugin;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

public class ResizableXYLayoutTest {

  @Test
  public void scalesConstraintsByRealSizeOverDesignSize() {
    JPanel panel = new JPanel(new ResizableXYLayout(700, 600));
    JButton button = new JButton("b");
    panel.add(button, new ResizableXYConstraints(100, 60, 70, 30));
    panel.setSize(1400, 300);
    panel.doLayout();
    // 100*1400/700 = 200, 60*300/600 = 30, 70*2 = 140, 30*0.5 = 15.
    assertEquals(new Rectangle(200, 30, 140, 15), button.getBounds());
  }

  @Test
  public void placesAtConstraintsWithPreferredSizeForMinusOne() {
    JPanel panel = new JPanel(new ResizableXYLayout());
    JButton button = new JButton("ok");
    panel.add(button, new ResizableXYConstraints(270, 3, -1, -1));
    panel.setSize(500, 100);
    panel.doLayout();
    // With no design size the factors are 1, so the bounds are the constraint position plus the
    // button's own preferred size.
    assertEquals(new Rectangle(270, 3, button.getPreferredSize().width, button.getPreferredSize().height), button.getBounds());
  }

  @Test
  public void componentAddedAgainIsLaidOutByItsNewConstraints() {
    JPanel panel = new JPanel(new ResizableXYLayout(100, 100));
    JButton back = new JButton("<");
    panel.add(back, new ResizableXYConstraints(60, 10, 10, 10));
    panel.remove(back);
    panel.add(back, new ResizableXYConstraints(20, 10, 10, 10));
    panel.setSize(200, 100);
    panel.doLayout();
    // The factors are 2 across and 1 down, so the new x of 20 gives 40; the old 60 would have
    // given 120.
    assertEquals(new Rectangle(40, 10, 20, 10), back.getBounds());
  }
}
