/*
 * Two-button message dialog on the simple layout: the constructor finds the message text, both
 * buttons and the divider between them, and callers then set the text and either or both buttons.
 * The divider is shown once both buttons are visible, checked by whichever button setter runs
 * second.
 */
package com.calvidor.pay.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvidor.pay.R;

public class MessageDialog extends ManBaseDialog {

    /**
     * findViews assigns these while the base constructor runs; giving these fields initializers
     * would reset them afterwards.
     */
    private TextView infoView;
    private TextView leftButton;
    private TextView rightButton;// layout/dialog_simple
    private LinearLayout infoLayout;
    private TextView vLineView;
    
    public MessageDialog(Context context) {
        super(context, R.style.dialogStyle);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findViews() {
        infoView = findViewById(R.id.tv_info);
        leftButton = findViewById(R.id.tv_left_btn);
        rightButton = findViewById(R.id.tv_right_btn);
        infoLayout = findViewById(R.id.ll_info);
        vLineView = findViewById(R.id.tv_v_line);
    }

    /**
     * 信息提示内容
     * 
     * @param text
     *            要提示的信息
     */
    public void setInfoText(String text) {
        if (text == null)
            return;
        // 处理换行，缩进
        String temp = text.replace("\\t", "\t").replace("\\n", "\n");

        infoView.setText(temp);

    }

    /**
     * dialog左排的按钮
     * 
     * @param text
     *            按钮的文字
     * @param listener
     *            按钮监听，可为null
     */
    public void setLeftButton(String text, final View.OnClickListener listener) {
        leftButton.setText(text);
        leftButton.setVisibility(View.VISIBLE);
        // A null listener keeps any listener that was set earlier.
        if (listener != null)
            leftButton.setOnClickListener(listener);
        // The divider appears only when both buttons are visible; if the right button is set
        // later, setRightButton makes this check instead.
        if (rightButton.getVisibility() == View.VISIBLE) {
            vLineView.setVisibility(View.VISIBLE);
           
        }
    }

    /**
     * dialog右排的按钮
     * 
     * @param text
     *            按钮的文字
     * @param listener
     *            按钮监听，可为null
     */
    public void setRightButton(String text, final View.OnClickListener listener) {
        rightButton.setText(text);
        rightButton.setVisibility(View.VISIBLE);
        if (listener != null)
            rightButton.setOnClickListener(listener);
        if (leftButton.getVisibility() == View.VISIBLE) {
            vLineView.setVisibility(View.VISIBLE);
           
        }
    }

    @Override
    protected int getLayoutId(int dialogType) {
        // dialogType is ignored, so this dialog always uses the simple layout.
        return  R.layout.dialog_simple;
    }

}
