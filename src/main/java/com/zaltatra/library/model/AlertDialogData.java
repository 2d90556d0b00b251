/*
 * Holds the texts of an alert dialog: a title, its contents and the labels of the OK and cancel
 * buttons, which can only be read back through getters.
 */
package com.zaltatra.library.model;

public class AlertDialogData {
    private String title;
    private String contents;
    private String okBtnText;
    private String cancelBtnText;

    public AlertDialogData() {
    }

    /**
     * Title comes last, after the button texts, so the argument order differs from the field
     * order.
     */
    public AlertDialogData(String contents, String okBtnText, String cancelBtnText, String title) {
        this.title = title;
        this.contents = contents;
        this.okBtnText = okBtnText;
        this.cancelBtnText = cancelBtnText;
    }

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }

    public String getOkBtnText() {
        return okBtnText;
    }

    public String getCancelBtnText() {
        return cancelBtnText;
    }
}
