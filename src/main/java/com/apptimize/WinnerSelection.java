package com.apptimize;

import java.util.Collection;

/**
 * An experiment that ended with chosen variants, which every user now gets.
 */
class WinnerSelection {
    private final String experimentName;
    private final Collection<SelectedVariant> selectedVariants;

    WinnerSelection(String experimentName, Collection<SelectedVariant> selectedVariants) {
        this.experimentName = experimentName;
        this.selectedVariants = selectedVariants;
    }

    String getExperimentName() {
        return experimentName;
    }

    /** The chosen variants' values; null when none was chosen. */
    Collection<SelectedVariant> getSelectedVariants() {
        return selectedVariants;
    }
}
