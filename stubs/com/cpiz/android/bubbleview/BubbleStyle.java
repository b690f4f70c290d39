// Stand-in for bubbleview (not served): what a bubble layout lets its popup set about the arrow.
package com.cpiz.android.bubbleview;

import android.view.View;

public interface BubbleStyle {

    enum ArrowDirection {
        None, Left, Up, Right, Down
    }

    enum ArrowPosPolicy {
        TargetCenter, SelfCenter, SelfBegin, SelfEnd
    }

    void setArrowDirection(ArrowDirection direction);

    void setArrowPosPolicy(ArrowPosPolicy policy);

    void setArrowPosDelta(float delta);

    void setArrowTo(View targetView);
}
