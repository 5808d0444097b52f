// Stand-in for the unserved XPopup library: called when a confirm popup's 确定 is pressed.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
