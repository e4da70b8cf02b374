/*
 * Base activity plus one abstract hook for submitting through the button footer.
 */
package com.quanovo.staffsnap.base;

public abstract class EFBaseInitActivity extends EFBaseActivity {

    public EFBaseInitActivity() {
        super();
    }

    abstract public void setButtonFooterSubmit(Object object, boolean isNext);
}
