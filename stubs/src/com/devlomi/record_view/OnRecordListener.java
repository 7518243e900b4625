// Stand-in for devlomi record-view's OnRecordListener: the outcomes of holding the record button.
package com.devlomi.record_view;

public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
