// Stand-in for DiscreteScrollView's DiscreteScrollItemTransformer: changes an item view by its
// distance from the centre, in item sizes (0 at the centre, -1 and 1 one item to either side).
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
