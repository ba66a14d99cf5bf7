/*
 * Shows a small borderless, always-on-top utility window holding one image at a configured spot on
 * screen, and hides it when the image is clicked. The constructor reads Settings once and picks
 * the image: the bundled call_waiter.png when the configured path is empty, otherwise the file at
 * that path. It then calls setWindowSize to place and size the window.
 */
package com.oblafen.smartPos.oblafen_switch;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ClickIcon extends JDialog
{
    private static final long serialVersionUID = 1L;
    private ImageIcon outsideIcon;
    private Settings settings;
    private JLabel label;
    ClickIconHandler clickIconHandler = null;

    public void setClickIconHandler(ClickIconHandler clickIconHandler)
    {
        this.clickIconHandler = clickIconHandler;
    }

    public ClickIcon()
    {
        settings = Settings.buildSettings();

        setUndecorated(true);
        setAlwaysOnTop(true);
        setType(Window.Type.UTILITY);
        setLocationByPlatform(true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // The size computed here is later replaced by setBounds in setWindowSize.
        pack();

        if (settings.getOutsideIconPath().isEmpty())
        {
            outsideIcon = new ImageIcon(getClass().getResource("call_waiter.png"));
        }
        else
        {
            outsideIcon = new ImageIcon(settings.getOutsideIconPath());
        }

        label = new JLabel(outsideIcon);
        add(label);

        // Alpha 0 makes the window background see-through so only the image shows;
        // Window.setBackground accepts a translucent colour only on an undecorated window, hence
        // setUndecorated above.
        setBackground(new Color(0, 0, 0, 0));

        setWindowSize();

        label.addMouseListener(new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Hiding rather than disposing keeps the dialog reusable with setVisible(true).
                setVisible(false);
            }

            @Override
            public void mousePressed(MouseEvent e) {}

            @Override
            public void mouseReleased(MouseEvent e) {}

            @Override
            public void mouseEntered(MouseEvent e) {}

            @Override
            public void mouseExited(MouseEvent e) {}
        });
    }

    /**
     * Explicit X and Y win over the corner setting, and both must be non-null, otherwise the
     * corner setting applies.
     */
    private void setWindowSize()
    {

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        if (settings.getOutsidePositionX() != null && settings.getOutsidePositionY() != null)
        {
            setBounds(settings.getOutsidePositionX(), settings.getOutsidePositionY(), settings.getOutsideIconWidth(),
                      settings.getOutsideIconHeight());
        }
        else
        {
            // A position matching none of these cases leaves the bounds from pack unchanged.
            switch (settings.getOutsideIconPosition())
            {
            case TOP_LEFT:

                setBounds(0, 0, settings.getOutsideIconWidth(), settings.getOutsideIconHeight());
                break;

            case TOP_RIGHT:

                // Right-aligns the icon: on a 1920-pixel-wide screen with a 64-pixel icon, x =
                // 1920 - 64 = 1856.
                setBounds((int) (screenSize.getWidth() - settings.getOutsideIconWidth()), 0, settings.getOutsideIconWidth(),
                          settings.getOutsideIconHeight());
                break;

            case BOTTOM_LEFT:

                setBounds(0, (int) (screenSize.getHeight() - settings.getOutsideIconHeight()), settings.getOutsideIconWidth(),
                          settings.getOutsideIconHeight());
                break;

            case BOTTOM_RIGHT:

                setBounds((int) (screenSize.getWidth() - settings.getOutsideIconWidth()),
                          (int) (screenSize.getHeight() - settings.getOutsideIconHeight()), settings.getOutsideIconWidth(),
                          settings.getOutsideIconHeight());
                break;
            }
        }
    }

    /**
     * Callback type that setClickIconHandler stores.
     */
    public interface ClickIconHandler
    {
        public void OnMouseClick();
    }
}
