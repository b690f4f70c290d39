package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;

import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.ScreenShareSession;

import java.util.List;

/**
 * Session-side screen share operations used by ScreenShareView to forward annotations, indicators
 * and erase points.
 */
public interface ScreenShareProvider extends com.belrazo.meetsdk.ScreenShareSession {
    /**
     * Each constant carries the numeric code given with it. There are no codes between 5 and 11.
     */
    enum AnnotationEventType {
        DS_ANNOTATIONEVENT_NONE(0),
        DS_ANNOTATIONEVENT_INDICATOR(1),
        DS_ANNOTATIONEVENT_ERASER(2),
        DS_ANNOTATIONEVENT_REDO(3),
        DS_ANNOTATIONEVENT_UNDO(4),
        DS_ANNOTATIONEVENT_CLEAR(5),
        DS_ANNOTATIONEVENT_STROKE_POINTS(11),
        DS_ANNOTATIONEVENT_FILL_POINTS(12),
        DS_ANNOTATIONEVENT_STROKE_RECTANGLE(13),
        DS_ANNOTATIONEVENT_FILL_RECTANGLE(14),
        DS_ANNOTATIONEVENT_STROKE_ELLIPSE(15),
        DS_ANNOTATIONEVENT_FILL_ELLIPSE(16),
        ;

        private int value;

        private AnnotationEventType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * State codes are spaced apart (0, 10, 20, 25) and exposed as long.
     */
    enum ScreenShareState {
        Stopped(0),
        Started(10),
        Paused(20),
        Resumed(25);

        private long value;

        private ScreenShareState(int value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }


    interface Task {
        void run();
    }

    interface ScreenShareListener {
        void addListener(ScreenShareSession session);

        void removeListener(ScreenShareSession session);
    }

    /**
     * The presenter paused or resumed the capture of his screen.
     */
    interface PauseListener {
        void onScreenSharePaused(ScreenShareSession session);

        void onScreenShareResumed(ScreenShareSession session);
    }

    /*
     * set the container for share session
     *  @param container the container to show the share screen
     */
    void setContainer(ViewGroup container);

    /**
     * Create a container of the sharing screen
     */
    ViewGroup createContainer(Context context);

    /**
     * Set the instance of {@link ScreenShareAnnotator} to handle the annotations.
     *
     * @param annotator the instance of {@link ScreenShareAnnotator}.
     */
    void setAnnotator(ScreenShareAnnotator annotator);

    /**
     * Send annotation event
     */
    void sendAnnotationEvent(AnnotationEventType mxEventType, int color, int width, List<Point> lstPoints);

    /**
     * pause the capture of the shared screen
     */
    void pauseShare(boolean notifyDSServer, ActionCallback<Void> callback);

    /**
     * resume the capture of the shared screen
     */
    void resumeShare(boolean notifyDSServer, ActionCallback<Void> callback);

    /**
     * stop annotation
     */
    void stopAnnotation();

    /**
     * ScreenShareView sends points already converted to page coordinates.
     */
    void sendIndicator(Point point, int color);

    /**
     * ScreenShareView sends erase points truncated to int.
     */
    void sendErasePoint(Point point);

    /**
     * ScreenShareView clears its local strokes before calling this or redo.
     */
    void undo();

    void redo();

    /**
     * Get the current instance of {@link ScreenShareAnnotator}.
     *
     * @return the instance of {@link ScreenShareAnnotator}.
     */
    ScreenShareAnnotator getAnnotator();
}
