/*
 * Modal AWT dialog laid out with a GridBagLayout; its buttons close it and forward the choice to
 * the parent frame as an event carrying the button label. Labels each take a full row, while
 * buttons are added one cell wide.
 */
package com.melrolin;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;

public class MessageDialog extends Dialog
{
  Frame parentFrame;
  GridBagLayout layout;
  GridBagConstraints constraints;

  /**
   * Breaks text into one label per line, splitting at each newline or else at the first space at
   * index 40 or later; the split character is dropped.
   */
  final void addLabel(String text)
  {
    Label label;
    int index;

    constraints.anchor = GridBagConstraints.CENTER;

    do {
      index = text.indexOf('\n');

      if (index == -1)
        index = text.indexOf(' ', 40);

      if (index == -1)
        label = new Label(text);
      else {
        label = new Label(text.substring(0, index));
        text = text.substring(index + 1);
      }

      layout.setConstraints(label, constraints);
      add(label);
    } 
    while (index != -1);
  }

  final void addComponent(Component component)
  {
    layout.setConstraints(component, constraints);
    add(component);
  }

  final void addButton(String label)
  {
    // Labels of three characters or fewer get 16 extra pixels of width, and the padding is reset
    // afterwards so it applies to this button only.
    if (label.length() <= 3)
      constraints.ipadx = 16;

    constraints.insets.left = 20;
    constraints.insets.right = 20;
    constraints.insets.bottom = 20;
    constraints.insets.top = 8;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.CENTER;

    addComponent(new Button(label));
    constraints.ipadx = 0;
  }

  final void addOkButton()
  {
    addButton("OK");
  }

  public MessageDialog(Frame parent, String title)
  {
    super(parent, title, true);

    parentFrame = parent;
    setBackground(Color.lightGray);
    layout = new GridBagLayout();
    setLayout(layout);
    constraints = new GridBagConstraints();
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets = new Insets(16, 2, 8, 2);
    constraints.weightx = 1.0d;
  }

  public final boolean handleEvent(Event evt)
  {
    // Enter in a text field becomes a press of a new OK button, so the parent receives "OK"; here
    // the dialog is disposed before the event is forwarded.
    if (evt.id == Event.KEY_PRESS && evt.key == Event.ENTER) {
      if (evt.target instanceof TextField)
        evt.target = new Button("OK");

      if (evt.target instanceof Button) {
        evt.arg = ((Button) evt.target).getLabel();
        dispose();
        parentFrame.postEvent(evt);
      }
    }
    else if (evt.id == Event.WINDOW_DESTROY) {
      dispose();
      return true;
    }
    else if (evt.target instanceof Button && evt.arg != null && evt.arg instanceof String) {
      parentFrame.postEvent(evt);
      dispose();
      return true;
    }

    return false;
  }

  final void centerOnParent()
  {
    // Packs first so the size is known, then centres on the parent, pinned to the parent's
    // top-left corner when the dialog is larger.
    pack();

    Rectangle parentRect = parentFrame.bounds();
    Rectangle bounds = bounds();
    int h = (parentRect.width - bounds.width) / 2;
    int v = (parentRect.height- bounds.height) / 2;

    if (h < 0)
      h = 0;

    if (v < 0)
      v = 0;

    move(parentRect.x + h, parentRect.y + v);
    show(true);
  }
}
