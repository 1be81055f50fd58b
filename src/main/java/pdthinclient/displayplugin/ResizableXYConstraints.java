package pdthinclient.displayplugin;

/**
 * Position and size of a component in a ResizableXYLayout. A width or height of -1 stands for the
 * component's preferred size.
 */
public class ResizableXYConstraints {

  int x;
  int y;
  int width;
  int height;

  public ResizableXYConstraints(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
