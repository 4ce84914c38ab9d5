// Stand-in for DiscreteScrollView's (com.yarolegovich:discrete-scrollview) DSVOrientation.
package com.yarolegovich.discretescrollview;

public enum DSVOrientation {
    /**
     * Lacks the library's VERTICAL.
     */
    HORIZONTAL
}
