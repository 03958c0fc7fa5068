/*
 * A callback that is handed the TrackDetails read for one track.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

interface InfoCallback {
    void onInfo(TrackDetails details);
}
