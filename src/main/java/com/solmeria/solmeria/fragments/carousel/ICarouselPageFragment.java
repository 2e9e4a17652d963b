/*
 * Declares the model loading, listener setup and UI refresh calls a carousel page provides.
 */
package com.solmeria.solmeria.fragments.carousel;

public interface ICarouselPageFragment {

    public void loadBTModel();

    public void initListeners();

    public void reloadUI(boolean updateBTModel);

    public void reloadButtonUI();
}
