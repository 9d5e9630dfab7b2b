/*
 * Serializable record of one recognized activity: its type constant, confidence percentage and
 * detection time.
 */
package com.selnevia.crma.util;

import java.io.Serializable;
import java.util.Date;

public class Detected implements Serializable {
    public int activityType;
    public int confidence;
    /**
     * DetectionService stores this as JSON with a fixed date format.
     */
    public Date time;

    public Detected(int activityType, int confidence, Date time) {
        this.activityType = activityType;
        this.confidence = confidence;
        this.time = time;
    }
}
