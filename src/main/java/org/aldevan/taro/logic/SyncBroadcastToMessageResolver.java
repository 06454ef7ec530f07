/*
 * Translates numeric sync progress codes into user-visible strings from resources, using a static
 * code-to-string table filled once when the class loads. Unknown codes fall back to the generic
 * sync-in-progress label.
 */
package org.aldevan.taro.logic;

import android.content.Context;
import android.util.SparseIntArray;

import org.aldevan.taro.R;

/**
 * Maps broadcasted messages during synchronization to the messages that will be displayed to user.
 */
public class SyncBroadcastToMessageResolver {
    /**
     * Codes are appended out of ascending order (113 before 111); SparseIntArray.append falls back
     * to a normal put in that case, so lookups still find them.
     */
    private static final SparseIntArray CODE_TO_MESSAGE_MAP = new SparseIntArray();

    private final Context mContext;

    static {
        CODE_TO_MESSAGE_MAP.append(100, R.string.sync_logging_in);
        CODE_TO_MESSAGE_MAP.append(101, R.string.sync_app_update_check);
        CODE_TO_MESSAGE_MAP.append(102, R.string.sync_recording_geolocation);
        CODE_TO_MESSAGE_MAP.append(103, R.string.sync_uploading_completed_forms);
        CODE_TO_MESSAGE_MAP.append(104, R.string.sync_uploading_completed_jobs);
        CODE_TO_MESSAGE_MAP.append(105, R.string.sync_downloading_jobs);
        CODE_TO_MESSAGE_MAP.append(106, R.string.sync_downloading_forms);
        CODE_TO_MESSAGE_MAP.append(113, R.string.sync_downloading_cascading_selects);
        CODE_TO_MESSAGE_MAP.append(111, R.string.sync_downloading_score_groups);
        CODE_TO_MESSAGE_MAP.append(112, R.string.sync_downloading_forms_metadata);
        CODE_TO_MESSAGE_MAP.append(107, R.string.sync_downloading_media_files);
        CODE_TO_MESSAGE_MAP.append(108, R.string.sync_downloading_performance_data);
        CODE_TO_MESSAGE_MAP.append(109, R.string.sync_logging_out);
        CODE_TO_MESSAGE_MAP.append(110, R.string.sync_clearing_data);
    }

    public SyncBroadcastToMessageResolver(Context context) {
        mContext = context;
    }

    public String resolveTextMessage(int msgCode) {
        // get returns 0 for a missing code, and 0 is never a valid resource id, e.g. code 112
        // gives the forms-metadata text while an unlisted code gives the generic label.
        int stringId = CODE_TO_MESSAGE_MAP.get(msgCode);
        if (stringId == 0) {
            stringId = R.string.sync_in_progress_info_label;
        }
        // Resolved through the context given to the constructor, so the text follows that
        // context's locale.
        return mContext.getString(stringId);
    }
}
