/*
 * A fixed four-step indicator inflated from a layout that holds four step icons. Each layout pass
 * records an x value for every icon, replaces the stored list, and then notifies the draw
 * listener, which StepView uses to place its labels. setComplectingPosition marks the icons before
 * the given step as complete and the given step as in progress.
 */
package com.torraren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torraren.bicyclexa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 步骤指示器
 */
public class StepsViewIndicator extends RelativeLayout {


    private ImageView[] stepIcons;

    private int stepCount;


    private List<Float> completedXPositions;

    public StepsViewIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews() {
        // The count is fixed at 4 and must match the number of icons looked up below.
        stepCount = 4;
        completedXPositions = new ArrayList<>();
        View view = RelativeLayout.inflate(getContext(), R.layout.widget_stepsindicator, this);
        stepIcons = new ImageView[stepCount];
        stepIcons[0] = (ImageView) view.findViewById(R.id.iv_step1);
        stepIcons[1] = (ImageView) view.findViewById(R.id.iv_step2);
        stepIcons[2] = (ImageView) view.findViewById(R.id.iv_step3);
        stepIcons[3] = (ImageView) view.findViewById(R.id.iv_step4);
    }


    public List<Float> getComplectedXPosition() {
        return completedXPositions;
    }

    /**
     * Runs on every layout pass, so the listener fires each time and not only when the size
     * changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        completedXPositions.clear();
        for (int i = 0; i < stepCount; i++) {
            int[] location = new int[2];
            ImageView image = stepIcons[i];
            image.getLocationInWindow(location);
            // Example: an icon at x 100 inside an indicator at x 40 gives 166. Both getX values
            // are relative to the view's parent, so the result is in this view's parent's
            // coordinates.
            float x = image.getX() + 26;
            x += getX();
            completedXPositions.add(x);
        }
        // The listener runs only after the positions for this pass have replaced the last ones.
        if (drawListener != null) {
            drawListener.onDraw();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * curStep can range from 0 to 4. With 4, all icons are complete and none is in progress, and a
     * larger value throws ArrayIndexOutOfBoundsException. Icons after the step keep their current
     * background, so moving back does not reset them.
     */
    public void setComplectingPosition(int curStep) {

        for (int i = 0; i < curStep; ++i) {
            stepIcons[i].setBackgroundResource(R.drawable.step_complete);
        }
        if (curStep < stepIcons.length) {
            stepIcons[curStep].setBackgroundResource(R.drawable.step_doing);
        }
    }

    private OnDrawListener drawListener;

    public void setOnDrawListener(OnDrawListener listener) {
        this.drawListener = listener;
    }

    public StepsViewIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

        stepCount = 0;
        initViews();

    }

    /**
     * StepView implements this to rebuild its labels from the freshly stored positions.
     */
    public interface OnDrawListener {
        void onDraw();
    }
}
