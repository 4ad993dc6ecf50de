import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.JPanel;

/**
 * The monitor graph: each monitor marked in drawmon is drawn in its colour (drawmon holds the
 * colour number), one point a sweep, from the left edge to the right and then over again.
 */
class Curve extends JPanel {

  final Color[] colors = {Color.gray, Color.red, Color.blue, new Color(0, 140, 0), Color.magenta, Color.orange, Color.cyan, Color.black};
  int nextcolor = 1;
  Fra ik;
  int[][] values = new int[100][400];
  int x = 0;

  Curve(Fra i) {
    ik = i;
    setPreferredSize(new Dimension(600, 250));
    setBackground(Color.white);
  }

  void add(int monitor, int value) {
    values[monitor][x] = value;
    repaint();
  }

  /** The next sweep's values go one point to the right. */
  void next() {
    x = (x + 1) % values[0].length;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int max = 1;
    for (int m = 0; m < values.length; m++) {
      for (int i = 0; ik.drawmon[m] != 0 && i <= x; i++) {
        max = Math.max(max, values[m][i]);
      }
    }
    int w = getWidth();
    int h = getHeight() - 1;
    for (int m = 0; m < values.length; m++) {
      if (ik.drawmon[m] != 0) {
        g.setColor(colors[ik.drawmon[m] % colors.length]);
        for (int i = 1; i <= x; i++) {
          g.drawLine((i - 1) * w / values[0].length, h - (int) ((long) values[m][i - 1] * h / max),
              i * w / values[0].length, h - (int) ((long) values[m][i] * h / max));
        }
      }
    }
  }
}
