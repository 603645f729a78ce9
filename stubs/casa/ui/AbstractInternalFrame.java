/*
 * Stand-in for the agent platform (not available): the agent's window, with a tab for each
 * view. Typed commands still come from standard input.
 */
package casa.ui;

import java.awt.Component;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public abstract class AbstractInternalFrame extends StandardOutAgentUI {
  final JFrame frame;
  final JTabbedPane tabs = new JTabbedPane();

  public AbstractInternalFrame(String title) {
    frame = new JFrame(title);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(tabs);
  }

  public void putTab(final String name, final Component component) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        tabs.addTab(name, component);
        frame.setVisible(true);
      }
    });
  }

  public void setSize(int width, int height) {
    frame.setSize(width, height + 60);
  }
}
