/*
 * A LinearLayout that pairs a StepsViewIndicator with text labels placed under its step icons.
 * After each layout pass the indicator calls onDraw, which posts a message to the handler. The
 * handler then rebuilds one TextView per label, at the x position the indicator recorded for the
 * same index. setLabels and setTextColor only store values, so they take effect at the next
 * layout. setStep forwards the step to the indicator.
 */
package com.torraren.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torraren.bicyclexa.R;

import java.util.List;

/**
 * 带文字描述的步骤指示器,根据您返回的数据进行显示 <br/>
 * 更多请查看{@link StepsViewIndicator}
 */
public class StepView extends LinearLayout implements StepsViewIndicator.OnDrawListener {

    private RelativeLayout textContainer;
    private List<String> stepLabels;
    Handler handler;
    private StepsViewIndicator indicator;
    /**
     * Default label colour, used until setTextColor changes it.
     */
    private int textColor = getResources().getColor(R.color.uncompleted_text_color);

    public StepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_stepsview, this);
        indicator = (StepsViewIndicator) view.findViewById(R.id.steps_indicator);
        indicator.setOnDrawListener(this);
        textContainer = (RelativeLayout) view.findViewById(R.id.rl_text_container);
        textContainer.removeAllViews();
    }

    @Override
    public void onDraw() {
       // Posting a message instead of rebuilding here defers adding views until after the layout
       // pass that triggered this call.
       handler.sendEmptyMessage(0);
    }

    public StepView setLabels(List<String> labels) {
        this.stepLabels = labels;
        return this;
    }

    public StepView setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public StepView setStep(int step) {
        indicator.setComplectingPosition(step);
        return this;
    }

    public StepView setSteps(int steps) {
        // The number of steps is fixed by the indicator layout.
        return this;
    }

    public StepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getResources().getColor(android.R.color.white);
        // The handler is bound to the looper of the thread that builds this view.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                List<Float> positionsList = indicator.getComplectedXPosition();
                // Old labels are removed first, so repeated layout passes do not stack copies.
                textContainer.removeAllViews();
                if(null != stepLabels){
                    for(int i = 0; i < stepLabels.size(); i++) {
                        TextView label = new TextView(getContext());
                        String labelText = stepLabels.get(i);
                        label.setText(labelText);
                        // Each label starts 20 pixels per character left of its icon's recorded x.
                        // For example, a 4-character label at x 300 starts at 220. There must be
                        // no more labels than recorded positions, or get throws
                        // IndexOutOfBoundsException.
                        label.setX(positionsList.get(i) - labelText.length() * 20);
                        label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        label.setTextColor(textColor);
                        textContainer.addView(label);
                    }
                }
                super.handleMessage(msg);
            }
        };
        // Inflates the indicator and label container that the handler reads, and registers this
        // view as the draw listener.
        initLayout();
    }
}
