/* Stand-in for ExoPlayer r2.1 (com.google.android.exoplayer2), not served by the registry: only what FrgVideoViewer uses. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** Holds the URI and the data source factory that SimpleExoPlayer's prepare() reads from. */
public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
        void onLoadError(java.io.IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public Uri getUri() {
        return uri;
    }

    public String getUserAgent() {
        return dataSourceFactory instanceof DefaultDataSourceFactory
                ? ((DefaultDataSourceFactory) dataSourceFactory).getUserAgent() : "ExoPlayer";
    }
}
