// Stand-in for the unserved UpdateAppUtils library: the update dialog's style. The stand-in has
// one plain dialog, so it has no effect.
package model;

public class UiConfig {
    public void setUiType(String uiType) {
    }
}
