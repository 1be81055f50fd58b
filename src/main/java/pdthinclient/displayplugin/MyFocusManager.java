package pdthinclient.displayplugin;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.FocusManager;

/**
 * Focus manager that can swallow all key and mouse events for a while.
 */
public class MyFocusManager extends FocusManager {

  long disabledUntil = 0;

  /**
   * Key and mouse events are not dispatched for the given milliseconds.
   */
  public void disableAllEventForTime(int millis) {
    disabledUntil = System.currentTimeMillis() + millis;
  }

  public boolean dispatchEvent(AWTEvent e) {
    if ((e instanceof KeyEvent || e instanceof MouseEvent) && System.currentTimeMillis() < disabledUntil) {
      return true;
    }
    return super.dispatchEvent(e);
  }
}
