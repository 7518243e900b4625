// Stand-in for devlomi record-view's RecordButton: press and hold to record; reports to its RecordView's listener.
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RecordButton extends ImageView {
    private RecordView recordView;
    private long downTime;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OnRecordListener listener = recordView == null ? null : recordView.listener;
        if (listener == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                listener.onStart();
                break;
            case MotionEvent.ACTION_UP:
                long held = event.getEventTime() - downTime;
                if (held < 1000) listener.onLessThanSecond();
                else listener.onFinish(held);
                break;
            case MotionEvent.ACTION_CANCEL:
                listener.onCancel();
                break;
            default:
                break;
        }
        return true;
    }
}
