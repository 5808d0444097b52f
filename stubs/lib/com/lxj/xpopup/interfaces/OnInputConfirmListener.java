// Stand-in for the unserved XPopup library: called with the typed text when an input popup's 确定 is pressed.
package com.lxj.xpopup.interfaces;

public interface OnInputConfirmListener {
    void onConfirm(String text);
}
