package name.quarovo.bart.util.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Panel that paints one image at its top-left corner, either at natural size or stretched to the
 * panel's current size.
 */
public class ImagePanel extends JPanel {
    private Image image; //image to rysuj
    private boolean fitImageToSize;  //czy dostosowywac wielkosc obrazka do bazowej wielkosci komponentu

    public static void main(String[] args) throws Exception {
        JDialog d=new JDialog();
        ImagePanel ip=new ImagePanel(new File("C:\\USERS\\SAMPLE\\DESKTOP\\TEST.BMP"));
        d.add(ip);
        d.setModal(true);
        ip.setFitImageToSize(true);
        d.pack();
        d.setVisible(true);
        System.exit(0);
    }

    public ImagePanel() {
        setMinimumSize(new Dimension(16,16));
        setMaximumSize(new Dimension(1024,768));
        setPreferredSize(new Dimension(640,480));
        // Fitting is off by default, so setImage sizes the panel to the image.
        setFitImageToSize(false);
    }
    public ImagePanel(Image image) {
        this();
        setImage(image);
    }
    public ImagePanel(byte[] image) {
        this(SwingUtil.getImage(image));
    }
    public ImagePanel(File image) throws IOException {
        this(SwingUtil.getImage(image));
    }
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if(image!=null) {
            // Stretched to the full panel size; the image's aspect ratio is not kept.
            if(fitImageToSize) {
                g.drawImage(image, 0, 0, getSize().width, getSize().height, this);
            } else {
                g.drawImage(image, 0, 0, this);
            }
        }
    }

    /**
     * Zwraca komponent <code>image</code> property.
     * @return The value of image
     */
    public Image getImage() {
        return this.image;
    }


    /**
     * Ustawia komponent <code>image</code> property.
     * @param image The value of image.
     */
    public void setImage(Image image) {
        this.image = image;
        if(image!=null) {
            if (!fitImageToSize) {
                //sam rozmiar obrazka jest bazowym rozmiarem komponentu
                Dimension d = new Dimension(image.getWidth(null), image.getHeight(null));
                setMinimumSize(d);
                setMaximumSize(d);
                setPreferredSize(d);
                setSize(d);
            }
        }
        // invalidate lets the parent layout pick up the new sizes.
        invalidate();
        repaint();
    }

    /**
     * Zwraca komponent <code>fitImageToSize</code> property.
     * @return The value of fitImageToSize
     */
    public boolean isFitImageToSize() {
        return this.fitImageToSize;
    }

    /**
     * Ustawia komponent <code>fitImageToSize</code> property.
     * @param fitImageToSize The value of fitImageToSize.
     */
    public void setFitImageToSize(boolean fitImageToSize) {
        // Only stores the flag, with no resize or repaint, so set it before setImage for it to
        // affect sizing.
        this.fitImageToSize = fitImageToSize;
    }

}
