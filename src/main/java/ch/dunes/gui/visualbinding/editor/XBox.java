/*
 * Draws an X of two crossing diagonals that span the component, changes its look on mouse hover,
 * and reports clicks to registered XButtonEventListener objects. mouseEntered and mouseExited set
 * the hover flag through setIsOver, which repaints, and paintComponent picks one of two
 * XBoxStateStyle objects from that flag. A click is forwarded by firePressEvent only while the
 * pointer is inside. Changing a style's width or color also repaints the box that owns it.
 */
package ch.dunes.gui.visualbinding.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

/**
 * used to render the box view of the binding Element X over a Line..
 */
public class XBox extends JComponent implements MouseListener
  {
	private static final long serialVersionUID = 7116406897742774320L;

	/**
	 * Stroke width and color for one hover state. It is an inner class so that its setters can
	 * repaint the enclosing box. Color is compared by reference, so setting an equal but separate
	 * Color instance still repaints.
	 */
	public class XBoxStateStyle
      {
        private float strokeWidth;
        private Color color;
        
        public float getStrokeWidth()
          {
            return strokeWidth;
          }
        public void setStrokeWidth(float value)
          {
            if (strokeWidth != value)
              {
                strokeWidth = value;
                XBox.this.repaint();
              }
          }
        public Color getColor()
          {
            return color;
          }
        public void setColor(Color value)
          {
            if (color != value)
              {
                color = value;
                XBox.this.repaint();
              }
          }
        private XBoxStateStyle(float strokeWidth, Color color)
          {
            this.strokeWidth = strokeWidth;
            this.color = color;
          }
      }
    
    private final XBoxStateStyle normalStyle   = new XBoxStateStyle(2, new Color(236, 73, 66));
    
    public XBoxStateStyle getNormalStyle()
      {
        return normalStyle;
      }
    
    private final XBoxStateStyle overStyle   = new XBoxStateStyle(2,new Color(236, 73, 66, 100));
    
    /**
     * Set true by mouseEntered and false by mouseExited; paintComponent and mouseClicked both read
     * it.
     */
    private boolean isOver;
    
    public XBoxStateStyle getOverStyle()
      {
        return overStyle;
      }
    
    protected void setIsOver(boolean value)
      {
        if (isOver != value)
          {
            isOver = value;
            repaint();
          }
      }
    
    protected EventListenerList listenerList = new EventListenerList();

    public XBox()
      {
        addMouseListener(this);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
      }
    
    protected void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        // Boolean.getBoolean returns true only when the system property holds "true", ignoring
        // case; otherwise the default rendering hints are kept.
        if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        Stroke stroke;
        // While hovered, the solid stroke and color of normalStyle are used. Otherwise a dashed
        // stroke (5 pixels on, 2 off) is drawn with overStyle's width and translucent color.
        if (isOver)
          {
            stroke = new BasicStroke(normalStyle.getStrokeWidth());
            g2.setColor(normalStyle.getColor());
          }
        else
          {
            float[] dash = {5, 2};
            stroke = new BasicStroke(overStyle.getStrokeWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, dash, 0);
            g2.setColor(overStyle.getColor());
          }
        g2.setStroke(stroke);
        g2.drawLine(0, 0, getWidth(), getHeight());
        // The second diagonal runs from bottom-left to top-right, with both ends raised by half
        // the normal stroke width, truncated to int. With width 2 it goes from (0, height-1) to
        // (width, -1).
        g2.drawLine(0, getHeight() - (int)(normalStyle.getStrokeWidth() / 2), 
            getWidth(), - (int)(normalStyle.getStrokeWidth() / 2));
      }

    @Override
    public void mousePressed(MouseEvent e)
      {
      }

    @Override
    public void mouseReleased(MouseEvent e)
      {
      }

    @Override
    public void mouseEntered(MouseEvent e)
      {
        setIsOver(true);
      }

    @Override
    public void mouseExited(MouseEvent e)
      {
        setIsOver(false);
      }

    @Override
    public void mouseClicked(MouseEvent e)
      {
        // A click is reported only while the box is hovered, so a click ending after the pointer
        // has left is dropped.
        if (isOver)
          firePressEvent();
      }
    
    public void addEventListener(XButtonEventListener listener)
      {
        listenerList.add(XButtonEventListener.class, listener);
      }
    
    public void removeEventListener(XButtonEventListener listener)
      {
        listenerList.remove(XButtonEventListener.class, listener);
      }
    
    private void firePressEvent()
      {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList keeps flat (class, listener) pairs, hence the step of two and the
        // class check at even indexes. Listeners are called in the order they were added.
        for (int i=0 ; i < listeners.length ; i+=2)
          {
            if (listeners[i]==XButtonEventListener.class)
              {
                ((XButtonEventListener)listeners[i+1]).buttonPressed();
              }
          }          
      }

  }
