package com.melmefen.imaginator;

/**
 * Defines actions to be performed with the back button.
 */
public interface BackPerformer {

    /**
     * Performs the back action.
     */
    void performBack();
}
