package com.solmeria.passepartout.otau;

/**
 * Exception given when the image file or the selected firmware type is not correct.
 */

public class IncorrectImageException extends Exception {

    /**
     * Fixed, so serialized instances stay readable across builds as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Empty constructor for defalut error message.
     */
    public IncorrectImageException() {
        super("IncorrectImageException");
    }

    /**
     * Public constructor for custom error message.
     *
     * @param message is the custom error message.
     */
    public IncorrectImageException(String message) {
        super(message);
    }
}
