// Stand-in for DiscreteScrollView's transform.Pivot: the point an item is scaled around.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class Pivot {
    public enum X {
        /**
         * Lacks the library's LEFT and RIGHT.
         */
        CENTER;

        void apply(View view) {
            view.setPivotX(view.getWidth() * 0.5f);
        }
    }

    public enum Y {
        CENTER;

        void apply(View view) {
            view.setPivotY(view.getHeight() * 0.5f);
        }
    }
}
