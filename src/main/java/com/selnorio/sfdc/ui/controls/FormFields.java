package com.selnorio.sfdc.ui.controls;

import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * Factory for the form input fields: text and password fields that show a
 * grey hint while empty.
 */
public final class FormFields {

    private FormFields() {
    }

    public static HintTextField createTextField(String hint) {
        return new HintTextField(hint);
    }

    public static PasswordInput createPasswordField(String hint) {
        return new PasswordInput(hint);
    }

    /** The text field handed out by createTextField; the painting lives in the top-level HintTextField. */
    public static final class HintTextField extends com.selnorio.sfdc.ui.controls.HintTextField {
        HintTextField(String hint) {
            super(hint);
        }
    }

    /** JPasswordField with the same grey hint as HintTextField. */
    public static final class PasswordInput extends JPasswordField {

        private final String hint;

        PasswordInput(String hint) {
            this.hint = hint;
            com.selnorio.sfdc.ui.controls.HintTextField.styleField(this);
        }

        @Override
        protected final void paintComponent(Graphics g) {
            super.paintComponent(g);
            com.selnorio.sfdc.ui.controls.HintTextField.paintHint(this, g, hint);
        }
    }
}
