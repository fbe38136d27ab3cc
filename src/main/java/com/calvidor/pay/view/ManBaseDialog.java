/*
 * Base for dialogs that build their own content: each constructor sets the content view from the
 * subclass's layout id, then lets the subclass look up its views, then fill them, always in that
 * fixed order.
 */
package com.calvidor.pay.view;

import android.app.Dialog;
import android.content.Context;

public abstract class ManBaseDialog extends Dialog {

    public static enum DialogType {
        SIMPLE, DOWNLOAD
    }

    protected Context context;

    /**
     * Defaults to SIMPLE and changes only through the setter; the int given to the three-argument
     * constructor never sets it.
     */
    private DialogType dialogType = DialogType.SIMPLE;

    public DialogType getDialogType() {
        return dialogType;
    }

    public void setDialogType(DialogType dialogType) {
        this.dialogType = dialogType;
    }

    public ManBaseDialog(Context context) {
        super(context);
        this.context = context;
        // This runs inside the superclass constructor, before subclass field initializers run;
        // findViews needs the layout already set.
        setContentView(getLayoutId(0));
        findViews();
        initData();
    }

    public ManBaseDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        setContentView(getLayoutId(0));
        findViews();
        initData();
    }

    public ManBaseDialog(Context context, int theme, int dialogType) {
        super(context, theme);
        this.context = context;
        setContentView(getLayoutId(dialogType));
        findViews();
        initData();
    }

    protected abstract int getLayoutId(int dialogType);

    protected abstract void findViews();

    protected abstract void initData();
}
