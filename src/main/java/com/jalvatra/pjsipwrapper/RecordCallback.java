/*
 * Abstract callback whose one method is handed an AudioRecord.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioRecord;

abstract class RecordCallback {
    public abstract void onRecordedData(final AudioRecord androidRecord);
}
